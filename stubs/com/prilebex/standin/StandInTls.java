package com.prilebex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared TLS for the stand-in hosts (not part of the app): an HTTPS server on a loopback address
 * with the stand-ins' certificate from stubs/standin-tls.p12. stubs/hosts maps each host name to
 * its loopback address (-Djdk.net.hosts.file) and the same file is the trust store.
 */
public final class StandInTls {
    public static final char[] PASSWORD = "standin".toCharArray();
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,18})-([0-9]{0,18})");

    private StandInTls() {}

    public static HttpsServer server(String address, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(
                System.getProperty("standin.keystore", "stubs/standin-tls.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /** Stops a server made by server() and the threads it answered on. */
    public static void stop(HttpsServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * The part of a body of this length that a Range header asks for, as {start, end, status}: the
     * whole body with 200 when range is null, else 206 with its Content-Range set, or null once 416
     * has been sent for a range the body can't satisfy.
     */
    public static int[] range(HttpExchange exchange, String range, int length) throws IOException {
        if (range == null) return new int[] {0, length - 1, 200};
        Matcher m = RANGE.matcher(range.trim());
        long first = m.matches() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
        long last = m.matches() && !m.group(2).isEmpty() ? Long.parseLong(m.group(2)) : length - 1;
        if (first > last || first >= length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return null;
        }
        int end = (int) Math.min(last, length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + end + "/" + length);
        return new int[] {(int) first, end, 206};
    }
}
