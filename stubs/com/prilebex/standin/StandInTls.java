package com.prilebex.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared TLS for the stand-in hosts (not part of the app): an HTTPS server on a loopback address
 * with the stand-ins' certificate from stubs/standin-tls.p12. stubs/hosts maps each host name to
 * its loopback address (-Djdk.net.hosts.file) and the same file is the trust store.
 */
public final class StandInTls {
    public static final char[] PASSWORD = "standin".toCharArray();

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
}
