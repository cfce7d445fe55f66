/*
 * Serves fixed byte arrays over HTTP on the loopback address and records each requested path, so
 * tests can count requests. Paths not in files get a 404 with no body.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the bytes put in files on 127.0.0.1 and keeps the path of every request; other paths
 * answer 404.
 */
class LocalServer {

    final Map<String, byte[]> files = new HashMap<>();
    final List<String> requests = new ArrayList<>();
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler runs on the server's thread while tests read the list, so additions are
            // synchronized.
            synchronized (requests) {
                requests.add(path);
            }
            byte[] body = files.get(path);
            // A length of -1 sends no body with the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
