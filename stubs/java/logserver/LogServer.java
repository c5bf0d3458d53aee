package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the debug log server, which can't be had here. It keeps the lines that each install
 * POSTs to /&lt;id&gt; and gives them back on GET /&lt;id&gt;. It listens on this machine only.
 * Start: java stubs/java/logserver/LogServer.java [port]
 */
public class LogServer {
    private final HttpServer server;
    private final Map<String, StringBuilder> logs = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Log server listening at " + server.url());
    }

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The lines received so far for one install id. */
    public String log(String id) {
        StringBuilder log = logs.get(id);
        if (log == null) return "";
        synchronized (log) {
            return log.toString();
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring(1);
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder log = logs.computeIfAbsent(id, key -> new StringBuilder());
            synchronized (log) {
                log.append(lines);
            }
            System.out.println("Log server: " + lines.split("\n").length + " lines from " + id);
        } else {
            body = log(id).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
