// Stand-in for the point-of-sale program (and the agent client over TCP): sends requests, reads answers.
package stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends request frames over the POS side of a pty pair or a TCP connection.
 */
public class PosStub {
    private static final long TIMEOUT_MS = 10000;

    private final InputStream in;
    private final OutputStream out;
    private final Socket socket;
    private final Frames.Reader reader = new Frames.Reader();
    private int nextId = 0x30;

    private PosStub(InputStream in, OutputStream out, Socket socket) {
        this.in = in;
        this.out = out;
        this.socket = socket;
    }

    public static PosStub serial(String path) throws IOException {
        return new PosStub(new FileInputStream(path), new FileOutputStream(path), null);
    }

    public static PosStub tcp(String host, int port) throws IOException {
        Socket s = new Socket(host, port);
        s.setSoTimeout(20);
        return new PosStub(s.getInputStream(), s.getOutputStream(), s);
    }

    /** Sends cmd with params; returns the response frame of that command, or null after 10 s. */
    public synchronized byte[] request(String cmd, String... params) throws IOException {
        write(Frames.request(nextId(), cmd, params));
        return awaitResponse(cmd);
    }

    /** Sends 55 [width, height], waits for ACK, sends the image bytes; returns the response frame. */
    public synchronized byte[] image(int width, int height) throws IOException {
        write(Frames.request(nextId(), "55", String.valueOf(width), String.valueOf(height)));
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        for (byte[] item; (item = next(deadline)) != null; ) {
            if (Frames.isByte(item, Frames.ACK)) {
                byte[] data = new byte[height * ((width + 7) / 8)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (i % 2 == 0 ? 0xAA : i);
                }
                write(data);
                return awaitResponse("55");
            }
            if (Frames.isFrame(item) && Frames.command(item).equals("55")) {
                return item;
            }
            log("skip " + Frames.describe(item));
        }
        return null;
    }

    private int nextId() {
        int id = nextId;
        nextId = nextId >= 0x7F ? 0x30 : nextId + 1;
        return id;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        } else {
            in.close();
            out.close();
        }
    }

    private byte[] awaitResponse(String cmd) throws IOException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        for (byte[] item; (item = next(deadline)) != null; ) {
            if (Frames.isFrame(item) && !Frames.isRequest(item) && Frames.command(item).equals(cmd)) {
                return item;
            }
            if (!Frames.isByte(item, Frames.ACK)) {
                log("skip " + Frames.describe(item));
            }
        }
        return null;
    }

    /** The next item of the stream, or null at the deadline. */
    private byte[] next(long deadline) throws IOException {
        byte[] buf = new byte[4096];
        for (byte[] item = reader.next(); ; item = reader.next()) {
            if (item != null) {
                return item;
            }
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
            int n = readSome(buf);
            if (n < 0) {
                throw new IOException("closed");
            }
            reader.feed(buf, n);
        }
    }

    private int readSome(byte[] buf) throws IOException {
        try {
            if (socket != null) {
                return in.read(buf);
            }
            if (in.available() > 0) {
                return in.read(buf);
            }
            Thread.sleep(5);
            return 0;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private void write(byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    private static void log(String line) {
        System.out.println("[pos] " + line);
    }

    /** PosStub (--port PATH | --tcp HOST:PORT) CMD... with CMD like 00, 02:1, 30:2, image:64,8 */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: PosStub (--port PATH | --tcp HOST:PORT) CMD...");
            return;
        }
        PosStub pos;
        if (args[0].equals("--tcp")) {
            int colon = args[1].lastIndexOf(':');
            pos = tcp(args[1].substring(0, colon), Integer.parseInt(args[1].substring(colon + 1)));
        } else {
            pos = serial(args[1]);
        }
        for (String arg : Arrays.copyOfRange(args, 2, args.length)) {
            int colon = arg.indexOf(':');
            String cmd = colon < 0 ? arg : arg.substring(0, colon);
            String[] params = colon < 0 ? new String[0] : arg.substring(colon + 1).split(",", -1);
            byte[] resp = cmd.equals("image")
                    ? pos.image(Integer.parseInt(params[0]), Integer.parseInt(params[1]))
                    : pos.request(cmd, params);
            System.out.println(arg + " -> " + (resp == null ? "no answer"
                    : Frames.command(resp) + " error " + Frames.error(resp) + " " + Frames.fields(resp)));
        }
        pos.close();
    }
}
