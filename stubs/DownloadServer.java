// Stand-in for the program's download server, which can't be had here: it serves a local folder on 127.0.0.1:5000.
// Start: java stubs/DownloadServer.java DIR   (DIR/nukkit and DIR/powerNukkit hold the files of the two lists)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class DownloadServer {

    public static void main(String[] args) throws Exception {
        final File root = new File(args[0]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 5000), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/nukkitDownloadList")) {
                sendList(exchange, new File(root, "nukkit"));
            } else if (path.equals("/powerNukkitDownloadList")) {
                sendList(exchange, new File(root, "powerNukkit"));
            } else {
                final File file = new File(root, path);
                send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            }
        });
        server.start();
    }

    private static void sendList(final HttpExchange exchange, final File folder) throws IOException {
        final File[] files = folder.listFiles();
        if (files == null) {
            send(exchange, null);
            return;
        }
        Arrays.sort(files);
        final String host = exchange.getRequestHeaders().getFirst("Host");
        final StringBuilder sb = new StringBuilder("{");
        for (File f : files) {
            if (sb.length() > 1) sb.append(",");
            sb.append('"').append(f.getName()).append("\":\"http://").append(host)
                    .append('/').append(folder.getName()).append('/').append(f.getName()).append('"');
        }
        send(exchange, sb.append("}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
