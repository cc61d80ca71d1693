/*
 * Stand-in for the app's update server, which can't be reached here: a small static file server on
 * loopback ports. It answers GET with the file under its folder at the request's path, and 404 when
 * there is none. The app's URLs stay as written: point Java's proxy settings at it (http.proxyHost
 * and http.proxyPort at port(); https.proxyHost and https.proxyPort at tunnelPort(), which answers
 * CONNECT with a tunnel to its TLS side), and the requests are matched by their path. The TLS side
 * holds a key made for comms.updates.example at the first start; clients trust it through
 * clientSockets().
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer implements AutoCloseable {
    private final Path root;
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    /** Made at the first server's start and kept for the next ones, as keytool takes a while. */
    private static KeyStore keys;
    /** URLs of the requests received (scheme, host and path), in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public UpdateServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::serve);
        server.start();
        try {
            if (keys == null) {
                keys = makeKeys();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            tlsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
        tlsServer.createContext("/", this::serve);
        tlsServer.start();
        tunnel = new ServerSocket(0, 0, loopback);
        daemon(this::acceptTunnels);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** Sockets for clients that trust this server's key alone. */
    public SSLSocketFactory clientSockets() throws GeneralSecurityException, IOException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("updates", keys.getCertificate("updates"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trustManagers.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** A new key and self-signed certificate for the update server's host, made with the JDK's keytool. */
    private static KeyStore makeKeys() throws IOException, GeneralSecurityException, InterruptedException {
        Path file = Files.createTempFile("updateserver", ".p12");
        Files.delete(file);
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "updates", "-keyalg", "EC", "-validity", "2",
                    "-dname", "CN=comms.updates.example", "-ext", "SAN=dns:comms.updates.example",
                    "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            return keys;
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private void acceptTunnels() {
        while (true) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads a CONNECT request up to its blank line, whatever its host, and tunnels it to the TLS side. */
    private void connect(Socket client) {
        try (Socket c = client; Socket tls = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            String end = "\r\n\r\n";
            for (int matched = 0, b; matched < end.length(); ) {
                if ((b = in.read()) < 0) {
                    return;
                }
                matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> pipe(tls, c));
            pipe(c, tls);
            back.join();
        } catch (IOException | InterruptedException ended) {
            // the client or the TLS side hung up
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ended) {
            // the other side closed first
        }
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add((exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + path);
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
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
