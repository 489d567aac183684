/*
 * Starts an agent by reflection. The start class either comes from the class path under a fixed
 * name (local agent) or is loaded from the agent jar, whose manifest Main-Class names it. Its
 * static startProcess(KktApiProvider) is then invoked, and failures in start are logged and
 * reported as false, not thrown.
 */
package org.quaterix;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.dkkt.KktApiProvider;

public class DkktAgentController {

    private static final Logger log = LoggerFactory.getLogger(DkktAgentController.class);
    protected final String dkktAgentJarPath;
    protected final boolean useLocalAgent;
    private final String localAgentClass;

    /**
     * Uses a fixed start class name for the local agent; the protected constructor lets a subclass
     * supply another.
     */
    public DkktAgentController(String dkktAgentJarPath, boolean useLocalAgent) {
        this(dkktAgentJarPath, useLocalAgent, "ru.vallera.dkkt.DkktAgentStarter");
    }

    /**
     * @param localAgentClass the start class on the class path, used instead of the jar's
     *                        Main-Class for the local agent
     */
    protected DkktAgentController(String dkktAgentJarPath, boolean useLocalAgent, String localAgentClass) {
        this.useLocalAgent = useLocalAgent;
        this.dkktAgentJarPath = dkktAgentJarPath;
        this.localAgentClass = localAgentClass;
    }

    /**
     * Reads the Main-Class attribute from the jar manifest; if the jar cannot be opened or read,
     * the error is logged and null is returned.
     */
    private String getAgentClassName(File dkktAgentJarFile) {

        String mainClass = null;
        try (JarFile jarFile = new JarFile(dkktAgentJarFile)) {
            mainClass = jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        } catch (Exception e) {
            log.error("Error get agent class name", e);
        }

        return mainClass;
    }

    public boolean canStartProcess() {
        return canStartProcess(new File(dkktAgentJarPath));
    }

    /**
     * Starting is possible when the local agent is chosen, whatever the jar path, or when the jar
     * file exists.
     */
    private boolean canStartProcess(File dkktAgentJar) {
        return useLocalAgent || dkktAgentJar.exists();
    }

    /**
     * A missing jar gives false without any log entry; any exception from loading, method lookup
     * or invocation is logged and also gives false.
     */
    public boolean start(KktApiProvider kktApiProvider) {
        File dkktAgentJar = new File(dkktAgentJarPath);
        if (!canStartProcess(dkktAgentJar)) {
            return false;
        }
        try {
            Class<?> startClass = loadClass(useLocalAgent, dkktAgentJar);
            // startProcess must be declared on the start class itself with exactly one
            // KktApiProvider parameter, and it is invoked with a null target, so it has to be
            // static.
            Method startProcess = startClass.getDeclaredMethod("startProcess", KktApiProvider.class);
            startProcess.invoke(null, kktApiProvider);
            log.debug("DKKT Agent started: {}", dkktAgentJarPath);
            return true;
        } catch (Exception e) {
            log.error("Error start dkkt agent", e);
        }
        return false;
    }

    /**
     * In local mode the jar file argument is not used; otherwise a class loader is built over the
     * single jar URL.
     */
    protected Class<?> loadClass(boolean useLocalAgent, File dkktAgentJar) throws MalformedURLException, ClassNotFoundException {
        if (useLocalAgent) {
            log.debug("Try using local DKKT agent");
            return Class.forName(localAgentClass);
        }
        log.debug("Try start DKKT Agent file path : {}", dkktAgentJar);
        URL[] urls = new URL[] {dkktAgentJar.toURI().toURL() };
        URLClassLoader classLoader = new URLClassLoader(urls);
        return classLoader.loadClass(getAgentClassName(dkktAgentJar));
    }

}
