package com.prilebex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the local update bridge (another program on the device): http://127.0.0.1:18741/launch-delta. */
public final class UpdateBridge {
    public static final int PORT = 18741;

    private final HttpServer server;
    private volatile int status = 202;
    /** POSTs to /launch-delta that carried X-Prilebex-Package, answered so far. */
    public final AtomicInteger launches = new AtomicInteger();
    /** The X-Prilebex-Package header of the last such POST. */
    public volatile String lastPackage;

    private UpdateBridge() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/launch-delta", this::launch);
    }

    /** Starts the bridge on 127.0.0.1:18741. */
    public static UpdateBridge start() throws IOException {
        UpdateBridge bridge = new UpdateBridge();
        bridge.server.start();
        return bridge;
    }

    public void stop() { server.stop(0); }

    /** Answers later launch requests with another status (202 accepts). */
    public void answer(int code) { status = code; }

    private void launch(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String packageName = exchange.getRequestHeaders().getFirst("X-Prilebex-Package");
            if (!"POST".equals(exchange.getRequestMethod()) || packageName == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            lastPackage = packageName;
            launches.incrementAndGet();
            exchange.sendResponseHeaders(status, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Update bridge stand-in on http://127.0.0.1:" + PORT + "/launch-delta");
    }
}
