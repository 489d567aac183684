package org.quaterix;

import java.io.InputStream;
import java.util.Properties;

/**
 * The version the build stamps into quaterix-version.properties.
 */
public class Version {

    public static String getVersion() {
        try (InputStream in = Version.class.getResourceAsStream("/quaterix-version.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        } catch (Exception e) {
            return "unknown";
        }
    }
}
