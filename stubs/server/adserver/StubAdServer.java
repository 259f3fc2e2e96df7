/*
 * Stand-in for the ad server and the icon CDN, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers GET requests from the files of one folder (the request's path is the
 * file's path in it, whatever the host) and writes down every request it gets, tracking pings
 * included. A missing file gets 404. The SDK's http:// URLs (http://cdn.ads.example/...,
 * http://cdn.apvdr.com/..., a VAST document's own URLs) reach it through the JVM's
 * http.proxyHost/http.proxyPort setting, which useAsHttpProxy() sets; the code is not changed.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StubAdServer {
    private final File root;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StubAdServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Sends the JVM's plain-HTTP traffic to this server; requests to 127.0.0.1 stay direct.
     */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /**
     * Each request as "GET http://host/path?query", in the order they came.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String host = exchange.getRequestHeaders().getFirst("Host");
        requests.add(exchange.getRequestMethod() + " " + (uri.startsWith("/") ? "http://" + host + uri : uri));
        File file = new File(root, exchange.getRequestURI().getPath());
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "text/xml"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
