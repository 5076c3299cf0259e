package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on 127.0.0.1 that serves the example's media folder, so that every stream,
 * ad tag and config the example plays comes from this machine. Each request is printed with its
 * query and its X- headers and User-Agent, so that a run shows what reached the server. JSON
 * documents may name the server as ${origin}; "/later/N/path" answers 404 for N seconds.
 */
public class LocalMediaServer {

    private final File root;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Long> laterSince = new java.util.concurrent.ConcurrentHashMap<>();

    public LocalMediaServer(File root) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", this::handle);
    }

    public LocalMediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, such as http://127.0.0.1:PORT, with no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request seen so far, as "METHOD /path?query headers". */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        StringBuilder line = new StringBuilder(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey();
            if (name.regionMatches(true, 0, "X-", 0, 2) || name.equalsIgnoreCase("User-Agent")) {
                line.append(' ').append(name).append('=').append(String.join(",", header.getValue()));
            }
        }
        requests.add(line.toString());
        System.out.println("[server] " + line);
        // "/later/N/rest" serves "/rest" only from N seconds after its first request (404 before),
        // as a stream that comes back after an outage.
        java.util.regex.Matcher later = java.util.regex.Pattern.compile("^/later/(\\d+)(/.*)$").matcher(path);
        if (later.matches()) {
            long since = laterSince.computeIfAbsent("/later/" + later.group(1), k -> System.currentTimeMillis());
            path = System.currentTimeMillis() - since >= Long.parseLong(later.group(1)) * 1000 ? later.group(2) : "/missing";
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".json")) {
            // JSON documents name this server as ${origin}, since its port is chosen at start.
            body = new String(body, "UTF-8").replace("${origin}", baseUrl()).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".vtt")) return "text/vtt";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }
}
