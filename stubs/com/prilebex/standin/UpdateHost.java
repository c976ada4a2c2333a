package com.prilebex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the update feed and patch host (https://updates.brightleaf.example/..., not part of
 * the app): HTTPS on 127.0.0.3:443 (stubs/hosts). From the installed APK and the new one it builds
 * the signed release (latest.json: base64 payload and SHA256withRSA signature made with
 * stubs/update-signing-key.pk8, whose public half is the app's prilebex-update-key.der) and the
 * BXP1 patch between them (greedy block matching, copy and literal operations), served with Range
 * support. For the error paths it can answer the feed with another status, cut the patch body
 * short, sign with another key or serve a patch whose bytes differ from its signed hash.
 * Run: java -cp ... com.prilebex.standin.UpdateHost installed.apk VERSION new.apk VERSION [package]
 */
public final class UpdateHost {
    public static final String ADDRESS = "127.0.0.3";
    public static final String FEED = "/light/android-shared/player/latest.json";
    private static final String PATCHES = "/light/android-shared/player/patches/";
    private static final int BLOCK = 64;

    private final HttpsServer server;
    private final byte[] patch;
    private final String patchName;
    private final String release;
    private volatile String payload;
    private volatile int feedStatus = 200;
    private volatile long cutAfter = -1;
    private volatile boolean wrongSigner, alteredPatch;
    /** Feed requests answered so far. */
    public final java.util.concurrent.atomic.AtomicInteger feedRequests =
            new java.util.concurrent.atomic.AtomicInteger();
    /** The Range header of each patch request ("" for none), in order. */
    public final List<String> patchRanges = Collections.synchronizedList(new ArrayList<>());

    private UpdateHost(String packageName, File installed, long installedVersion, File next,
            long nextVersion) throws Exception {
        byte[] base = Files.readAllBytes(installed.toPath());
        byte[] target = Files.readAllBytes(next.toPath());
        patch = encode(base, target);
        patchName = hex(sha(base, "SHA-256")).substring(0, 16) + "-"
                + hex(sha(target, "SHA-256")).substring(0, 16) + ".bxp1";
        StringBuilder built = new StringBuilder()
                .append("{\"schema\":1,\"package\":\"").append(packageName)
                .append("\",\"scope\":\"integrated\",\"version\":").append(nextVersion)
                .append(",\"size\":").append(target.length)
                .append(",\"sha256\":\"").append(hex(sha(target, "SHA-256")))
                .append("\",\"commit\":\"").append(hex(sha(target, "SHA-1"))).append('"');
        // A release no newer than the installed one has no patch to offer.
        if (nextVersion > installedVersion) {
            built.append(",\"deltas\":[{\"format\":\"BXP1\",\"baseVersion\":").append(installedVersion)
                    .append(",\"baseSha256\":\"").append(hex(sha(base, "SHA-256")))
                    .append("\",\"size\":").append(patch.length)
                    .append(",\"sha256\":\"").append(hex(sha(patch, "SHA-256")))
                    .append("\",\"url\":\"").append(patchUrl()).append("\"}]");
        }
        release = payload = built.append('}').toString();
        server = StandInTls.server(ADDRESS, 443);
        server.createContext(FEED, this::feed);
        server.createContext(PATCHES, this::patch);
    }

    public static UpdateHost start(String packageName, File installed, long installedVersion,
            File next, long nextVersion) throws Exception {
        UpdateHost host = new UpdateHost(packageName, installed, installedVersion, next, nextVersion);
        host.server.start();
        return host;
    }

    public void stop() { StandInTls.stop(server); }

    /** 200 serves the release; any other status (404, 503, 403...) is answered with no body. */
    public void answerFeed(int status) { feedStatus = status; }

    /**
     * Sends each patch body chunked, without its length, ending after at most this many bytes, so
     * the client sees a short body; -1: whole body with its length.
     */
    public void cutPatchAfter(long bytes) { cutAfter = bytes; }

    /** Signs and serves the release as built, changed by 'edit' (for feeds with wrong fields). */
    public void editRelease(java.util.function.UnaryOperator<String> edit) { payload = edit.apply(release); }

    /** Signs the release with a key other than the app's. */
    public void signWithOtherKey() { wrongSigner = true; }

    /** Serves a patch with one byte changed, so it no longer matches its signed hash. */
    public void alterPatch() { alteredPatch = true; }

    public String patchUrl() { return "https://updates.brightleaf.example" + PATCHES + patchName; }

    public byte[] patchBytes() { return patch.clone(); }

    private void feed(HttpExchange exchange) throws IOException {
        feedRequests.incrementAndGet();
        try {
            if (feedStatus != 200) {
                exchange.sendResponseHeaders(feedStatus, -1);
                return;
            }
            byte[] signed = payload.getBytes(StandardCharsets.UTF_8);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(wrongSigner ? otherKey() : key());
            signer.update(signed);
            byte[] body = ("{\"payload\":\"" + Base64.getEncoder().encodeToString(signed)
                    + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign())
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        } catch (Exception e) {
            System.err.println("update host: feed failed: " + e);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void patch(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals(PATCHES + patchName)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = patch.clone();
            if (alteredPatch) body[body.length / 2] ^= 0x5a;
            String range = exchange.getRequestHeaders().getFirst("Range");
            patchRanges.add(range == null ? "" : range);
            int[] part = StandInTls.range(exchange, range, body.length);
            if (part == null) return;
            int start = part[0], end = part[1], status = part[2];
            int length = end - start + 1;
            long cut = cutAfter;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(status, cut >= 0 ? 0 : length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body, start, cut >= 0 ? (int) Math.min(cut, length) : length);
            }
        } finally {
            exchange.close();
        }
    }

    /*
     * BXP1, as UpdateCore.applyDelta reads it: "BXP1", baseline SHA-256, target SHA-256,
     * little-endian target size, then operations (1: copy offset, length from the baseline; 2:
     * length and literal bytes; 0: end), every number 8 bytes little-endian.
     */
    static byte[] encode(byte[] base, byte[] target) throws Exception {
        Map<Integer, List<Integer>> blocks = new HashMap<>();
        for (int offset = 0; offset + BLOCK <= base.length; offset += BLOCK)
            blocks.computeIfAbsent(hash(base, offset), k -> new ArrayList<>()).add(offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("BXP1".getBytes(StandardCharsets.US_ASCII));
        out.write(sha(base, "SHA-256"));
        out.write(sha(target, "SHA-256"));
        little(out, target.length);
        int literal = 0, position = 0;
        while (position < target.length) {
            int bestOffset = -1, bestLength = 0;
            if (position + BLOCK <= target.length) {
                for (int offset : blocks.getOrDefault(hash(target, position), List.of())) {
                    int length = 0;
                    while (offset + length < base.length && position + length < target.length
                            && base[offset + length] == target[position + length]) length++;
                    if (length >= BLOCK && length > bestLength) {
                        bestOffset = offset;
                        bestLength = length;
                    }
                }
            }
            if (bestOffset < 0) {
                position++;
                continue;
            }
            if (position > literal) literal(out, target, literal, position);
            out.write(1);
            little(out, bestOffset);
            little(out, bestLength);
            position += bestLength;
            literal = position;
        }
        if (position > literal) literal(out, target, literal, position);
        out.write(0);
        return out.toByteArray();
    }

    private static void literal(ByteArrayOutputStream out, byte[] target, int from, int to) throws IOException {
        out.write(2);
        little(out, to - from);
        out.write(target, from, to - from);
    }

    private static int hash(byte[] data, int offset) {
        return Arrays.hashCode(Arrays.copyOfRange(data, offset, offset + BLOCK));
    }

    private static void little(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)));
    }

    private static byte[] sha(byte[] data, String algorithm) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte value : data) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    private static PrivateKey key() throws Exception {
        File stubs = new File(System.getProperty("standin.keystore", "stubs/standin-tls.p12"))
                .getAbsoluteFile().getParentFile();
        byte[] encoded = Files.readAllBytes(new File(stubs, "update-signing-key.pk8").toPath());
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    private static PrivateKey otherKey() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair().getPrivate();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: UpdateHost installed.apk VERSION new.apk VERSION [package]");
            System.exit(2);
        }
        UpdateHost host = start(args.length > 4 ? args[4] : "com.oddysseyco.mobile",
                new File(args[0]), Long.parseLong(args[1]), new File(args[2]), Long.parseLong(args[3]));
        System.out.println("update host on https://" + ADDRESS + ":443" + FEED + " patch " + host.patchUrl());
        Thread.currentThread().join();
    }
}
