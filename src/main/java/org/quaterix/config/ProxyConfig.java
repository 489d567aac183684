/*
 * Builds a set of key/value settings from one of three sources and serves them through typed
 * getters. The path-and-name constructor loads the file at path/fileName if it exists. Otherwise
 * it tries properties-format text from XmlParser, and if that is empty it fills in built-in
 * defaults and writes them to that file. The flags loadXmlFailed and loadXmlDefault record which
 * branch ran. A second constructor parses properties text passed in directly. Every getter reads
 * the shared Properties object and falls back to a default constant when a key is absent, and the
 * numeric getters also fall back when the value cannot be parsed.
 */
package org.quaterix.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.quaterix.SystemInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration parameters of QuateRix. 
 */
public class ProxyConfig {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyConfig.class);

//========================================= constants====================================================
    //properties names
    //names for the printers F1 and F2
    private static final String VIRTUAL_BAUDRATE_PROP_F1 = "virtual_port_baudrate";
    /**
     * Keys for the second printer are the first printer's keys with a trailing 2. The same pattern
     * holds for pos_tcp_port and fr_serial_number below.
     */
    private static final String VIRTUAL_BAUDRATE_PROP_F2 = "virtual_port_baudrate2";
    private static final String PHYSICAL_BAUDRATE_PROP_F1 = "physical_port_baudrate";
    private static final String PHYSICAL_BAUDRATE_PROP_F2 = "physical_port_baudrate2";
    private static final String VIRTUAL_PORT_PROP_F1 = "virtual_port";
    private static final String VIRTUAL_PORT_PROP_F2 = "virtual_port2";
    private static final String PHYSICAL_PORT_PROP_F1 = "physical_port";
    private static final String PHYSICAL_PORT_PROP_F2 = "physical_port2";
    private static final String VIRTUAL_PORT_OUT_PROP_F1 = "virtual_port_out";
    private static final String VIRTUAL_PORT_OUT_PROP_F2 = "virtual_port_out2";
    //type of the connection to FR
    private static final String FR_CONNECTION_TYPE_F1 = "fr_connection_type";
    private static final String FR_CONNECTION_TYPE_F2 = "fr_connection_type2";
    //POS IP settings
    private static final String START_POS_IP_F1 = "start_pos_ip";
    private static final String START_POS_IP_F2 = "start_pos_ip2";
    private static final String POS_TCP_PORT_FR1 = "pos_tcp_port";
    private static final String POS_TCP_PORT_FR2 = "pos_tcp_port2";
    //fr serial number
    private static final String FR_SERIAL_NUMBER1 = "fr_serial_number";
    private static final String FR_SERIAL_NUMBER2 = "fr_serial_number2";
    //log level
    public static final String LOG_LEVEL_PROP = "log_level";

    //for FTDI
    private static final String FIND_PID_VID = "find_pid_vid";
    //day index and zip settings
    private static final String MAX_DAY_INDEX_PROP = "max_day_index";
    private static final String CREATE_ZIP_FLAG = "create_zip";
    //agent configuration
    private static final String START_AGENT = "start_agent";
    private static final String FAST_START = "fast_start";
    private static final String AGENT_DATA_PORT = "agent_data_port";
    // DNS and URL settings
    private static final String USE_DNS_RESOLVING = "use_dns_resolving";
    /** Timeout to resolve DNS name (in seconds). */
    private static final String DNS_RESOLVING_TIMEOUT = "dns_resolving_timeout";
    /** Lifetime of valid DNS resolving result (in seconds). */
    private static final String DNS_RESULT_LIFETIME = "dns_result_lifetime";
    /** Lifetime of invalid DNS resolving result (in seconds). */
    private static final String DNS_INVALID_RESULT_LIFETIME = "dns_invalid_result_lifetime";
    /** Lifetime to set service settings cache (in seconds). */
    private static final String SETTINGS_RESULT_LIFETIME = "settings_result_lifetime";
    /** Period of time to suppress network activities in seconds after network reset. */
    private static final String COOL_DOWN_MODE_TIMEOUT = "cool_down_mode_timeout";
    /** Number of internet resources unavailable to get Cool Down Mode on. */
    private static final String COOL_DOWN_MODE_COUNTER = "cool_down_mode_counter";
    /** Path to DKKT lib. */
    private static final String DKKT_LIB_PATH = "dkkt_lib_path";

    // DNS and URL settings default values, used when the parameter is absent
    private static final boolean DEFAULT_USE_DNS_RESOLVING = true;

    /**
     * These five defaults are in seconds, matching how getLongProperty returns them; this one is
     * 1.
     */
    public static final long DEFAULT_DNS_RESOLVING_TIMEOUT =
            TimeUnit.SECONDS.toSeconds(1);  // 1 second

    /**
     * Three hours gives 10800 seconds.
     */
    public static final long DEFAULT_DNS_RESULT_LIFETIME =
            TimeUnit.HOURS.toSeconds(3);  // 3 hours

    /**
     * Three minutes gives 180 seconds.
     */
    public static final long DEFAULT_DNS_INVALID_RESULT_LIFETIME =
            TimeUnit.MINUTES.toSeconds(3);  // 3 minutes

    /**
     * Four hours gives 14400 seconds.
     */
    public static final long DEFAULT_SETTINGS_RESULT_LIFETIME =
            TimeUnit.HOURS.toSeconds(4);  // 4 hours

    /**
     * Five minutes gives 300 seconds.
     */
    public static final long DEFAULT_COOL_DOWN_MODE_TIMEOUT =
            TimeUnit.MINUTES.toSeconds(5);

    public static final int DEFAULT_COOL_DOWN_MODE_COUNTER = 5;

// defaults for OS
    private static final boolean IS_LINUX =
            System.getProperty("os.name").toLowerCase().contains("linux");

    /**
     * The port defaults depend on IS_LINUX, which is read once from os.name when the class loads.
     * On Linux the first physical port defaults to /dev/ttyUSB0; on any other OS it defaults to
     * COM1. This check is separate from winOS, which the first constructor derives from
     * SystemInfo.
     */
    private static final String DEFAULT_PHYSICAL_PORT_F1 =
            IS_LINUX ? "/dev/ttyUSB0" : "COM1";

    private static final String DEFAULT_PHYSICAL_PORT_F2 =
            IS_LINUX ? "/dev/ttyUSB1" : "COM2";

    private static final String DEFAULT_VIRTUAL_PORT_F1 =
            IS_LINUX ? "/dev/ttyS90" : "COM9";

    private static final String DEFAULT_VIRTUAL_PORT_F2 =
            IS_LINUX ? "/dev/ttyS100" : "COM11";

    private static final String DEFAULT_VIRTUAL_PORT_OUT_F1 =
            IS_LINUX ? "/dev/ttyS91" : "COM10";

    private static final String DEFAULT_VIRTUAL_PORT_OUT_F2 =
            IS_LINUX ? "/dev/ttyS101" : "COM12";

    /**
     * With an empty default, a missing serial-number key reads back as an empty string rather than
     * null.
     */
    private static final String DEFAULT_FR_SERIAL_NUMBER1 = "";

    private static final String DEFAULT_FR_SERIAL_NUMBER2 = "";

    private static final boolean DEFAULT_FIND_PID_VID = false;

    private static final boolean DEFAULT_START_AGENT = true;

    private static final boolean DEFAULT_FAST_START = true;

    /**
     * TCP ports are kept and returned as text; nothing here parses or range-checks them.
     */
    private static final String DEFAULT_POS_TCP_PORT_FR1 = "50001";

    private static final String DEFAULT_POS_TCP_PORT_FR2 = "50002";
    //defaults for printers F1 and F2
    private static final String DEFAULT_FR_CONNECTION_TYPE_F1 = "USB";
    private static final String DEFAULT_FR_CONNECTION_TYPE_F2 = "USB";
    private static final boolean DEFAULT_START_POS_IP_F1 = false;
    private static final boolean DEFAULT_START_POS_IP_F2 = false;

    /**
     * These baud rates serve both as getter fallbacks and as the values addDefaultProperties
     * writes.
     */
    private static final int DEFAULT_PHYSICAL_BAUDRATE_F1 = 57600;
    private static final int DEFAULT_PHYSICAL_BAUDRATE_F2 = 57600;
    private static final int DEFAULT_VIRTUAL_BAUDRATE_F1 = 57600;
    private static final int DEFAULT_VIRTUAL_BAUDRATE_F2 = 57600;
    /**
     * Written as its name, "ERROR", by addDefaultProperties; getLogLevel also uses ERROR as its
     * own fallback for unknown names.
     */
    private static final org.apache.log4j.Level DEFAULT_LOG_LEVEL = 
            org.apache.log4j.Level.ERROR;
    public static final int DEFAULT_MAX_DAY_INDEX = 4;
    public static final boolean DEFAULT_CREATE_ZIP = true;
    /**
     * addDefaultProperties never writes this port, so it only takes effect through
     * getAgentDataPort.
     */
    private static final int DEFAULT_AGENT_DATA_PORT = 9998;

// ==================================================== private fields ====================================================
    private Properties prop;
    private XmlParser xmlParser;
    /**
     * Stays null when the string constructor is used.
     */
    private String homePathFile;
    private String homePath; 
    /**
     * Set to true before the XML attempt and cleared only when XML text loads. It therefore stays
     * true on the default-settings branch, together with loadXmlDefault.
     */
    private boolean loadXmlFailed = false;
    private boolean loadXmlDefault = false;
    /**
     * Starts as true and is changed only by the file constructor. After the string constructor,
     * port getters always upper-case their results.
     */
    private boolean winOS = true;
// ============================================= class constructor================================================ 

    public ProxyConfig(String path, String fileName) {
        // homePath keeps the raw directory. homePathFile joins it to fileName with the platform
        // separator, e.g. "/opt/q" and "config.ini" become "/opt/q/config.ini" on Linux.
        this.homePath = path;
        // Any OS that SystemInfo does not report as Linux is treated as Windows when port names
        // are upper-cased.
        winOS = !new SystemInfo().isLinux();
        homePathFile = path + File.separator + fileName;
        prop = new Properties(); 
        xmlParser = new XmlParser();
        
        File file = new File(homePathFile);
        if (file.exists()) {
            // read properties from file
            try (FileReader reader = new FileReader(file)) {
                // Properties.load treats a backslash as an escape character, so path values are
                // rechecked against the raw file next. An IOException from either step is logged,
                // and whatever was already loaded is kept.
                prop.load(reader);
                processPathProperty(file, DKKT_LIB_PATH);
            } catch (IOException e) {
                LOG.error("Load config failed", e);
            }
        } else {
            // get properties from xml
            this.loadXmlFailed = true;
            // An empty result means no XML settings were available, and the code moves on to the
            // defaults.
            String propertiesText = xmlParser.parse();
            if (!propertiesText.equals("")){
                try {
                    // Both getBytes and InputStreamReader use the platform default charset, so the
                    // text is decoded with the same charset it was encoded with.
                    prop.load(new InputStreamReader(new ByteArrayInputStream(propertiesText.getBytes())));
                    this.loadXmlFailed = false;
                } catch (IOException e) {
                    LOG.error("Load config failed", e);
                }    
            }
            else {
                // Only the keys set by addDefaultProperties are filled in; every other key still
                // relies on its getter's fallback.
                addDefaultProperties();
                LOG.error("Load config failed, load default config ");
                this.loadXmlDefault = true;
                // try to create config file and write default settings in it
                try (FileWriter writer = new FileWriter(file)) {
                    prop.store(writer, "QuateRix configuration file");
                } catch (IOException e) {
                    LOG.error("Save default config failed", e);
                }
            }
        }           
    }

    /**
     * fix for an absence of file separation in property
     *
     * Example in *.ini:
     * dkkt_lib_path=C:\DKKT\library
     *
     * is loaded as C:DKKTlibrary, so the raw value is read again from the file:
     * dkkt_lib_path=C:\DKKT\library
     *
     * @param file properties file *.ini
     * @param propertyName name of property
     */
    private void processPathProperty(File file, String propertyName) throws IOException {
        String propertyValue = prop.getProperty(propertyName);
        // Acts only when the loaded value has no separator at all. The raw value is accepted only
        // if it does contain one, so a path with no separator in the file is left as loaded.
        if (propertyValue != null && !hasSeparation(propertyValue)) {
            LOG.debug("trying to fix separation in {}={}", propertyName, propertyValue);
            String newPropertyValue = getPathPropertyWithSeparation(file, propertyName);
            if (newPropertyValue != null && hasSeparation(newPropertyValue)) {
                prop.setProperty(propertyName, newPropertyValue);
                LOG.debug("new property value {}={}", propertyName, newPropertyValue);
            }
        }
    }
    /**
     * True for a doubled backslash, a forward slash or the platform separator. "C:DKKTlibrary"
     * gives false and "C:/DKKT" gives true. A single backslash counts only where File.separator is
     * a backslash, that is, on Windows.
     */
    private boolean hasSeparation(String pathPropertyValue) {
        return pathPropertyValue.contains("\\\\")
               || pathPropertyValue.contains("/")
               || pathPropertyValue.contains(File.separator);
    }
    private String getPathPropertyWithSeparation(
            File file, String propName) throws IOException {
        // Scans the file again line by line and returns the raw text, without Properties
        // unescaping, from the first line that starts exactly with the name and "=". Lines written
        // with leading spaces, spaces before "=", or ":" as the separator do not match, and the
        // scan then ends with null.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    // eof
                    return null;
                }
                if (   line.trim().isEmpty()
                    || line.startsWith("#")
                    || line.startsWith("!")) {
                    // empty or commented
                    continue;
                }
                if (line.startsWith(propName + "=")) {
                    // raw value after the separator, trimmed
                    return line.substring(propName.length() + 1).trim();
                }
            }
        }
    }

    // constructor with properties given as a string
    public ProxyConfig(String line) {
        prop = new Properties();
        // Non-null text is parsed in properties format, e.g. "log_level=DEBUG\nstart_agent=local".
        // The home paths stay null and both load flags stay false.
        if (line != null)
            try {
                prop.load(new StringReader(line));
            } catch (IOException e) {
                LOG.error("Load config failed", e);
            }
         else {
            // Null text gets the same default keys as a missing file and XML.
            addDefaultProperties();
            try (FileWriter writer = new FileWriter(line)) {
                prop.store(writer, "QuateRix configuration file");
            } catch (IOException | NullPointerException e) {
                LOG.error("Save default config failed", e);
            }
        }

    }

//==================================================== public methods ==================================================== 
// add default properties in case of config file absence
    private void addDefaultProperties() {
        // printer F1 block
        prop.setProperty(PHYSICAL_PORT_PROP_F1, DEFAULT_PHYSICAL_PORT_F1);
        prop.setProperty(PHYSICAL_BAUDRATE_PROP_F1, String.valueOf(DEFAULT_PHYSICAL_BAUDRATE_F1));

        // printer F2 block
        prop.setProperty(PHYSICAL_PORT_PROP_F2, DEFAULT_PHYSICAL_PORT_F2);
        prop.setProperty(PHYSICAL_BAUDRATE_PROP_F2, String.valueOf(DEFAULT_PHYSICAL_BAUDRATE_F2));

        // virtual ports block
        prop.setProperty(VIRTUAL_PORT_PROP_F1, DEFAULT_VIRTUAL_PORT_F1);
        prop.setProperty(VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_VIRTUAL_PORT_OUT_F1);
        prop.setProperty(VIRTUAL_BAUDRATE_PROP_F1, String.valueOf(DEFAULT_VIRTUAL_BAUDRATE_F1));

        prop.setProperty(VIRTUAL_PORT_PROP_F2, DEFAULT_VIRTUAL_PORT_F2);
        prop.setProperty(VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_VIRTUAL_PORT_OUT_F2);
        prop.setProperty(VIRTUAL_BAUDRATE_PROP_F2, String.valueOf(DEFAULT_VIRTUAL_BAUDRATE_F2));

        // Both connection types default to "USB", so both isUSBconnection checks are true until
        // configured otherwise.
        prop.setProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1);
        prop.setProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2);

        // Serial numbers, POS ports, the agent port and the DNS timings are not written here, so
        // their getters supply their defaults.
        prop.setProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
        prop.setProperty(MAX_DAY_INDEX_PROP, String.valueOf(DEFAULT_MAX_DAY_INDEX));
        prop.setProperty(CREATE_ZIP_FLAG, String.valueOf(DEFAULT_CREATE_ZIP));
        prop.setProperty(START_AGENT, String.valueOf(DEFAULT_START_AGENT));
    }
    
    /**
     * If true, the config file was not found and the settings could not be
     * loaded from xml.
     * @return true if loading the settings failed
     */
    public boolean isLoadXmlFailed () {
        // Also true when default settings were used, because the default branch never clears this
        // flag.
        return this.loadXmlFailed;
    }
    
    /**
     * If true, that means that the settings file not found and has been created 
     * by the Proxy with the default values. 
     * @return true if the default settings are used
     */
    public boolean isLoadXmlDefault() {
        // True only when no file existed and the XML text was empty.
        return this.loadXmlDefault;
    }
    
    /**
     * Null when the object was built from a string.
     */
    public String getHomePath() { return homePath; }
    
    public String getPhysicalPortPrinter1() {
        // Trims the value and upper-cases it on Windows, e.g. " com3 " becomes "COM3". On Linux a
        // value such as "/dev/ttyUSB0" is returned as-is after trimming.
        String portName = prop.getProperty(PHYSICAL_PORT_PROP_F1, 
                DEFAULT_PHYSICAL_PORT_F1).trim();
        return (winOS) ? portName.toUpperCase() : portName;
    }

    public String getPhysicalPortPrinter2() {
        // Unlike printer 1, an absent key gives an empty string here instead of the OS default
        // port.
        String portName = "";
        if (prop.getProperty(PHYSICAL_PORT_PROP_F2) != null)
            portName = prop.getProperty(PHYSICAL_PORT_PROP_F2).trim();
        return (winOS) ? portName.toUpperCase() : portName;
    }

    public String getVirtualPortPrinter1() {
        return prop.getProperty(VIRTUAL_PORT_PROP_F1,
                DEFAULT_VIRTUAL_PORT_F1).trim();
    }

    public String getVirtualPortPrinter2() {
        // Also has no default: an absent key yields an empty string.
        if (prop.getProperty(VIRTUAL_PORT_PROP_F2) != null)
            return prop.getProperty(VIRTUAL_PORT_PROP_F2).trim();
        else
            return "";
    }

    /**
     * Changes only the in-memory settings; nothing in this class writes them back after
     * construction. Properties rejects a null value with a NullPointerException. The value is
     * stored untrimmed, and the getters trim it on read.
     */
    public void setPhysicalPortPrinter1(String physicalPortProp) {
        prop.setProperty(PHYSICAL_PORT_PROP_F1, physicalPortProp);
    }

    public void setPhysicalPortPrinter2(String physicalPortProp) {
        prop.setProperty(PHYSICAL_PORT_PROP_F2, physicalPortProp);
    }

    public String getVirtualPortPrinter1Out() {
        // Both output ports fall back to OS defaults, unlike the second printer's input ports.
        return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_VIRTUAL_PORT_OUT_F1).trim();
    }

    public String getVirtualPortPrinter2Out() {
        return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_VIRTUAL_PORT_OUT_F2).trim();
    }

    public String getPrinterSerialNumber1() {
        return prop.getProperty(FR_SERIAL_NUMBER1, DEFAULT_FR_SERIAL_NUMBER1).trim();
    }

    public String getPrinterSerialNumber2() {
        return prop.getProperty(FR_SERIAL_NUMBER2, DEFAULT_FR_SERIAL_NUMBER2).trim();
    }
    
    private int getIntProperty(String key, int defaultValue) {
        // An absent key makes the default's own text the value, which then parses back to the
        // default. Text that does not parse also gives the default, e.g. "9600 " with a trailing
        // space gives 57600 for a baud-rate key.
        String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;            
        }
    }
    
    private long getLongProperty(String key, long defaultValue) {
        // Same fallback rules as getIntProperty, but for long values such as the timings in
        // seconds.
        String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    private String getConnectionTypeOfPrinter1(){
        return prop.getProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1).trim();
    }
    
    private String getConnectionTypeOfPrinter2(){
        return prop.getProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2).trim();
    }
    
    public String getPosTcpPortFr1() {
        return prop.getProperty(POS_TCP_PORT_FR1, DEFAULT_POS_TCP_PORT_FR1).trim();
    }
    
    public String getPosTcpPortFr2() {
        return prop.getProperty(POS_TCP_PORT_FR2, DEFAULT_POS_TCP_PORT_FR2).trim();
    }

    public boolean isUSBconnectionOfPrinter1() {    	
    	// The comparison ignores case, so "usb" counts, and any other value such as "COM" gives
    	// false.
    	return getConnectionTypeOfPrinter1().equalsIgnoreCase("USB");
    }
  
    public boolean isUSBconnectionOfPrinter2() {    	
    	return getConnectionTypeOfPrinter2().equalsIgnoreCase("USB");
    }
    
    private boolean getBoolProperty(String key, boolean defaultValue) {
        // An absent key gives the default. A present value is true only for "true" in any case, so
        // "yes" or "1" gives false, not the default.
        String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    public int getPhysicalSpeedPrinter1() {
        return getIntProperty(PHYSICAL_BAUDRATE_PROP_F1, DEFAULT_PHYSICAL_BAUDRATE_F1);        
    }

    public int getPhysicalSpeedPrinter2() {        
        return getIntProperty(PHYSICAL_BAUDRATE_PROP_F2, DEFAULT_PHYSICAL_BAUDRATE_F2);        
    }

    public int getVirtualSpeedPrinter1() {
        return getIntProperty(VIRTUAL_BAUDRATE_PROP_F1, DEFAULT_VIRTUAL_BAUDRATE_F1);
    }

    public int getVirtualSpeedPrinter2() {        
        return getIntProperty(VIRTUAL_BAUDRATE_PROP_F2, DEFAULT_VIRTUAL_BAUDRATE_F2);
    }

    public boolean getStartPosIp1(){
    	return getBoolProperty(START_POS_IP_F1, DEFAULT_START_POS_IP_F1);        
    }
    
    public boolean getStartPosIp2(){
        return getBoolProperty(START_POS_IP_F2, DEFAULT_START_POS_IP_F2);
    }
    
    public int getBufferSize() {        
        // This key has no constant; an absent or unparsable value gives 0.
        return getIntProperty("buffer_size", 0);
    }
    
    public org.apache.log4j.Level getLogLevel() {
        String logLevel = prop.getProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
        // log4j's toLevel matches level names without regard to case, so "debug" gives DEBUG and
        // an unknown name such as "verbose" gives ERROR.
        return org.apache.log4j.Level.toLevel(logLevel, org.apache.log4j.Level.ERROR); 
    }
    
    public int getAgentDataPort() {
       return getIntProperty(AGENT_DATA_PORT, DEFAULT_AGENT_DATA_PORT);
    }
    
    public int getMaxDayIndex() {
       return getIntProperty(MAX_DAY_INDEX_PROP, DEFAULT_MAX_DAY_INDEX);        
    }
    
    public boolean getCreateZip() {
       return getBoolProperty(CREATE_ZIP_FLAG, DEFAULT_CREATE_ZIP);
    }
    
    public boolean isStartAgent() {
        // "local" parses as false, but isLocalAgent still makes the result true. An absent key
        // gives true, and only values such as "false" give false.
        return getBoolProperty(START_AGENT, DEFAULT_START_AGENT) || isLocalAgent();        
    }
    
    public boolean isLocalAgent() {
       // Matches exactly and is case-sensitive; an absent key gives false.
       return "local".equals(prop.getProperty(START_AGENT));
    }  
    
    public boolean isFastStart() {
        return getBoolProperty(FAST_START, DEFAULT_FAST_START);
     }   

    public boolean getFindPidVid() {
        return getBoolProperty(FIND_PID_VID, DEFAULT_FIND_PID_VID);
    }
    
    public boolean useDnsResolving() {
        return getBoolProperty(USE_DNS_RESOLVING, DEFAULT_USE_DNS_RESOLVING);
    }
    
    public long getDnsResolvingTimeout() {
        // The result is in seconds: 1 by default, and 1 for unparsable text.
        return getLongProperty(DNS_RESOLVING_TIMEOUT, DEFAULT_DNS_RESOLVING_TIMEOUT);
    }
    
    public long getDnsResultLifetime() {
        return getLongProperty(DNS_RESULT_LIFETIME, DEFAULT_DNS_RESULT_LIFETIME);
    }
    
    public long getDnsInvalidResultLifetime() {
        return getLongProperty(DNS_INVALID_RESULT_LIFETIME, 
                DEFAULT_DNS_INVALID_RESULT_LIFETIME);
    }
    
    public long getSettingsResultLifetime() {
        return getLongProperty(SETTINGS_RESULT_LIFETIME, 
                DEFAULT_SETTINGS_RESULT_LIFETIME);
    }
    
    public long getCoolDownModeTimeout() {
        return getLongProperty(COOL_DOWN_MODE_TIMEOUT, 
                DEFAULT_COOL_DOWN_MODE_TIMEOUT);
    }
    
    public int getCoolDownModeCounter() {
        // When absent or unparsable, this is 5.
        return getIntProperty(COOL_DOWN_MODE_COUNTER, DEFAULT_COOL_DOWN_MODE_COUNTER);
    }

    /**
     * Get the path where DKKT services lies on.
     * @return the DKKT lib path, or null if not set
     */
    public String getDkktLibPath() {
        // Returns null when the key is absent. After loading from a file, this is the value as
        // corrected by processPathProperty.
        return prop.getProperty(DKKT_LIB_PATH);
    }
    
    @Override
    public String toString() {
        // Properties.toString gives "{a=1, b=2}". Each ", " is replaced by a line break and two
        // spaces, so each entry gets its own line, but the braces stay and any value containing ",
        // " is split as well.
        return "ProxyConfig: \n "
                + prop.toString().replace(", ", "\n  ");
    }
    
}
