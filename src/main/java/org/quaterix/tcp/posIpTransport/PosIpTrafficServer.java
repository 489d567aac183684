/*
 * Relays bytes between one TCP-connected POS at a time and the model on its own daemon thread.
 * Each pass of serve waits at most 10 ms for POS bytes and hands any it gets to
 * model.sendCommandToPos. It then writes every answer that model.getCommandToIPCashTcp has queued.
 * Because reads time out, answers go out even while the POS is silent. stopServer interrupts the
 * thread and closes the listening socket, which ends both loops.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a POS that connects by TCP, one connection at a time: its bytes go to the POS side of
 * the virtual port pair (model.sendCommandToPos), and what comes back from there
 * (model.getCommandToIPCashTcp) goes to the socket.
 */
public class PosIpTrafficServer extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(PosIpTrafficServer.class);

    private final ProxyModel model;
    /**
     * Must be set before start; if it is left at 0, ServerSocket binds to a free ephemeral port.
     */
    private int serverPort;
    private volatile ServerSocket serverSocket;

    public PosIpTrafficServer(ProxyModel model) {
        super("PosIpTrafficServer-" + model.getLogMark());
        this.model = model;
        setDaemon(true);
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        try (ServerSocket server = new ServerSocket(serverPort)) {
            serverSocket = server;
            LOG.debug("POS server listens on {}", serverPort);
            while (!isInterrupted()) {
                // Connections are served one after another; a second POS waits in the backlog
                // until the current one disconnects. The socket is closed when serve returns.
                try (Socket socket = server.accept()) {
                    LOG.debug("POS connected from {}", socket.getRemoteSocketAddress());
                    try {
                        serve(socket);
                    } catch (IOException e) {
                        // An I/O error ends only this connection; the outer loop goes back to
                        // accept.
                        LOG.debug("POS disconnected: {}", e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            if (isInterrupted()) {
                LOG.debug("POS server on {} stopped: {}", serverPort, e.getMessage());
            } else {
                LOG.error("POS server on {} failed: {}", serverPort, e.getMessage());
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        // short reads, so that answers are written between them
        socket.setSoTimeout(10);
        byte[] buffer = new byte[4096];
        // Checked on each pass, so after stopServer an open connection ends within about one 10 ms
        // read timeout.
        while (!isInterrupted()) {
            try {
                int read = in.read(buffer);
                if (read < 0) {
                    LOG.debug("POS disconnected");
                    return;
                }
                // Only the bytes actually read are copied out, because the buffer is reused on the
                // next pass.
                model.sendCommandToPos(Arrays.copyOf(buffer, read));
            } catch (SocketTimeoutException e) {
                // nothing from the POS now
            }
            byte[] answer;
            // Drains every queued answer before the next read; null means nothing is left.
            while ((answer = model.getCommandToIPCashTcp()) != null) {
                out.write(answer);
            }
            out.flush();
        }
    }

    /**
     * Interrupting ends the serve loop; closing the server socket unblocks accept, whose
     * IOException run then logs at debug level.
     */
    public void stopServer() {
        interrupt();
        ServerSocket server = serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                LOG.debug("Close POS server: {}", e.getMessage());
            }
        }
    }
}
