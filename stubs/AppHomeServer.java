// Stand-in for the homepage's server, which can't be had here: it serves app.json for the app's
// start-up check (CheckMotdAndVersion). Started as: java stubs/AppHomeServer.java <port> <json file>
// It listens on 127.0.0.1; /app.json, whatever its query, gets the file as it is now; all else 404.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AppHomeServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/app.json")) {
                byte[] body = Files.readAllBytes(Paths.get(args[1]));
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
