// Stand-in for the theme config server: on config_url's port it answers GET /ID with theme ID's
// launcher, {"package": ..., "class": ...}, else 404. java stubs/ConfigServer.java ID=package/Activity ...
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ConfigServer {
    public static HttpServer start(String... entries) throws IOException {
        Map<String, String> answers = new HashMap<>();
        for (String entry : entries) {
            String[] idAndLauncher = entry.split("=", 2);
            String[] launcher = idAndLauncher[1].split("/", 2);
            answers.put("/" + idAndLauncher[0], "{\"package\": \"" + launcher[0] + "\", \"class\": \"" + launcher[1] + "\"}");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8480), 0);
        server.createContext("/", exchange -> {
            String answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args);
    }
}
