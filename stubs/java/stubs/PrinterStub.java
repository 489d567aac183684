// Stand-in for the fiscal printer: answers requests on its side of a pty pair and runs TCP exchanges through the proxy.
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The printer's reader thread answers each request; ACK/NAK/DC3, 84 requests and TCP frames go to
 * the queue of a running exchange instead. One exchange runs at a time.
 */
public class PrinterStub {
    private static final byte[] NOTICE = {(byte) 0xDD, (byte) 0x80, (byte) 0xCA, (byte) 0xA1};
    private static final int SEGMENT = 256;

    private final String portPath;
    private final String serialNumber;
    private final Map<Integer, String> settings = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> exchangeQueue = new LinkedBlockingQueue<>();
    private final Object exchangeLock = new Object();
    private final Frames.Reader reader = new Frames.Reader();
    private FileInputStream in;
    private FileOutputStream out;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean exchangeActive;
    private volatile boolean badCrc;
    private volatile int ofdPort;
    private volatile int oismPort;
    private volatile int deviceStatus;
    private volatile boolean shiftOpen;
    private volatile boolean docOpen;
    private volatile int shiftNumber;
    private volatile int docNumber;
    private volatile int notices;
    private volatile int crcErrors;
    private volatile byte[] lastOfdAnswer;
    private volatile byte[] lastCheckMarkAnswer;
    private volatile byte[] lastFnKeyAnswer;
    private byte[] imageRequest;
    private long imageSince;

    public PrinterStub(String portPath, String serialNumber) {
        this.portPath = portPath;
        this.serialNumber = serialNumber;
    }

    public void start() throws IOException {
        in = new FileInputStream(portPath);
        out = new FileOutputStream(portPath);
        running = true;
        thread = new Thread(this::readLoop, "printer-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        running = false;
        try {
            if (thread != null) {
                thread.join(2000);
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException | InterruptedException e) {
            log("close: " + e);
        }
    }

    public String getSetting(int index) {
        return settings.getOrDefault(index, "");
    }

    public void setSetting(int index, String value) {
        settings.put(index, value);
    }

    public Map<Integer, String> settings() {
        return new TreeMap<>(settings);
    }

    public void setOfdPort(int port) {
        ofdPort = port;
    }

    public void setOismPort(int port) {
        oismPort = port;
    }

    public void setDeviceStatus(int status) {
        deviceStatus = status;
    }

    public int commandCount(String cmd) {
        AtomicInteger c = counters.get(cmd);
        return c == null ? 0 : c.get();
    }

    public boolean isShiftOpen() {
        return shiftOpen;
    }

    public boolean isDocOpen() {
        return docOpen;
    }

    public int shiftNumber() {
        return shiftNumber;
    }

    public int docNumber() {
        return docNumber;
    }

    /** Server answers that carried the notice signature. */
    public int noticeCount() {
        return notices;
    }

    /** Answer frames whose header CRC did not match. */
    public int crcErrorCount() {
        return crcErrors;
    }

    public byte[] lastOfdAnswer() {
        return lastOfdAnswer;
    }

    public byte[] lastCheckMarkAnswer() {
        return lastCheckMarkAnswer;
    }

    public byte[] lastFnKeyAnswer() {
        return lastFnKeyAnswer;
    }

    /** TCP frames sent from now on carry a wrong CRC byte. */
    public void setBadCrc(boolean badCrc) {
        this.badCrc = badCrc;
    }

    /** Raises ENQ alone; true when the proxy answers ACK (it is then in TCP read mode). */
    public boolean raiseEnq() {
        synchronized (exchangeLock) {
            exchangeQueue.clear();
            exchangeActive = true;
            try {
                return enq();
            } catch (IOException | InterruptedException e) {
                return false;
            } finally {
                exchangeActive = false;
            }
        }
    }

    /** Runs an OFD exchange with body; returns the answer payload, or null on failure/refusal. */
    public byte[] exchangeOfd(byte[] body) {
        String ip = getSetting(75).isBlank() ? "0.0.0.0" : getSetting(75);
        byte[] answer = exchange(Frames.message(null, body), ip, ofdPort, true);
        count(answer == null ? "ofd-fail" : "ofd-ok");
        lastOfdAnswer = answer;
        return answer;
    }

    private void readLoop() {
        byte[] buf = new byte[4096];
        while (running) {
            try {
                int n = in.available() > 0 ? in.read(buf) : 0;
                if (n > 0) {
                    reader.feed(buf, n);
                    for (byte[] item = reader.next(); item != null; item = reader.next()) {
                        dispatch(item);
                    }
                } else {
                    if (imageRequest != null && System.currentTimeMillis() - imageSince > 10000) {
                        log("image timeout, got " + reader.cancelRaw().length + " bytes");
                        answer(imageRequest, "01", List.of());
                        imageRequest = null;
                    }
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                if (running) {
                    log("read: " + e);
                }
                return;
            }
        }
    }

    private void dispatch(byte[] item) throws IOException {
        if (imageRequest != null) {
            log("<- image " + item.length + " bytes");
            answer(imageRequest, "00", List.of(String.valueOf(item.length)));
            imageRequest = null;
            return;
        }
        boolean request = Frames.isRequest(item);
        if (exchangeActive && (!Frames.isFrame(item) || request && Frames.command(item).equals("84"))) {
            log("<- " + Frames.describe(item) + " (to exchange)");
            exchangeQueue.add(item);
        } else if (request) {
            log("<- " + Frames.describe(item) + (Frames.crcOk(item) ? "" : " (bad crc)"));
            handle(item);
        } else {
            log("<- " + Frames.describe(item) + " (ignored)");
        }
    }

    private void handle(byte[] req) throws IOException {
        String cmd = Frames.command(req);
        List<String> p = Frames.params(req);
        String p0 = p.isEmpty() ? "" : p.get(0);
        count(cmd);
        switch (cmd) {
            case "00" -> answer(req, "00", List.of("0", String.valueOf(shiftOpen ? 4 : 0), "0"));
            case "02" -> answer(req, "00", List.of(p0, p0.equals("1") ? serialNumber : "0"));
            case "04" -> answer(req, "00", List.of(String.valueOf(deviceStatus)));
            case "81" -> answer(req, "00", List.of("0"));
            case "11" -> answer(req, "00", List.of(getSetting(parseInt(p0))));
            case "12" -> {
                setSetting(parseInt(p0), p.size() > 2 ? p.get(2) : "");
                answer(req, "00", List.of());
            }
            case "21" -> {
                shiftOpen = false;
                docOpen = false;
                answer(req, "00", List.of(String.valueOf(shiftNumber)));
            }
            case "23" -> background(req, true);
            case "30" -> {
                docOpen = true;
                answer(req, "00", List.of());
            }
            case "31" -> {
                docOpen = false;
                docNumber++;
                answer(req, "00", List.of(String.valueOf(docNumber)));
            }
            case "32", "33" -> {
                docOpen = false;
                answer(req, "00", List.of());
            }
            case "42" -> answer(req, "00", List.of());
            case "55", "18" -> {
                int w = parseInt(p0);
                int h = p.size() > 1 ? parseInt(p.get(1)) : 0;
                int size = h * ((w + 7) / 8);
                write(new byte[]{Frames.ACK});
                if (size <= 0) {
                    answer(req, "00", List.of("0"));
                } else {
                    imageRequest = req;
                    imageSince = System.currentTimeMillis();
                    reader.raw(size);
                }
            }
            case "79" -> {
                count("79:" + p0);
                switch (p0) {
                    case "1" -> background(req, false);
                    case "6" -> answer(req, "00", List.of("6", String.valueOf(notices),
                            String.valueOf(commandCount("79:6"))));
                    default -> answer(req, "00", List.of(p0));
                }
            }
            default -> answer(req, "00", List.of());
        }
    }

    /** A request that needs an exchange is answered from its own thread, the reader keeps serving. */
    private void background(byte[] req, boolean fnKey) {
        Thread t = new Thread(() -> {
            try {
                if (fnKey) {
                    fnKey(req);
                } else {
                    checkMark(req);
                }
            } catch (IOException e) {
                log("exchange: " + e);
            }
        }, "printer-stub-exchange");
        t.setDaemon(true);
        t.start();
    }

    private void checkMark(byte[] req) throws IOException {
        List<String> p = Frames.params(req);
        byte[] body = String.join("\u001c", p.subList(1, p.size())).getBytes(Frames.CP866);
        byte[] answer = exchange(Frames.message(null, body), getSetting(201), oismPort, false);
        lastCheckMarkAnswer = answer;
        if (answer == null) {
            answer(req, "01", List.of());
        } else {
            answer(req, "00", List.of("1", String.valueOf(bodyLength(answer))));
        }
    }

    private void fnKey(byte[] req) throws IOException {
        byte[] body = ("keys " + serialNumber + " " + (shiftNumber + 1)).getBytes(Frames.CP866);
        byte[] answer = exchange(Frames.message(null, body), getSetting(91), parseInt(getSetting(92)), false);
        lastFnKeyAnswer = answer;
        if (answer == null) {
            answer(req, "01", List.of());
        } else {
            shiftNumber++;
            shiftOpen = true;
            answer(req, "00", List.of(String.valueOf(shiftNumber)));
        }
    }

    /** ENQ/ACK, the message in segments, then (after an 84 if via84) the answer frame; null on failure. */
    private byte[] exchange(byte[] message, String dstIp, int dstPort, boolean via84) {
        synchronized (exchangeLock) {
            exchangeQueue.clear();
            exchangeActive = true;
            try {
                if (!enq()) {
                    log("exchange: no ACK for ENQ");
                    return null;
                }
                int m = Math.max(1, (message.length + SEGMENT - 1) / SEGMENT);
                for (int i = 0; i < m; i++) {
                    byte[] part = Arrays.copyOfRange(message, i * SEGMENT, Math.min(message.length, (i + 1) * SEGMENT));
                    byte[] frame = Frames.tcpFrame(part, i + 1, m, "127.0.0.1", 50000, dstIp, dstPort, true);
                    frame[10] ^= badCrc ? 0x5A : 0;
                    write(frame);
                    byte[] item = exchangeQueue.poll(10, TimeUnit.SECONDS);
                    if (item == null || !Frames.isByte(item, Frames.ACK)) {
                        log("exchange: segment " + (i + 1) + "/" + m + " got " + Frames.describe(item));
                        count("refused: " + Frames.describe(item));
                        answer84(item);
                        return null;
                    }
                }
                long deadline = System.currentTimeMillis() + 15000;
                if (via84) {
                    byte[] req = waitFor(deadline, false);
                    if (req == null) {
                        log("exchange: no 84");
                        return null;
                    }
                    answer84(req);
                    if (Frames.params(req).stream().findFirst().orElse("0").equals("0")) {
                        log("exchange: failed (84 with 0)");
                        return null;
                    }
                    deadline = System.currentTimeMillis() + 10000;
                }
                byte[] frame = waitFor(deadline, true);
                if (frame == null) {
                    log("exchange: no answer frame");
                    return null;
                }
                if (Frames.tcpCrc(frame, Frames.TCP_HEADER) != frame[10]) {
                    crcErrors++;
                    log("exchange: answer header crc mismatch");
                }
                byte[] payload = Arrays.copyOfRange(frame, Frames.TCP_HEADER, frame.length);
                if (payload.length >= 4 && Arrays.equals(Arrays.copyOf(payload, 4), NOTICE)) {
                    notices++;
                }
                log("exchange: answer " + payload.length + " bytes");
                return payload;
            } catch (IOException | InterruptedException e) {
                log("exchange: " + e);
                return null;
            } finally {
                exchangeActive = false;
            }
        }
    }

    private boolean enq() throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            long t = System.currentTimeMillis();
            write(new byte[]{Frames.ENQ});
            byte[] item = exchangeQueue.poll(500, TimeUnit.MILLISECONDS);
            if (item != null && Frames.isByte(item, Frames.ACK)) {
                return true;
            }
            answer84(item);
            Thread.sleep(Math.max(0, t + 500 - System.currentTimeMillis()));
        }
        return false;
    }

    /** Next TCP frame (tcp) or 84 request (!tcp) before deadline; other items are skipped. */
    private byte[] waitFor(long deadline, boolean tcp) throws IOException, InterruptedException {
        for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
            byte[] item = exchangeQueue.poll(left, TimeUnit.MILLISECONDS);
            if (item != null && (tcp ? Frames.isTcp(item) : Frames.isRequest(item))) {
                return item;
            }
            answer84(item);
        }
        return null;
    }

    /** An 84 request is always answered with 00. */
    private void answer84(byte[] item) throws IOException {
        if (item != null && Frames.isRequest(item)) {
            count("84");
            answer(item, "00", List.of());
        }
    }

    private int bodyLength(byte[] payload) {
        return payload.length >= Frames.MSG_HEADER ? Frames.messageLength(payload) : payload.length;
    }

    private void answer(byte[] req, String error, List<String> fields) throws IOException {
        byte[] resp = Frames.response(Frames.id(req), Frames.command(req), error, fields);
        log("-> " + Frames.describe(resp));
        write(resp);
    }

    private synchronized void write(byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    private void count(String key) {
        counters.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void log(String line) {
        System.out.println("[printer] " + line);
    }

    /** PrinterStub PORT [--serial N] [--ofd HOST:PORT] [--oism HOST:PORT] [--okp HOST:PORT] */
    public static void main(String[] args) throws IOException {
        String serial = "00000000000001";
        List<String[]> opts = new ArrayList<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--serial")) {
                serial = args[i + 1];
            } else {
                opts.add(new String[]{args[i], args[i + 1]});
            }
        }
        PrinterStub printer = new PrinterStub(args[0], serial);
        for (String[] o : opts) {
            String host = o[1].substring(0, o[1].lastIndexOf(':'));
            int port = parseInt(o[1].substring(o[1].lastIndexOf(':') + 1));
            switch (o[0]) {
                case "--ofd" -> {
                    printer.setSetting(77, host);
                    printer.setOfdPort(port);
                }
                case "--oism" -> {
                    printer.setSetting(203, host);
                    printer.setOismPort(port);
                }
                case "--okp" -> printer.setSetting(93, o[1]);
                default -> throw new IllegalArgumentException("unknown option " + o[0]);
            }
        }
        printer.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.startsWith("ofd ")) {
                byte[] answer = printer.exchangeOfd(line.substring(4).getBytes(Frames.CP866));
                System.out.println(answer == null ? "ofd: failed" : "ofd: " + answer.length + " bytes, body \""
                        + new String(answer, Math.min(answer.length, Frames.MSG_HEADER),
                        Math.max(0, answer.length - Frames.MSG_HEADER), Frames.CP866) + "\"");
            } else if (line.trim().equals("settings")) {
                System.out.println(printer.settings());
            } else if (!line.isBlank()) {
                System.out.println("commands: ofd TEXT | settings | quit");
            }
        }
        printer.close();
    }
}
