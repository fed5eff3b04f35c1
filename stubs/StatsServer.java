/*
 * Stand-in for the statistics server that matrix.sdk.count.Constant names (stats-server.example);
 * not the real server. It listens on 127.0.0.1:80.
 *   POST /getApi {"api":"getReportFreq",...}  200, a JSON object of the report settings given as
 *                name=value (per-type limits by type name, "time" in seconds) plus "timestamp",
 *                this server's clock in ms.
 *   POST /bi     URL-decodes the body, keeps and prints the JSON text; 200, or 400 when the text
 *                is not a JSON object.
 *   anything else 404.
 * Run it: java stubs/StatsServer.java time=5 pagepath=3
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {

    /** Report settings by name, read at each getReportFreq request. */
    public final Map<String, Integer> settings = new ConcurrentHashMap<>();
    /** Bodies of the getReportFreq requests, in order. */
    public final List<String> reportFreqRequests = new CopyOnWriteArrayList<>();
    /** JSON texts received at /bi, in order. */
    public final List<String> batches = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StatsServer(String... settings) throws IOException {
        configure(settings);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Replaces the report settings with these name=value pairs. */
    public void configure(String... settings) {
        this.settings.clear();
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            this.settings.put(pair[0], Integer.parseInt(pair[1]));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "");
        } else if ("/getApi".equals(path) && body.contains("\"getReportFreq\"")) {
            reportFreqRequests.add(body);
            StringBuilder reply = new StringBuilder("{");
            settings.forEach((name, value) -> reply.append('"').append(name).append("\":").append(value).append(','));
            reply(exchange, 200, reply.append("\"timestamp\":").append(System.currentTimeMillis()).append('}').toString());
        } else if ("/getApi".equals(path)) {
            reply(exchange, 400, "");
        } else if ("/bi".equals(path)) {
            String json = URLDecoder.decode(body, StandardCharsets.UTF_8).trim();
            if (!json.startsWith("{") || !json.endsWith("}")) {
                reply(exchange, 400, "");
                return;
            }
            batches.add(json);
            System.out.println("stats server received: " + json);
            reply(exchange, 200, "");
        } else {
            reply(exchange, 404, "");
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new StatsServer(args);
        System.out.println("stats server listening on 127.0.0.1:80, report settings " + String.join(" ", args));
    }
}
