/*
 * Builds and runs one proxy instance for printer 1 or 2. It resolves the physical port and opens
 * the physical, virtual and optional POS-side connectors, then wraps them in a ProxyModel. After
 * that it starts the hardware checker, the COM threads and the TCP thread on the shared pool. In
 * POS IP mode, a traffic server and a POS virtual COM thread are added. Construction either
 * finishes or throws after stop() has closed whatever was opened, and stop() is also the later
 * shutdown path.
 */
package org.quaterix;

import org.quaterix.com.ComConnector;
import org.quaterix.com.classic.PhysicalComThread;
import org.quaterix.com.classic.PosVirtualComThread;
import org.quaterix.com.classic.VirtualComThread;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.quaterix.tcp.InternalExecutorApi;
import org.quaterix.tcp.TCPService;
import org.quaterix.tcp.TCPThread;
import org.quaterix.tcp.posIpTransport.PosIpTrafficServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuateRix {

    private static final Logger LOG = LoggerFactory.getLogger(QuateRix.class);

    private InternalExecutorApi pool;
    private PosIpTrafficServer cashTrafficServer;
    private ProxyModel model;
    private ComConnector physicalConnector;
    private ComConnector virtualConnector;
    private ComConnector posVirtualConnector;
    private ProxyConfig proxyConfig;
    /**
     * Log prefix for this instance; for example, instance 2 gives "P2".
     */
    private final String logMark;
    private boolean posIpMode = false;
    private boolean portFounded = false;
    private int instanceNumber;
    private String printerSerialNumber = "";
    private int posServerPort = 50001;
    private String configuredPort;

    public QuateRix(ProxyConfig proxyConfig, int instanceNumber) throws Exception {
        pool = CommonResources.getInstance().getPool();
        this.proxyConfig = proxyConfig;
        logMark = "P" + instanceNumber;
        this.instanceNumber = instanceNumber;

        // Only instance number 2 uses the printer 2 port here, and every other number falls back
        // to printer 1. A fast start returns this value as the port.
        if (instanceNumber == 2) {
            configuredPort = proxyConfig.getPhysicalPortPrinter2();
        } else {
            configuredPort = proxyConfig.getPhysicalPortPrinter1();
        }


        // Step order matters: the connectors must exist before init() builds the model from them.
        // Any failure is logged with this instance's mark, what was opened is closed by stop(), and
        // the failure is rethrown, so the instance is never half-returned.
        try {
            initPoolExecutor();
            setComConnectors();
            init();
        } catch (Exception ex) {
            LOG.error("{} ", logMark, ex);
            stop();
            throw ex;
        }
    }

    public ProxyModel getModel() {
        return model;
    }

    private void initPoolExecutor() {
        // the pool is taken from CommonResources in the constructor
    }

    /**
     * Requires setComConnectors to have run, because the model is built from its connectors and
     * serial number.
     */
    private void init() throws Exception {


        LOG.debug(logMark + " {}", "Service load COM mode");

        model = new ProxyModel(physicalConnector, virtualConnector, logMark, printerSerialNumber,
                proxyConfig, new PosKktInterceptor(pool));

        setInstanceParams();
        model.setTcpService(new TCPService(model));


        // In POS IP mode, the POS side gets its own virtual connector, a thread and a traffic
        // server listening on the port read from config.
        if (posIpMode) {
            model.setPosVirtualConnector(posVirtualConnector);
            pool.submit(new PosVirtualComThread(model), "posVirtualCom", model.getLogMark(), true);
            cashTrafficServer = new PosIpTrafficServer(model);
            cashTrafficServer.setServerPort(posServerPort);
            cashTrafficServer.start();
        }

        model.getHardwareChecker().start();

        // The physical, virtual and TCP threads are submitted only after waitForFRConnected
        // returns, and the hardware checker is started before that call.
        model.waitForFRConnected();

        pool.submit(new PhysicalComThread(model), "physicalCom", model.getLogMark(), true);
        pool.submit(new VirtualComThread(model), "virtualCom", model.getLogMark(), true);
        // Runs after the virtual COM thread is submitted and before the TCP thread is.
        model.sendFailTcpCommandToPhysic();
        pool.submit(new TCPThread(model), "tcp", model.getLogMark(), true);

    }

    private void setComConnectors() {
        // Reset so that the port search below runs on each call.
        portFounded = false;

        if (instanceNumber < 2) {
            LOG.info(logMark + " setComConnectors {}", instanceNumber);

            // When a serial number is configured, the configured physical port is replaced by the
            // one found for that serial; an empty serial keeps the configured port. The serial
            // getter must not return null, as equals is called on its result.
            if (!proxyConfig.getPrinterSerialNumber1().equals("")) {
                printerSerialNumber = proxyConfig.getPrinterSerialNumber1();
                proxyConfig.setPhysicalPortPrinter1(getPortNameBySerialNumber(printerSerialNumber));
            }

            physicalConnector = new ComConnector(
                proxyConfig.getPhysicalPortPrinter1(),
                proxyConfig.getPhysicalSpeedPrinter1(),
                logMark);
            virtualConnector = new ComConnector(
                proxyConfig.getVirtualPortPrinter1(),
                proxyConfig.getVirtualSpeedPrinter1(),
                logMark);

            posIpMode = proxyConfig.getStartPosIp1();
            if (posIpMode) {
                // A non-numeric POS TCP port throws NumberFormatException, which the constructor
                // logs before calling stop() and rethrowing.
                posServerPort = Integer.parseInt(proxyConfig.getPosTcpPortFr1());
                posVirtualConnector = new ComConnector(
                    proxyConfig.getVirtualPortPrinter1Out(),
                    proxyConfig.getVirtualSpeedPrinter1(),
                    logMark);

            }
        } else {
            // Numbers 2 and above use the printer 2 settings.
            LOG.info(logMark + " setComConnectors {}", instanceNumber);
            if (!proxyConfig.getPrinterSerialNumber2().equals("")) {
                printerSerialNumber = proxyConfig.getPrinterSerialNumber2();
                proxyConfig.setPhysicalPortPrinter2(getPortNameBySerialNumber(printerSerialNumber));
            }
            LOG.info(logMark + " Founded PortNameBySerialNumber  2");
            physicalConnector = new ComConnector(
                proxyConfig.getPhysicalPortPrinter2(),
                proxyConfig.getPhysicalSpeedPrinter2(),
                logMark);
            virtualConnector = new ComConnector(
                proxyConfig.getVirtualPortPrinter2(),
                proxyConfig.getVirtualSpeedPrinter2(),
                logMark);

            posIpMode = proxyConfig.getStartPosIp2();
            if (posIpMode) {
                posServerPort = Integer.parseInt(proxyConfig.getPosTcpPortFr2());
                posVirtualConnector = new ComConnector(
                    proxyConfig.getVirtualPortPrinter2Out(),
                    proxyConfig.getVirtualSpeedPrinter2(),
                    logMark);

            }

        }


    }

    /**
     * The USB flag follows the same split as the connectors: numbers below 2 take printer 1, all
     * others printer 2.
     */
    private void setInstanceParams() {
        model.getHardwareChecker().setProxyConfig(proxyConfig);



        model.setInstanceNumber(instanceNumber);
        if (instanceNumber < 2) {
            model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter1());
        } else {
            model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter2());
        }
    }

    /**
     * Blocks until a port is known, retrying every three seconds. With fast start, the configured
     * port is returned at once unless it is null, in which case the loop keeps retrying. The
     * empty-string result is reached only if portFounded is already true on entry.
     */
    private String getPortNameBySerialNumber(String serialNumber) {
        LOG.info(logMark + " getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);

        while (!portFounded) {
            LOG.debug(logMark + " {} FIND FOR {} portFounded {}", this, serialNumber, portFounded);
            String portResult;
            if (proxyConfig.isFastStart()) {
                portResult = configuredPort;
            } else
                portResult = PortFinderModel.getInstance().findPort(serialNumber, proxyConfig, logMark);
            if (portResult != null) {
                portFounded = true;
                LOG.debug(logMark + " Init Find port name for serial number {} stop find  portFounded {}",
                    serialNumber, portFounded);
                return portResult;
            }
            try {
                LOG.debug(logMark + " Can not find port name for serial number {} ",
                    serialNumber);

                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        LOG.info(logMark + " return getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);
        return "";

    }

    /**
     * Each resource is checked for null because stop also runs after a constructor failure, when
     * some of them were never created.
     */
    public void stop(){

        if (physicalConnector != null) {
            physicalConnector.close();
        }

        if (virtualConnector != null) {
            virtualConnector.close();
        }

        if (posVirtualConnector != null) {
            posVirtualConnector.close();
        }

        if (cashTrafficServer != null) {
            cashTrafficServer.stopServer();
        }

    }

}
