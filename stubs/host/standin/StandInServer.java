/*
 * Stand-in, on 127.0.0.1, for the two servers the app talks to:
 * - the lessons host (https://lessons.example): the files under its root folder, the lessons'
 *   audio under /Data/CrazyEnglish/;
 * - the maker's server (https://apps.example): GET /versions lists the app versions that may
 *   run, GET /message gives the maker's message (empty for none), POST /translate (form fields
 *   "to" and "text") translates. No translation service can be had here, so each line, and each
 *   part of it around the " ===== " marker, comes back marked with the language: "[fr] Hello".
 * The app is pointed at it through its "LessonsHost" and "AppsHost" preferences.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer implements AutoCloseable {
    public static final File LESSONS = new File("stubs/lessons-host");
    private final HttpServer server;

    public StandInServer(File root, String versions, String message) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.createContext("/versions", exchange -> reply(exchange, 200, versions.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/message", exchange -> reply(exchange, 200, message.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/translate", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            StringBuilder out = new StringBuilder();
            for (String line : form.getOrDefault("text", "").split("\n", -1)) {
                out.append(line.isEmpty() ? "" : "[" + form.get("to") + "] " + line.replace(" ===== ", " ===== [" + form.get("to") + "] ")).append('\n');
            }
            reply(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
