/*
 * Runs two listeners on the loopback address that share one handler: the HTTPS one, keyed from a
 * PKCS12 store, answers POSTed API calls through Api as well as file GETs with byte ranges, while
 * the plain HTTP one answers only GET and HEAD for the file trees. State is seeded from seed.txt
 * while the server is constructed, so the command-line settings, applied afterwards, override
 * seeded ones, and both take effect before either listener starts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's backend server (not the original one): HTTPS on 8080 for the API paths
 * (POST) and the static trees /upload and /download (GET with Range), HTTP on 8089 for the same
 * static trees (agreement texts, download picture). State lives in memory (Api), seeded from
 * seed.txt; uploads go to files under the data folder.
 * Start: java -Djava.awt.headless=true -cp <classes> server.Server <stubs/server folder> <data folder>
 * [setting=value ...] (settings that replace seed.txt's, e.g. version=V1.0.02 for another release)
 */
public class Server {
    static final String STORE_PASSWORD = "serverpass";

    private final File dataDir;
    private final Api api;

    Server(File home, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.api = new Api(dataDir);
        seed(new File(home, "seed.txt"));
    }

    public static void main(String[] args) throws Exception {
        File home = new File(args.length > 0 ? args[0] : "stubs/server");
        File data = new File(args.length > 1 ? args[1] : "target/server-data");
        Server server = new Server(home, data);
        for (int i = 2; i < args.length; i++)
            server.api.settings.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));

        char[] pass = STORE_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(home, "server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);   // trusts the app's client certificate held in the same store
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ctx.getDefaultSSLParameters();
                p.setWantClientAuth(true);   // asked for, not required: media players present none
                params.setSSLParameters(p);
            }
        });
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 50);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http.start();
        System.out.println("server: https 8080, http 8089, data " + data.getAbsolutePath());
    }

    // ---------------------------------------------------------------- seed

    /**
     * seed.txt: "[section]" lines open a section; "#" lines are comments. Sections: [settings]
     * key=value (split at the first "="), [classify] "id name", [subclass] "classifyId id name",
     * [report] "id title", [hot] "type text", [picture] "path #RRGGBB" (a solid PNG made at start),
     * and [file path] whose lines are written as that text file. Paths are under the data folder.
     */
    private void seed(File file) throws IOException {
        String section = "";
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                if (section.startsWith("file ")) texts.put(section.substring(5).trim(), new StringBuilder());
                continue;
            }
            if (section.startsWith("file ")) {
                texts.get(section.substring(5).trim()).append(line).append('\n');
                continue;
            }
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] w = l.split("\\s+", 3);
            switch (section) {
                case "settings":
                    int eq = l.indexOf('=');
                    api.settings.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                    break;
                case "classify":
                    api.classifyNames.put(Integer.parseInt(w[0]), w[1]);
                    break;
                case "subclass":
                    api.addSub(Integer.parseInt(w[0]), Integer.parseInt(w[1]), w[2]);
                    break;
                case "report":
                    api.reportTypes.put(Integer.parseInt(w[0]), l.substring(w[0].length()).trim());
                    break;
                case "hot":
                    api.addHot(Integer.parseInt(w[0]), l.substring(w[0].length()).trim());
                    break;
                case "picture":
                    File f = new File(dataDir, w[0]);
                    f.getParentFile().mkdirs();
                    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setColor(Color.decode(w[1]));
                    g.fillRect(0, 0, 64, 64);
                    g.dispose();
                    ImageIO.write(img, "png", f);
                    break;
                default:
                    throw new IOException("seed: line outside a known section: " + line);
            }
        }
        for (Map.Entry<String, StringBuilder> e : texts.entrySet()) {
            File f = new File(dataDir, e.getKey());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String method = ex.getRequestMethod();
            boolean isStatic = path.startsWith("/upload/") || path.startsWith("/download/");
            if (isStatic && (method.equals("GET") || method.equals("HEAD"))) {
                serveFile(ex, path, method.equals("HEAD"));
            } else if (!isStatic && method.equals("POST") && ex.getLocalAddress().getPort() == 8080) {
                api(ex, path);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String dAuth = query(ex.getRequestURI().getRawQuery(), "dAuth");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Object reply;
        try {
            if (path.equals("/file/uploadPic") && type != null && type.startsWith("multipart/form-data")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).trim();
                Map<String, String> fields = new LinkedHashMap<>();
                byte[] file = multipart(body, boundary, fields);
                reply = api.upload(fields, file, dAuth);
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                Map<String, Object> json = text.isEmpty() ? new LinkedHashMap<>() : Json.object(Json.parse(text));
                Map<String, Object> params = Json.object(json.get("params"));
                if (path.equals("/file/downloadPic")) {   // answers with the picture's bytes
                    File f = api.headPicFile(params);
                    System.out.println("POST " + path + " -> " + f);
                    send(ex, 200, "image/png", f != null ? Files.readAllBytes(f.toPath()) : new byte[0]);
                    return;
                }
                reply = api.call(path, params, Json.list(json.get("data")), dAuth);
            }
        } catch (RuntimeException e) {   // a malformed request still gets HTTP 200 and a status
            e.printStackTrace();
            reply = Api.r(500, "请求数据错误", "");
        }
        String out = Json.write(reply);
        System.out.println("POST " + path + " -> " + out.substring(0, Math.min(out.length(), 160)));
        send(ex, 200, "application/json;charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
    }

    /** The value of name in a raw query string, "" when absent. */
    static String query(String q, String name) {
        if (q == null) return "";
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return kv.substring(i + 1);
        }
        return "";
    }

    /** Splits a multipart body into its text fields; returns the bytes of the file part. */
    static byte[] multipart(byte[] body, String boundary, Map<String, String> fields) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;   // after "--#\r\n"
            if (headStart > body.length || body[pos + delim.length] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headStart);
            if (headEnd < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int contentStart = headEnd + 4;
            if (head.contains("filename=")) {
                int end = lastIndexOf(body, next);
                return java.util.Arrays.copyOfRange(body, contentStart, Math.max(end, contentStart));
            }
            int end = indexOf(body, next, contentStart);
            if (end < 0) break;
            int n = head.indexOf("name=\"");
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            fields.put(name, new String(body, contentStart, end - contentStart, StandardCharsets.UTF_8));
            pos = end + 2;
        }
        return null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static int lastIndexOf(byte[] a, byte[] b) {
        outer:
        for (int i = a.length - b.length; i >= 0; i--) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- static files

    private void serveFile(HttpExchange ex, String path, boolean head) throws IOException {
        File f = new File(dataDir, path.substring(1));
        if (path.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, len - Long.parseLong(r[1].trim()));
            } else {
                from = Long.parseLong(r[0].trim());
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1].trim()));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            partial = true;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(f));
        if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        long count = to - from + 1;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[65536];
            while (count > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    /** By extension, else by the first bytes (uploaded names carry no extension). */
    static String contentType(File f) throws IOException {
        String n = f.getName().toLowerCase();
        if (n.endsWith(".txt")) return "text/plain;charset=utf-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        byte[] h = new byte[12];
        try (InputStream in = new FileInputStream(f)) {
            in.read(h);
        }
        if (h[0] == (byte) 0x89 && h[1] == 'P') return "image/png";
        if (h[0] == (byte) 0xFF && h[1] == (byte) 0xD8) return "image/jpeg";
        if (h[0] == 'G' && h[1] == 'I' && h[2] == 'F') return "image/gif";
        if (h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') return "video/mp4";
        if ((h[0] == 'I' && h[1] == 'D' && h[2] == '3') || (h[0] == (byte) 0xFF && (h[1] & 0xE0) == 0xE0)) return "audio/mpeg";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
