package org.quaterix.com.classic;

import jssc.SerialPort;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a POS that connects by TCP: writes its bytes (model.getCommandToPos) to the POS side of the
 * virtual port pair, and hands what comes back from there to the TCP server
 * (model.sendCommandToIPCashTcp).
 */
public class PosVirtualComThread implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(PosVirtualComThread.class);

    private final ProxyModel model;

    public PosVirtualComThread(ProxyModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        SerialPort port = model.getPosVirtualConnector().getSerialPort();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                boolean idle = true;
                byte[] fromPos;
                while ((fromPos = model.getCommandToPos()) != null) {
                    model.getPosVirtualConnector().write(fromPos);
                    idle = false;
                }
                int count = port.getInputBufferBytesCount();
                if (count > 0) {
                    model.sendCommandToIPCashTcp(port.readBytes(count));
                    idle = false;
                }
                if (idle) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                log.error("", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        log.debug("POS virtual finished");
    }
}
