/*
 * Stand-in for the app's data server, which can't be had here. It serves, on this machine at the
 * port of R.string.data_url, /data.json from stubs/data.json and /img/NAME from the app's
 * drawables. Run from the project root: java stubs/DataServer.java
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DataServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.equals("/data.json") ? Paths.get("stubs/data.json")
                    : Paths.get("src/main/res/drawable", path.replaceFirst("^/img/", ""));
            if (!path.matches("/data\\.json|/img/\\w+\\.png") || !Files.exists(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("serving http://127.0.0.1:8765/data.json");
    }
}
