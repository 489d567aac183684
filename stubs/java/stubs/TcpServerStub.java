// Stand-in for the OFD / OISM / OKP servers: reads 30-byte-header messages, answers "re:" + body.
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One thread accepts, one thread per connection; a connection may carry several messages.
 */
public class TcpServerStub {
    private final String host;
    private final int port;
    private volatile boolean notice;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public TcpServerStub(String host, int port, boolean notice) {
        this.host = host;
        this.port = port;
        this.notice = notice;
    }

    public void start() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback addresses only: " + host);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        Thread t = new Thread(this::acceptLoop, "tcp-stub-" + getPort());
        t.setDaemon(true);
        t.start();
        log("listening on " + host + ":" + getPort() + (notice ? " (notice)" : ""));
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
            for (Socket s : connections) {
                s.close();
            }
        } catch (IOException e) {
            log("stop: " + e);
        }
    }

    /** Answers from now on are marking notices, or not. */
    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    /** The bound port (useful when started with port 0). */
    public int getPort() {
        return server == null ? port : server.getLocalPort();
    }

    /** Bodies received, in order. */
    public BlockingQueue<byte[]> received() {
        return received;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "tcp-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    log("accept: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[Frames.MSG_HEADER];
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    return;
                }
                byte[] body = new byte[Frames.messageLength(head)];
                in.readFully(body);
                received.add(body);
                byte[] answerBody = concat("re:".getBytes(Frames.CP866), body);
                byte[] answerHead = Arrays.copyOf(head, Frames.MSG_HEADER);
                if (notice) {
                    answerHead[0] = (byte) 0xDD;
                    answerHead[1] = (byte) 0x80;
                    answerHead[2] = (byte) 0xCA;
                    answerHead[3] = (byte) 0xA1;
                }
                out.write(Frames.message(answerHead, answerBody));
                out.flush();
                log(s.getRemoteSocketAddress() + ": " + body.length + " bytes in, " + answerBody.length + " out");
            }
        } catch (IOException e) {
            log("connection: " + e);
        } finally {
            connections.remove(s);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void log(String line) {
        System.out.println("[server] " + line);
    }

    /** TcpServerStub HOST PORT [--notice] */
    public static void main(String[] args) throws IOException, InterruptedException {
        TcpServerStub stub = new TcpServerStub(args[0], Integer.parseInt(args[1]),
                args.length > 2 && args[2].equals("--notice"));
        stub.start();
        while (true) {
            byte[] body = stub.received().take();
            System.out.println("[server] body: " + new String(body, Frames.CP866));
        }
    }
}
