/*
 * Accepts agent connections on a fixed port on its own daemon thread, and starts an
 * AgentIpTrafficReader and an AgentIpTrafficWriter thread on each accepted socket. stopServer sets
 * the interrupt flag and closes the listening socket to unblock accept. The resulting IOException
 * ends run, which logs it as an error only when the interrupt flag was not set.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts agents that connect by TCP; each connection gets a reader and a writer.
 */
public class AgentIpTrafficServer extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(AgentIpTrafficServer.class);

    private final int port;
    /**
     * Written by the server thread once bound and read by stopServer on another thread; while it
     * is still null, a stop only sets the interrupt flag.
     */
    private volatile ServerSocket serverSocket;

    public AgentIpTrafficServer(int port) {
        super("AgentIpTrafficServer");
        this.port = port;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (ServerSocket server = new ServerSocket(port)) {
            serverSocket = server;
            LOG.debug("Agent server listens on {}", port);
            while (!isInterrupted()) {
                // An interrupt alone does not wake a blocked accept; closing the socket in
                // stopServer does.
                Socket socket = server.accept();
                LOG.debug("Agent connected from {}", socket.getRemoteSocketAddress());
                new AgentIpTrafficReader(socket).start();
                new AgentIpTrafficWriter(socket).start();
            }
        } catch (IOException e) {
            if (isInterrupted()) {
                LOG.debug("Agent server on {} stopped: {}", port, e.getMessage());
            } else {
                LOG.error("Agent server on {} failed: {}", port, e.getMessage());
            }
        }
    }

    public void stopServer() {
        interrupt();
        ServerSocket server = serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                LOG.debug("Close agent server: {}", e.getMessage());
            }
        }
    }
}
