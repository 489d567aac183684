package org.quaterix;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import stubs.PrinterStub;

/**
 * Starts the program as Main does, in a home dir of its own, against socat pty pairs: the program
 * opens home/NAME, a stand-in from stubs/ the other end, home/NAME-dev.
 */
class ProxyRig implements AutoCloseable {

    static final String SERIAL_NUMBER = "0491000001";

    final Path home;
    private final Map<String, Process> pairs = new HashMap<>();
    PrinterStub printer;

    ProxyRig(Path home) {
        this.home = home;
    }

    String pair(String name) throws Exception {
        return pair(name, home.resolve(name).toString());
    }

    /**
     * A pair whose program end is the given path, the stand-in's end home/NAME-dev.
     */
    String pair(String name, String port) throws Exception {
        pairs.put(name, new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "pty,raw,echo=0,link=" + stubEnd(name)).inheritIO().start());
        for (int i = 0; i < 100 && !(Files.exists(Path.of(port)) && Files.exists(Path.of(stubEnd(name)))); i++) {
            Thread.sleep(50);
        }
        return port;
    }

    /**
     * Unplugs: the pair's links go away with socat.
     */
    void unplug(String name) throws InterruptedException {
        Process process = pairs.remove(name);
        process.destroy();
        process.waitFor();
    }

    String stubEnd(String name) {
        return home.resolve(name) + "-dev";
    }

    /**
     * Printer 1 alone on the pairs "printer" and "pos", with these settings besides the ports,
     * and its stand-in, not started yet.
     */
    ProxyRig onePrinter(String... settings) throws Exception {
        List<String> lines = new ArrayList<>(List.of("physical_port=" + pair("printer"), "physical_port2=",
                "virtual_port=" + pair("pos")));
        lines.addAll(List.of(settings));
        config(lines.toArray(new String[0]));
        printer = new PrinterStub(stubEnd("printer"), SERIAL_NUMBER);
        return this;
    }

    /**
     * Starts the printer stand-in, then the program.
     */
    void start() throws Exception {
        printer.start();
        startMain();
    }

    void config(String... lines) throws IOException {
        Files.write(home.resolve("QuateRix.ini"), String.join("\n", lines).getBytes());
    }

    void startMain() throws InterruptedException {
        Thread main = new Thread(() -> new Main(home.toString()));
        main.setDaemon(true);
        main.start();
        main.join(20_000);
    }

    /**
     * A jar holding the stand-in's class, with it as Main-Class.
     */
    static void jar(Path jar, Class<?> startClass) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, startClass.getName());
        String entry = startClass.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             InputStream in = startClass.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
    }

    static ProxyModel model(int instanceNumber) {
        return CommonResources.getInstance().getProxyModel(instanceNumber);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        if (printer != null) {
            printer.close();
        }
        pairs.values().forEach(Process::destroy);
    }
}
