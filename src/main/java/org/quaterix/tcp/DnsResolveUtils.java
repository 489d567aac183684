package org.quaterix.tcp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fallback that queries the first nameserver from /etc/resolv.conf directly through JNDI DNS and
 * returns its first A record, or null.
 */
public class DnsResolveUtils {

    /**
     * Logs under the BackgroundHostResolver category.
     */
    private static final Logger log = LoggerFactory.getLogger(BackgroundHostResolver.class);
    //const: check for file
    private static final String resolvConfFileName = "/etc/resolv.conf";

    public static String resolveFromConfig(String host) {

        String nameserver = null;

        //1. read conf file resolv.conf
        try (BufferedReader input = new BufferedReader(new FileReader(resolvConfFileName))) {
            String currentLine;

            //2. Read line by line
            while ((currentLine = input.readLine()) != null) {
                //3. First, stripping comments, everything that comes after "#"
                currentLine = currentLine.substring(0, !currentLine.contains("#") ? //Checking for "#"
                        currentLine.length() : //If no "#", keep the entire line
                        currentLine.indexOf("#")); //If there is a "#", keep only what came before
                //4. Find nameserver line
                if (currentLine.contains("nameserver")) {
                    // Any uncommented line containing "nameserver" anywhere matches; only the
                    // first such line is used.
                    nameserver = currentLine;
                    log.debug("nameserver line: {}", nameserver);
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            log.debug("FileNotFoundException {}", e.getMessage());
        } catch (IOException e) {
            log.debug("IOException {}", e.getMessage());
        }
        //5. if no "nameserver" found in resolv.conf
        if (nameserver == null) {

            log.debug("No nameserver found in configration file!");
            return null;

        } else {
            //6. Parse for "nameserver" word
            nameserver = nameserver.replace("nameserver", "").trim();
        }

        //7. Use found nameserver as DNS server
        log.debug("Trying to use DNS server: {}", nameserver);
        Hashtable<String, String> env = new Hashtable<>(); //Hashtable for JNDI environment
        env.put("java.naming.factory.initial",
                "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", "dns://" + nameserver);

        DirContext ctx = null;
        try {
            //8. Open the DNS directory with the specific nameserver
            ctx = new InitialDirContext(env);
            //9. resolve "A" -- IP"
            Attributes attributes = ctx.getAttributes(host,
                    new String[]{"A"});
            // A name with no A record gives null.
            Attribute address = attributes.get("a");
            if (address == null) {
                return null;
            }
            //10. return the result (may not be the same the user wanted)
            log.debug("Found resolution to IP: {}", address.get());
            // Only the first value of the A attribute is returned; any NamingException gives null.
            return (String) address.get();
        } catch (NamingException e) {
            log.debug("NamingException in resolution: {}", e.getMessage());
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ignored) {
                    // the lookup's result stands
                }
            }
        }

        return null;
    }
}
