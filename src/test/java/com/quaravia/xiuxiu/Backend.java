package com.quaravia.xiuxiu;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper (not a test): starts the backend stand-in (stubs/server) in its own JVM, as a
 * server inside Robolectric's sandbox cannot serve the app's TLS. Paths come from surefire's
 * system properties backend.classes, backend.home and backend.data. A call while something
 * already listens on 127.0.0.1:8080 does nothing, so each sandbox may call it.
 */
public final class Backend {
    private Backend() {
    }

    public static synchronized void start() {
        if (listening()) return;
        try {
            launch();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend did not start", e);
        }
    }

    private static void launch() throws IOException, InterruptedException {
        File data = new File(System.getProperty("backend.data"));
        delete(data);   // fresh state and uploads each run
        data.mkdirs();
        File log = new File(data.getParentFile(), "server.log");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "-Djava.awt.headless=true",
                "-cp", System.getProperty("backend.classes"), "server.Server",
                System.getProperty("backend.home"), data.getPath())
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
