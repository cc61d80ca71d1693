/*
 * Stand-in for the app's update server, which can't be reached here: a small static file server on
 * a loopback port. It answers GET with the file under its folder at the request's path, and 404 when
 * there is none. The app's URLs stay as written: point Java's proxy settings (http.proxyHost,
 * http.proxyPort) at it, and the absolute request URIs are matched by their path.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer implements AutoCloseable {
    private final Path root;
    private final HttpServer server;
    /** Paths of the requests received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public UpdateServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Path file = root.resolve(path.substring(1)).normalize();
        if ("GET".equals(exchange.getRequestMethod()) && Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
