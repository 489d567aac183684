/*
 * Tracks whether the printer is connected, on a daemon thread that checks every 500 ms. start runs
 * one check on the caller's thread, so isFiscalPrinterConnected is meaningful before the thread's
 * first pass. Each change of state is logged and wakes the physical thread through
 * model.signalPhysical. In USB mode the test is whether the port still exists; otherwise it is the
 * model's answer-expiry check. While the printer is disconnected, each pass searches for its
 * serial number on other ports until it is found elsewhere, which sets needChangeMode and ends the
 * searching.
 */
package org.quaterix.utils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jssc.SerialPortList;

import org.quaterix.ProxyModel;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, on a thread of its own, whether the printer is connected: over USB while its port
 * exists, otherwise while it still answers.
 */
public class HardwareChecker {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareChecker.class);
    private static final long CHECK_PERIOD_MILLIS = 500;
    private static final long ANSWER_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(3);
    private static final long LAST_COMMAND_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(10);

    private final String portName;
    private final ProxyModel model;
    /**
     * Until it is set, findMovedPrinter does nothing.
     */
    private ProxyConfig proxyConfig;
    /**
     * Should be set before start, because the first check runs inside start and reads it.
     */
    private volatile boolean usbConnection;
    private volatile boolean connected;
    private volatile boolean started;
    private volatile boolean needChangeMode;

    public HardwareChecker(String portName, ProxyModel model) {
        this.portName = portName;
        this.model = model;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public void setUsbConnection(boolean usbConnection) {
        this.usbConnection = usbConnection;
    }

    public boolean isFiscalPrinterConnected() {
        return connected;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isNeedChangeMode() {
        return needChangeMode;
    }

    public void start() {
        connected = check();
        Thread thread = new Thread(() -> {
            model.setLogMarkMdc();
            // The loop ends only when an interrupt arrives, which the sleep turns into an exit.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(CHECK_PERIOD_MILLIS);
                } catch (InterruptedException e) {
                    break;
                }
                boolean nowConnected = check();
                if (nowConnected != connected) {
                    LOG.info("Printer on {} {}", portName, nowConnected ? "connected" : "lost");
                    connected = nowConnected;
                    // the physical thread may wait for a signal; it reconnects on its next pass
                    model.signalPhysical();
                }
                // needChangeMode is never cleared here, so once a move is found the port search
                // stops for good.
                if (!connected && !needChangeMode) {
                    findMovedPrinter();
                }
            }
        }, "HardwareChecker-" + model.getLogMark());
        thread.setDaemon(true);
        thread.start();
        // Set only after the thread is launched, so isStarted is true only once checking is
        // running.
        started = true;
    }

    private boolean check() {
        if (usbConnection) {
            // The port counts as present if it exists as a file path or if jssc lists it among the
            // serial ports.
            return new File(portName).exists() || Arrays.asList(SerialPortList.getPortNames()).contains(portName);
        }
        // Passes 3 s and 10 s limits to the model, which decides what counts as expired.
        return !model.isKktAnswerExpired(ANSWER_TIMEOUT_NS, LAST_COMMAND_TIMEOUT_NS);
    }

    /**
     * A lost printer with a known serial number may have come back on another port.
     */
    private void findMovedPrinter() {
        String serialNumber = model.getPrinterSerialNumber();
        // Without a known serial number or a config there is nothing to search for.
        if (serialNumber == null || serialNumber.isEmpty() || proxyConfig == null) {
            return;
        }
        String foundPort = PortFinderModel.getInstance().findPort(serialNumber, proxyConfig, model.getLogMark());
        // Finding the printer on its own port means it has not moved, so nothing changes.
        if (foundPort != null && !foundPort.equals(portName)) {
            LOG.error("Printer {} found on {} instead of {}: the service must be restarted", serialNumber,
                    foundPort, portName);
            needChangeMode = true;
        }
    }
}
