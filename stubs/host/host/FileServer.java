/*
 * Stand-in for the game's HTTP file server (not available here), on loopback: host and port from
 * the settings stub.host (default 127.0.0.1) and stub.fileserver.port (default 0, a free port).
 * It answers GET /name with the file of that name in its folder (with its length), or 404.
 */
package host;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FileServer {
    private final HttpServer server;

    public FileServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.host", "127.0.0.1"),
            Integer.getInteger("stub.fileserver.port", 0)), 5);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The address of a file it serves. */
    public String url(String name) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    public void close() {
        server.stop(0);
    }
}
