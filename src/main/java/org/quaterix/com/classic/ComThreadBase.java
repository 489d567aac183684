package org.quaterix.com.classic;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the threads of the physical and the virtual port share: reading the port into the
 * PackageReader, and writing packets to it.
 */
public abstract class ComThreadBase {

    /**
     * Commands followed by image bytes.
     */
    private static final Set<String> IMAGE_COMMANDS = ImmutableSet.of("55", "18");

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected ProxyModel model;
    protected PackageReader packageReader;
    private Runnable onData;

    abstract ComConnector getConnector();

    /**
     * Opens the port if it is closed, and runs onData whenever bytes arrive at it, so that a
     * waiting thread wakes.
     */
    void init(Runnable onData) {
        this.onData = onData;
        getConnector().open();
        try {
            getConnector().getSerialPort().addEventListener(event -> onData.run(), SerialPort.MASK_RXCHAR);
        } catch (SerialPortException e) {
            log.error("Unable to listen to port {}: {}", getConnector().getPortName(), e.getMessage());
        }
    }

    /**
     * Reads what the port holds, at most one buffer, and hands it to readData. A closed port is
     * opened again first.
     *
     * @return true when nothing was read
     */
    boolean readFromConnector(ComConnector connector, byte[] buffer) throws Exception {
        SerialPort port = connector.getSerialPort();
        if (!port.isOpened()) {
            init(onData);
        }
        int count = Math.min(port.getInputBufferBytesCount(), buffer.length);
        if (count <= 0) {
            return true;
        }
        byte[] bytes = port.readBytes(count);
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        readData(bytes.length, buffer);
        return false;
    }

    protected void readData(int read, byte[] buffer) throws InterruptedException {
        packageReader.write(buffer, read);
    }

    boolean isHaveData() {
        try {
            return getConnector().getSerialPort().getInputBufferBytesCount() > 0;
        } catch (SerialPortException e) {
            return false;
        }
    }

    /**
     * Writes the packet's body; null writes nothing.
     */
    void sendToConnector(ComPacket packet) throws Exception {
        if (packet == null) {
            return;
        }
        log.debug("<-- {}", packet);
        getConnector().write(packet.getPacketBody());
    }

    boolean isImageCommand(ComPacket packet) {
        return IMAGE_COMMANDS.contains(packet.getPacketCommand());
    }
}
