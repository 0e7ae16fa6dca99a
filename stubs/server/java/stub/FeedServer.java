/*
 * STAND-IN for the feed publishers' web servers, which cannot be reached here: a plain HTTP
 * server on this machine (127.0.0.1, a free port) that serves the files of one folder (stubs/server,
 * whose feeds/ holds the sample feeds). The app's feed URLs are pointed at it by the "FeedServer"
 * setting; in the feeds it serves, links to http://localhost:8089 are rewritten to its own address.
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer implements AutoCloseable {
    public final HttpServer server;

    public FeedServer(Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                boolean media = file.toString().endsWith(".mp3");
                if (!media) {
                    body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:8089", url()).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", media ? "audio/mpeg" : "application/xml");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
