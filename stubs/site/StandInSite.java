package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web sites that the shipped data's feeds come from: an HTTP server on this
 * machine's loopback that serves the files under stubs/site/www (the feeds and their media),
 * with byte ranges so that downloads can resume, and media at about 10 KB a second.
 */
public class StandInSite {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("rss", "application/rss+xml");
        TYPES.put("atom", "application/atom+xml");
        TYPES.put("rdf", "application/rdf+xml");
        TYPES.put("mp3", "audio/mpeg");
    }

    private final HttpServer server;
    private final File root;

    /**
     * Starts serving; port 0 takes any free port.
     */
    public StandInSite(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public HttpServer server() {
        return server;
    }

    /**
     * The site's address, which the app's site address setting points at.
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : length - start);
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                // Media arrives at the pace of a slow network, so that a download can be paused
                boolean media = type.startsWith("audio/");
                byte[] buffer = new byte[media ? 1024 : 8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    if (media) pause();
                }
            }
        }
        exchange.close();
    }
}
