package org.quaterix;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the agent service inside this process: the Main-Class of its jar, or the local start class
 * on the class path, whose static start(String homePath) is called. The agent then reaches the
 * printers through QuateRixApiHolder.
 */
public class AgentServiceController extends DkktAgentController {

    private static final Logger log = LoggerFactory.getLogger(AgentServiceController.class);

    private final String homePath;

    public AgentServiceController(String agentJarPath, String homePath, boolean useLocalAgent) {
        super(agentJarPath, useLocalAgent, "ru.vallera.agent.AgentServiceStarter");
        this.homePath = homePath;
    }

    /**
     * @return true when no agent service runs here (no jar, not local), so an outside agent
     * reaches the printer over TCP
     */
    public boolean isDreamkasMode() {
        return !canStartProcess();
    }

    public void start() {
        if (isDreamkasMode()) {
            log.debug("No agent service jar {} and no local agent", dkktAgentJarPath);
            return;
        }
        try {
            Class<?> startClass = loadClass(useLocalAgent, new File(dkktAgentJarPath));
            startClass.getDeclaredMethod("start", String.class).invoke(null, homePath);
            log.debug("Agent service started: {}", startClass.getName());
        } catch (Exception e) {
            log.error("Error start agent service", e);
        }
    }
}
