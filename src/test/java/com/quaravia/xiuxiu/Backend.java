package com.quaravia.xiuxiu;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper (not a test): starts the backend stand-in (stubs/server) in its own JVM, as a
 * server inside Robolectric's sandbox cannot serve the app's TLS. Paths come from surefire's
 * system properties backend.classes, backend.home and backend.data. A call while something
 * already listens on 127.0.0.1:8080 does nothing, so each sandbox may call it.
 */
public final class Backend {
    private Backend() {
    }

    /** Starts the stand-in if none runs; settings ("version=V1.0.02") replace seed.txt's. */
    public static synchronized void start(String... settings) {
        if (listening()) return;
        try {
            launch(settings);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend did not start", e);
        }
    }

    /** Stops the stand-in this JVM started: the server is gone; a later start() starts a fresh one. */
    public static synchronized void stop() {
        ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("server.Server"))
                .forEach(p -> {
                    p.destroy();
                    p.onExit().join();
                });
    }

    private static void launch(String... settings) throws IOException, InterruptedException {
        File data = new File(System.getProperty("backend.data"));
        delete(data);   // fresh state and uploads each run
        data.mkdirs();
        File log = new File(data.getParentFile(), "server.log");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "-Djava.awt.headless=true",
                "-cp", System.getProperty("backend.classes"), "server.Server",
                System.getProperty("backend.home"), data.getPath()));
        command.addAll(Arrays.asList(settings));
        final Process process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!process.isAlive())
                throw new IllegalStateException("backend stopped: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            Thread.sleep(100);
        }
        if (!listening()) throw new IllegalStateException("backend did not start, see " + log);
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8080), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }
}
