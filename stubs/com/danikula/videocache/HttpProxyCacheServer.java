/*
 * Stand-in for the video cache proxy library (com.danikula.videocache). The app creates it with
 * new HttpProxyCacheServer(context) and calls getProxyUrl(url) only.
 *
 * A local HTTP server on 127.0.0.1 (a free port). getProxyUrl turns a video address into an
 * address on that server. On a request the server fetches the video once, through
 * HttpsURLConnection with the defaults the app installs (common.SSLConnection: its client key,
 * trust store and host name check), keeps the copy in <cache dir>/video-cache and serves that copy
 * to the media player, honouring Range requests. A video already cached is served from the copy
 * without fetching it again.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Each player connection gets its own daemon thread. That thread reads the request line and any
 * Range header, and makes sure the whole video is in its cache file through fetch, which runs one
 * download at a time. It then answers 200, 206, 416, 400 or 502 and closes the socket. The library
 * streams bytes to the player while it is still downloading them. This stub instead makes the
 * first request for a video wait until the complete download is stored. It also keeps no size
 * limit on video-cache, where the library by default trims the cache to 512 MB, least recently
 * used first.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final String HOST = "127.0.0.1";

    private final File cacheDir;
    private final ServerSocket serverSocket;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        try {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName(HOST));
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the video proxy on " + HOST, e);
        }
        Thread acceptThread = new Thread("video-proxy") {
            public void run() {
                acceptLoop();
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    // The address the media player opens instead of url.
    public String getProxyUrl(String url) {
        // This always gives the proxy address, even for a video already cached. The library's
        // one-argument getProxyUrl hands back a file URI for a cached video, and the original url
        // when its server does not answer.
        return "http://" + HOST + ":" + serverSocket.getLocalPort() + "/" + Uri.encode(url);
    }

    private void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                Log.e(TAG, "proxy stopped", e);
                return;
            }
            Thread worker = new Thread("video-proxy-client") {
                public void run() {
                    serve(socket);
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            String range = null;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                writeHead(out, "400 Bad Request", "Content-Length: 0\r\n");
                return;
            }
            String url = Uri.decode(parts[1].substring(1));
            File file = cacheFile(url);
            if (!file.exists() && !fetch(url, file)) {
                writeHead(out, "502 Bad Gateway", "Content-Length: 0\r\n");
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=")) {
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-');
                if (dash >= 0) {
                    String from = spec.substring(0, dash).trim();
                    String to = spec.substring(dash + 1).trim();
                    try {
                        if (from.length() == 0) {
                            // "-n": the last n bytes
                            start = Math.max(0, length - Long.parseLong(to));
                        } else {
                            start = Long.parseLong(from);
                            if (to.length() > 0) {
                                end = Math.min(end, Long.parseLong(to));
                            }
                        }
                        partial = true;
                    } catch (NumberFormatException e) {
                        start = 0;
                        end = length - 1;
                    }
                }
            }
            if (partial && (start >= length || start > end)) {
                writeHead(out, "416 Range Not Satisfiable",
                        "Content-Range: bytes */" + length + "\r\nContent-Length: 0\r\n");
                return;
            }
            long count = end - start + 1;
            // The type is fixed to video/mp4 here, whatever the source sent. The library passes on
            // the type the source reports.
            String headers = "Content-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: " + count + "\r\n";
            if (partial) {
                headers += "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
            }
            writeHead(out, partial ? "206 Partial Content" : "200 OK", headers);
            if (!"HEAD".equals(parts[0])) {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    raf.seek(start);
                    byte[] buffer = new byte[8192];
                    while (count > 0) {
                        int len = raf.read(buffer, 0, (int) Math.min(buffer.length, count));
                        if (len == -1) {
                            break;
                        }
                        out.write(buffer, 0, len);
                        count -= len;
                    }
                } finally {
                    raf.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            // The player closes its connection when it seeks or stops.
            Log.d(TAG, "client connection ended: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // One fetch at a time, so two requests for the same video fetch it once.
    private synchronized boolean fetch(String url, File file) {
        if (file.exists()) {
            return true;
        }
        File tmp = new File(file.getPath() + ".download");
        HttpURLConnection conn = null;
        try {
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                throw new IOException("cannot create " + cacheDir);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "fetch " + url + " answered " + responseCode);
                return false;
            }
            InputStream in = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                fos.close();
                in.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot move " + tmp + " to " + file);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "fetch " + url + " failed", e);
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format(Locale.US, "%02x", b));
            }
            return new File(cacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeHead(OutputStream out, String status, String headers) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    // One header line without its line end; null at the end of the stream.
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }
}
