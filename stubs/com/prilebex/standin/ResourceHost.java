package com.prilebex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the resource pack host https://downloads.northwind.example (not part of the app): an
 * HTTPS file server on 127.0.0.2:443 (stubs/hosts) that serves one pack at its release path, with
 * byte ranges (206 and Content-Range for "bytes=a-b" and "bytes=a-"), Content-Length, identity
 * encoding and no redirects. main serves stubs/northwind-resources.zip (or the file given).
 */
public final class ResourceHost {
    public static final String PATH = "/light/android-shared/releases/914/NorthwindResources-f06e6c48d5b46deb07bd1858572ce50dae409e52f6e21405e5f4622ec9e85158.zip";
    /** Partial (206) responses sent since the last start. */
    public static final AtomicInteger partialResponses = new AtomicInteger();
    private static HttpsServer server;

    private ResourceHost() {}

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/northwind-resources.zip";
        start(Files.readAllBytes(Paths.get(file)), true);
        System.out.println("Resource host stand-in: https://downloads.northwind.example" + PATH + " (" + file + ")");
    }

    /** Serves body at PATH; with ranges false the Range header is ignored (always 200). */
    public static synchronized void start(byte[] body, boolean ranges) throws Exception {
        stop();
        partialResponses.set(0);
        server = StandInTls.server("127.0.0.2", 443);
        server.createContext("/", exchange -> serve(exchange, body, ranges));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) StandInTls.stop(server);
        server = null;
    }

    private static void serve(HttpExchange exchange, byte[] body, boolean ranges) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals(PATH)
                    || !exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int[] part = StandInTls.range(exchange, ranges ? range : null, body.length);
            if (part == null) return;
            int start = part[0], end = part[1], status = part[2];
            if (status == 206) partialResponses.incrementAndGet();
            int length = end - start + 1;
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.getResponseHeaders().set("Accept-Ranges", ranges ? "bytes" : "none");
            exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, length);
            }
        } finally {
            exchange.close();
        }
    }
}
