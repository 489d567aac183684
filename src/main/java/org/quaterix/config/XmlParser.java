package org.quaterix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings from QuateRix.xml in the working directory (the XML form of
 * java.util.Properties) and gives them back as .properties text.
 */
public class XmlParser {

    private static final Logger LOG = LoggerFactory.getLogger(XmlParser.class);
    private static final String XML_FILE_NAME = "QuateRix.xml";

    /**
     * @return the settings as .properties text, or "" when there is no readable XML file
     */
    public String parse() {
        File file = new File(System.getProperty("user.dir"), XML_FILE_NAME);
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.loadFromXML(in);
            StringWriter out = new StringWriter();
            properties.store(out, null);
            return out.toString();
        } catch (Exception e) {
            LOG.error("Load xml config failed", e);
            return "";
        }
    }
}
