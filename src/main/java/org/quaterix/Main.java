/*
 * Boots the service from a home directory (the first argument, or the working directory): it
 * creates the logs folder, loads QuateRix.ini into a ProxyConfig, configures log4j, then builds a
 * thread pool, one or two QuateRix device instances and the helper agents. All of this happens in
 * the constructor; main and start only construct a Main, and stop tears down what the constructor
 * left in static fields. State is shared through those static fields and through the ContextStore,
 * CommonResources and QuateRixApiHolder singletons. That makes the order of steps binding: logging
 * comes before any logging call, the DKKT controller before the pool is sized, and the device
 * instances before the agents that read their models.
 */
package org.quaterix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.quaterix.config.ContextStore;
import org.quaterix.config.CustomLogAppender.CustomDailyRollingFileAppender;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.ProxyConfig;
import org.quaterix.monitor.MonitorThread;
import org.quaterix.tcp.BackgroundHostResolver;
import org.quaterix.tcp.agentIpTransport.AgentIpTrafficServer;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.DkktLibFinder;
import org.quaterix.utils.InternalExecutor;
import org.quaterix.utils.WinRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.dkkt.KktApi;
import ru.vallera.dkkt.KktApiProvider;

/**
 * Главный класс программы.
 */

public class Main {

	private static final Logger LOG = LoggerFactory.getLogger(Main.class);

	private final static String LOG_DIR = "logs";
	private final static String LOG_FILE_NAME = "quateRix.log";
	private final static String LOGGER_PATTERN = "%d{dd.MM HH:mm:ss.SSS} %-5p [%-25c{1}][%X{MARK}] %m | %t%n";
	/**
	 * Set by the constructor and read by configureLogger and configureDkktLogger; if either is
	 * called before any Main is constructed, resolve gets a null path and throws a
	 * NullPointerException.
	 */
	private static String logsPath;
	private static String homePath;
	private final static String CONFIG_FILE_NAME = "QuateRix.ini";

	/**
	 * Device instance 1, created whenever the constructor gets that far; startAgent and
	 * startDkktAgent read its model without a null check.
	 */
	private static QuateRix quateRix;
	/**
	 * Device instance 2 exists only in two-printer mode and stays null otherwise, which
	 * startAgent, startDkktAgent and stop each check.
	 */
	private static QuateRix quateRixTwo;
	/**
	 * Created only by startAgent, and only when the agent controller's mode check passes; stop
	 * checks it for null.
	 */
	private static AgentIpTrafficServer agentIpTrafficServer = null;
	private static AgentServiceController agentServiceController;
	private static DkktAgentController dkktAgentController;

	public Main(String homePath) {
		// The parameter shadows the static field, so the resolved value is copied into
		// Main.homePath explicitly on the next line.
		homePath = homePath != null ? homePath : System.getProperty("user.dir");
		Main.homePath = homePath;
		logsPath = resolve(homePath, LOG_DIR);
		try {
			// The folder has to exist before configureLogger points the rolling file appender into
			// it; mkdirs reports failure by returning false, so the catch only sees thrown
			// exceptions.
			new File(logsPath).mkdirs();
		} catch (Exception e) {
			System.err.println("Create " + logsPath + " dir failed");
			e.printStackTrace();
		}

		ProxyConfig proxyConfig = new ProxyConfig(homePath, CONFIG_FILE_NAME);
		// Registered under the simple class name so other code can fetch this same config instance
		// from the ContextStore.
		ContextStore.getInstance().put(ProxyConfig.class.getSimpleName(), proxyConfig);

		// Must run before the first LOG call below so those messages reach the configured
		// appenders.
		configureLogger(proxyConfig);

		LOG.error("QuateRix version : {}", Version.getVersion());

		SystemInfo info = new SystemInfo();
		LOG.debug("OS {}", info.getOsName());
		LOG.debug("OS ver {}", info.getOsVersion());
		boolean twoFrMode = ComUtils.checkConfigForTwoPrinters(proxyConfig);
		try {
			// PID/VID port detection runs only on Linux, only when the config enables it and only
			// in single-printer mode; an empty string from the checker leaves printer 1's physical
			// port as configured.
			if (info.isLinux() && proxyConfig.getFindPidVid() && !twoFrMode) {
				String physicalPort = LinuxConnectorChecker.chekPiritLinuxConnection();
				if (!physicalPort.equals("")) {
					proxyConfig.setPhysicalPortPrinter1(physicalPort);
					LOG.error("Set PhysicalPort - {} in QuateRix.ini ", physicalPort);
				}
			}
			if (proxyConfig.isLoadXmlFailed()) {
				LOG.debug("Load xml config failed");
			}
			if (proxyConfig.isLoadXmlDefault()) {
				LOG.debug("Load default config");
			}
			LOG.debug("{}", proxyConfig);
			CommonResources.getInstance().setProxyConfig(proxyConfig);
			// Has to run before calculateThreadPoolSize, which adds DKKT threads only if the
			// controller created here can start its process.
			initDkktAgent(proxyConfig, info.isLinux());
			int threadCount = calculateThreadPoolSize(twoFrMode, proxyConfig);
			LOG.trace("Initial thread pool count: {}", threadCount);
			// One pool is shared by CommonResources, the API holder and the background host
			// resolver.
			InternalExecutor pool = new InternalExecutor(threadCount);
			CommonResources.getInstance().setPool(pool);
			QuateRixApiHolder.setPool(pool);
			QuateRixApiHolder.setHostResolver(new BackgroundHostResolver(pool, proxyConfig));
			ProxyModel proxyModelTwo = null;
			if (twoFrMode) {
				LOG.debug("Start service for two printers ");
				// The second instance is built and registered before the first; CommonResources
				// keys each model by its instance number.
				quateRixTwo = new QuateRix(proxyConfig, 2);
				proxyModelTwo = quateRixTwo.getModel();
				CommonResources.getInstance().putProxyModel(proxyModelTwo.getInstanceNumber(), proxyModelTwo);
			}
			quateRix = new QuateRix(proxyConfig, 1);
			CommonResources.getInstance().putProxyModel(quateRix.getModel().getInstanceNumber(), quateRix.getModel());

			MonitorThread monitorThread = new MonitorThread(pool);
			pool.submit(monitorThread, "MonitorThread", true);

			// These three steps need quateRix and quateRixTwo to exist already, because startAgent
			// and startDkktAgent read their models.
			tryToDeleteOldParts();
			startAgent(proxyConfig);
			startDkktAgent(proxyConfig);
		} catch (Exception e) {
			// Failures inside this block are only logged and the constructor returns normally;
			// nothing started before the failure is stopped here.
			LOG.error("Could not create instance of QuateRix", e);
		}
	}

	private void initDkktAgent(ProxyConfig proxyConfig, boolean isLinux) {
		// With no lib path in the config, DkktLibFinder locates the jar from the home directory,
		// with the OS passed in. Otherwise the jar must be named DkktAgent.jar inside the
		// configured folder, e.g. /opt/dkkt gives /opt/dkkt/DkktAgent.jar.
		String dkktAgentJarPath = (proxyConfig.getDkktLibPath() == null) ? DkktLibFinder.getDkktLibPath(homePath, isLinux) : resolve(proxyConfig.getDkktLibPath(), "DkktAgent.jar");
		dkktAgentController = new DkktAgentController(dkktAgentJarPath, proxyConfig.isLocalAgent());
	}

	private void startDkktAgent(ProxyConfig proxyConfig) {
		// Returns early when there is no controller or it cannot start a process, so neither the
		// DKKT log file nor the API list is created.
		if (dkktAgentController == null || !dkktAgentController.canStartProcess())
			return;

		configureDkktLogger(proxyConfig);

		final List<KktApi> list;
		if (quateRixTwo != null) {
			// Device 1 comes first and device 2 second; each wrapper exposes one QuateRix instance
			// as a KktApi.
			list = Arrays.asList(new KktApiWrapper(quateRix), new KktApiWrapper(quateRixTwo));
		} else {
			list = Collections.singletonList(new KktApiWrapper(quateRix));
		}

		dkktAgentController.start(new KktApiProvider() {
			@Override
			public List<KktApi> getKktApiList() {
				return list;
			}

			@Override
			public ExecutorService getPool() {
				// Looked up on every call rather than captured, and returns the executor behind
				// the shared InternalExecutor.
				return CommonResources.getInstance().getPool().getPool();
			}
		});
	}

	/**
	 * Starts from 1 common + 3 for the first device + 1 extra = 5. It then adds one per enabled
	 * start-POS-IP flag, 3 for a second device, 1 for the agent and 3 for a startable DKKT agent.
	 * With two printers, both flags on, the agent on and DKKT startable: 5 + 1 + 3 + 1 + 1 + 3 =
	 * 14.
	 */
	private int calculateThreadPoolSize(boolean twoFrMode, ProxyConfig proxyConfig) {
		final int perDeviceThreadCount = 3;
		final int commonThreadCount = 1;
		final int extraThreadCount = 1;

		int count = commonThreadCount + perDeviceThreadCount + extraThreadCount;
		if (proxyConfig.getStartPosIp1()) {
			count++;
		}
		if (twoFrMode) {
			count += perDeviceThreadCount;
			if (proxyConfig.getStartPosIp2()) {
				count++;
			}
		}
		if (proxyConfig.isStartAgent()) {
			count++;
		}
		// Reads the controller that initDkktAgent created, so that method must run first; a null
		// controller adds nothing.
		if (dkktAgentController != null && dkktAgentController.canStartProcess()) {
			count += 3;
		}
		return count;
	}

	private void tryToDeleteOldParts() {
		// Outside Windows only the stop marker is removed, and it is resolved against the process
		// working directory, not homePath.
		if (!SystemUtils.IS_OS_WINDOWS) {
			try {
				new File("gui_stop.tsk").delete();
			} catch (Exception e) {

			}
			return;
		}
		File cpa = new File(resolve(homePath, "QuateRixAgent.jar"));
		File sa = new File(resolve(homePath, "StartAgent.cmd"));
		// When neither old file exists, a leftover stop marker is deleted; otherwise
		// stopQuateRixAgent creates the marker and waits before the files below are removed.
		if (!cpa.exists() && !sa.exists()) {
			try {
				new File(resolve(homePath, "gui_stop.tsk")).delete();
			} catch (Exception e) {

			}
		} else {
			stopQuateRixAgent();
		}

		try {
			if (cpa.exists()) {
				cpa.delete();
			}
		} catch (Exception e) {
			LOG.trace("Error on delete QuateRixAgent.jar: {}", e.getMessage());
		}

		try {
			String key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
			String value = "StartAgent";
			String startAgent = WinRegistry.readString(key, value);
			// If the Run value still launches StartAgent.cmd, the script is kept but overwritten
			// with one command, Reg delete "HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Run" /v
			// "StartAgent" /f, so running it removes that Run value; otherwise the script is just
			// deleted.
			if (startAgent != null && startAgent.contains("StartAgent.cmd")) {
				BufferedWriter output = null;
				try {
					output = new BufferedWriter(new FileWriter(sa));
					output.write(String.format("Reg delete \"HKLM\\%s\" /v \"StartAgent\" /f", key));
					output.flush();
				} finally {
					if (output != null) {
						output.close();
					}
				}
			} else {
				try {
					if (sa.exists()) {
						sa.delete();
					}
				} catch (Exception e) {
					LOG.trace("Error on delete StartAgent.cmd: {}", e.getMessage());
				}
			}
		} catch (Exception e) {
			LOG.trace("Error on remove QuateRixAgent form registry: {}", e.getMessage());
		}
	}

	private void stopQuateRixAgent() {
		try {
			File stopGui = new File(resolve(homePath, "gui_stop.tsk"));
			// The marker is created and the one-second sleep taken only when the file is absent;
			// an existing marker returns at once.
			if (!stopGui.exists()) {
				stopGui.createNewFile();
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			LOG.warn("Unable to handle stop gui file: {}", e.getMessage());
		}
	}

	public static void configureLogger(Level logLevel, int maxLogDays, boolean createZip) {
		// Removes every appender and level set so far, including those configureDkktLogger added,
		// so a second call replaces rather than duplicates the org.quaterix appenders.
		LogManager.resetConfiguration();
		ConsoleAppender console = new ConsoleAppender();
		console.setLayout(new PatternLayout(LOGGER_PATTERN));
		console.setThreshold(logLevel);
		console.activateOptions();

		CustomDailyRollingFileAppender fa = new CustomDailyRollingFileAppender();
		fa.setName("FileLogger");
		fa.setFile(resolve(logsPath, LOG_FILE_NAME));
		fa.setLayout(new PatternLayout(LOGGER_PATTERN));
		// Rolls the file once per day, appending a dot and the date; maxLogDays becomes the backup
		// limit and createZip is handed to the custom appender.
		fa.setDatePattern("'.'yyyy-MM-dd");
		fa.setMaxBackupIndex(maxLogDays);
		fa.setCreateZipArchive(createZip);
		fa.setThreshold(logLevel);
		fa.setAppend(true);
		fa.setEncoding("UTF-8");
		fa.activateOptions();
		// Only the org.quaterix logger gets these appenders, and it filters by the same level as
		// both appenders.
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("org.quaterix");
		logger.setLevel(logLevel);
		logger.addAppender(console);
		logger.addAppender(fa);
	}

	public static void configureLogger(ProxyConfig config) {
		configureLogger(config.getLogLevel(), config.getMaxDayIndex(), config.getCreateZip());
	}

	/**
	 * Appenders are added to the existing ru.vallera.dkkt logger without removing earlier ones.
	 */
	public static void configureDkktLogger(ProxyConfig config) {
		CustomDailyRollingFileAppender fa = new CustomDailyRollingFileAppender();
		fa.setName("FileLogger");
		// Same pattern, threshold and rotation settings as the main log, but written to
		// dkktAgent.log in the same folder.
		fa.setFile(resolve(logsPath, "dkktAgent.log"));
		fa.setLayout(new PatternLayout(LOGGER_PATTERN));
		fa.setDatePattern("'.'yyyy-MM-dd");
		fa.setMaxBackupIndex(config.getMaxDayIndex());
		fa.setCreateZipArchive(config.getCreateZip());
		fa.setThreshold(config.getLogLevel());
		fa.setAppend(true);
		fa.setEncoding("UTF-8");
		fa.activateOptions();
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("ru.vallera.dkkt");
		ConsoleAppender console = new ConsoleAppender();
		console.setLayout(new PatternLayout(LOGGER_PATTERN));
		console.setThreshold(config.getLogLevel());
		console.activateOptions();
		logger.addAppender(console);
		logger.setLevel(config.getLogLevel());
		logger.addAppender(fa);
	}

	public static String getLogFileName() {
		return LOG_FILE_NAME;
	}

	/**
	 * Основной метод, стартует приложение
	 */
	public static void main(String[] args) throws Exception {
		// The first argument, when given, is the home directory; further arguments are ignored.
		if (args.length > 0) {
			new Main(args[0]);
		} else {
			new Main(null);
		}
	}

	/**
	 * Ignores its arguments and always uses the working directory as home.
	 */
	public static void start(String... args) throws Exception {
		new Main(null);
	}

	/**
	 * Tears down in a fixed order: the agent IP traffic server, the shared pool, then each device
	 * instance. It ends with System.exit(0) whatever happened before.
	 */
	public static void stop(String... args) {
		try {
			LOG.debug("Receive - Service stopMonitor");
			if (agentIpTrafficServer != null) {
				agentIpTrafficServer.stopServer();
			}

			ScheduledExecutorService pool = CommonResources.getInstance().getPool().getPool();
			try {
				// Running tasks get up to one second after shutdown, then whatever is left is
				// interrupted; an interrupt while waiting goes straight to shutdownNow.
				pool.shutdown();
				pool.awaitTermination(1, TimeUnit.SECONDS);
				pool.shutdownNow();
			} catch (InterruptedException ie) {
				pool.shutdownNow();
			} catch (Exception e) {
				LOG.error("Error on stop", e);
			}

			if (quateRix != null) {
				// Caught separately so a failure while stopping device 1 is logged and device 2 is
				// still stopped.
				try {
					quateRix.stop();
				} catch (Exception ex) {
					LOG.error("", ex);
				}
			}

			if (quateRixTwo != null) {
				quateRixTwo.stop();
			}

		} catch (Exception ex) {
			LOG.error("", ex);
		}

		System.exit(0);
	}

	/**
	 * Adds the platform separator only when path lacks a trailing one: on Unix, resolve("/opt/q",
	 * "logs") and resolve("/opt/q/", "logs") both give "/opt/q/logs"; path must not be null.
	 */
	private static String resolve(String path, String pathToResolve) {
		if (path.endsWith(File.separator)) {
			return path + pathToResolve;
		}
		return path + File.separator + pathToResolve;
	}

	private void startAgent(ProxyConfig proxyConfig) {
		if (!proxyConfig.isStartAgent()) {
			LOG.debug("Start without agent due to config");
			return;
		}
		agentServiceController = new AgentServiceController(resolve(homePath, "AgentService.jar"), homePath, proxyConfig.isLocalAgent());
		// The IP traffic server, listening on the configured agent data port, starts only when the
		// controller's mode check returns true.
		if (agentServiceController.isDreamkasMode()) {
			agentIpTrafficServer = new AgentIpTrafficServer(proxyConfig.getAgentDataPort());
			agentIpTrafficServer.start();
		}
		// Each device model gets its own API object. With two devices, a QuateRixApiImpl that maps
		// instance number to per-device API is published; otherwise device 1's API is published
		// directly.
		SingleQuateRixApiImpl firstDeviceApi = new SingleQuateRixApiImpl(quateRix.getModel());
		quateRix.getModel().setQuateRixApi(firstDeviceApi);
		if (quateRixTwo != null) {
			Map<Integer, InternalQuateRixApi> quateRixApiMap = new HashMap<Integer, InternalQuateRixApi>(2);
			quateRixApiMap.put(quateRix.getModel().getInstanceNumber(), firstDeviceApi);
			SingleQuateRixApiImpl secondDeviceApi = new SingleQuateRixApiImpl(quateRixTwo.getModel());
			quateRixApiMap.put(quateRixTwo.getModel().getInstanceNumber(), secondDeviceApi);
			quateRixTwo.getModel().setQuateRixApi(secondDeviceApi);
			QuateRixApiHolder.setApi(new QuateRixApiImpl(quateRixApiMap));
		} else {
			QuateRixApiHolder.setApi(firstDeviceApi);
		}
		// The agent process starts only after the APIs are registered in QuateRixApiHolder.
		agentServiceController.start();
	}
}
