package com.prilebex.shield.internal;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.view.accessibility.AccessibilityManager;

import com.prilebex.shield.ShieldApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Verifies signed inventories and installs verified game resources. */
public abstract class GameResourceInstaller {
    public static void verifyNativeLibs(File nativeDir, LinkedHashMap<String, String> entries,
            boolean x64) throws IOException, NoSuchAlgorithmException {
        String prefix = "lib/" + (x64 ? "arm64-v8a" : "armeabi-v7a") + "/";
        Map<String, String> expected = new HashMap<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            String path = e.getKey();
            if (!path.startsWith(prefix) || !path.endsWith(".so")) continue;
            String name = path.substring(prefix.length());
            // Only files directly under the ABI folder are accepted; a nested path throws instead
            // of being skipped.
            if (name.contains("/") || name.contains("\\"))
                throw new SecurityException("Native library path");
            expected.put(name, e.getValue());
        }
        // The inventory must list this library for the chosen ABI, or it belongs to another ABI.
        if (!expected.containsKey("libCQ2ClientEn.so"))
            throw new SecurityException("Missing process ABI inventory");

        File[] files = nativeDir.listFiles();
        if (files == null) throw new SecurityException("Native directory unavailable");
        for (File f : files) {
            if (!f.getName().endsWith(".so")) continue;
            // Removing each match leaves only listed libraries that were never found on disk.
            String digest = expected.remove(f.getName());
            // An extracted .so absent from the inventory, or one that is not a regular file,
            // fails.
            if (digest == null || !f.isFile())
                throw new SecurityException("Unexpected extracted native code");
            try (InputStream fin = new FileInputStream(f)) {
                if (!digest.equals(sha256Hex(fin, f.length())))
                    throw new SecurityException("Changed extracted native code");
            }
        }
        if (!expected.isEmpty()) throw new SecurityException("Missing extracted native code");
    }

    public static String toHex2(byte[] v) {
        final char[] h = "0123456789abcdef".toCharArray();
        char[] o = new char[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            // Masking to 0..255 keeps negative bytes from indexing below zero; byte 0xAB gives
            // "ab".
            int u = v[i] & 255;
            o[i * 2] = h[u >>> 4];
            o[i * 2 + 1] = h[u & 15];
        }
        return new String(o);
    }

    /** Returns the kind of instrumentation found, or null when none is detected. */
    public static String detectInstrumentation(ShieldApplication owner) {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return "debugger";
        try (BufferedReader status = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = status.readLine()) != null) {
                if (line.startsWith("TracerPid:")
                        && Integer.parseInt(line.substring(10).trim()) != 0) return "debugger";
            }
        } catch (IOException | NumberFormatException ignored) {}

        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = maps.readLine()) != null) {
                // Lowercasing and dropping " (deleted)" let a module still match when its file was
                // unlinked after loading.
                String path = line.toLowerCase(Locale.ROOT).replace(" (deleted)", "").trim();
                if (path.endsWith("/libfrida-gadget.so") || path.endsWith("/libfrida-agent.so")
                        || path.endsWith("/libxposed_art.so")
                        || path.endsWith("/xposedbridge.jar")) return "runtime-module";
            }
        } catch (IOException ignored) {}

        if (Build.VERSION.SDK_INT >= 31) {
            AccessibilityManager manager =
                    (AccessibilityManager) owner.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager != null) {
                for (AccessibilityServiceInfo service :
                        manager.getEnabledAccessibilityServiceList(
                                AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    // Only gesture-capable services not flagged as accessibility tools count;
                    // isAccessibilityTool needs API 31, hence the version check.
                    if ((service.getCapabilities()
                                    & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0
                            && !service.isAccessibilityTool()) return "automated-touch-service";
                }
            }
        }
        return null;
    }

    public static int workerThreadCount() {
        long available = Runtime.getRuntime().maxMemory();
        // Two workers when the heap limit is under 192 MiB, otherwise four; eight cores and a 256
        // MiB heap give four, and the result is never below one.
        int memoryLimit = available < 192L * 1024L * 1024L ? 2 : 4;
        return Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), memoryLimit));
    }

    public static byte[] readBoundedBytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Compares against the room left instead of adding to the size, so the sum cannot
            // overflow; with limit 10000 and 9000 bytes held, a 1001-byte read fails.
            if (read > limit - output.size()) throw new IOException("Inventory too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Resource preparation interrupted");
        }
    }

    public static void awaitShutdown(ExecutorService executor) {
        executor.shutdownNow();
        // Clears the caller's interrupt flag first, so awaitTermination does not throw on every
        // pass; the flag is restored once the loop ends.
        boolean interrupted = Thread.interrupted();
        // Keeps waiting across interrupts until every worker has terminated, in one-second slices.
        while (true) {
            try {
                if (executor.awaitTermination(1L, TimeUnit.SECONDS)) break;
            } catch (InterruptedException canceled) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static String sha256Hex(InputStream input, long expectedLength)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            // Fails as soon as the stream exceeds the stated length, so a file growing during
            // hashing is rejected before it is read to the end.
            if (total > expectedLength) {
                throw new SecurityException("File grew");
            }
            digest.update(buffer, 0, count);
        }
        // A short stream also fails, so a returned digest always covers exactly expectedLength
        // bytes.
        if (total != expectedLength) {
            throw new SecurityException("File length differs");
        }
        return toHex2(digest.digest());
    }

    public static Object getFutureResult(Future<?> future) throws IOException, InterruptedException {
        try {
            try {
                return future.get();
            } catch (ExecutionException failed) {
                // Unwraps the task's exception; a Throwable that is neither Exception nor Error is
                // wrapped in IOException.
                Throwable cause = failed.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new IOException(cause);
            }
        } catch (Throwable undeclared) {
            // Rethrows the task's own failure unchanged, checked or not.
            throw sneakyThrow(undeclared);
        }
    }

    public static LinkedHashMap<String, String> parseSignedInventory(File apk, byte[] inventory, byte[] signature,
            PublicKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException {
        // A 256-byte signature matches a 2048-bit RSA key; an empty inventory or one over 256 KiB
        // is refused before verification.
        if (inventory.length == 0 || inventory.length > 256 * 1024 || signature.length != 256) {
            throw new SecurityException("Inventory size");
        }
        // The signature covers the raw bytes, so nothing is parsed until it verifies.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(inventory);
        if (!verifier.verify(signature)) throw new SecurityException("Inventory signature");

        String[] lines = new String(inventory, StandardCharsets.UTF_8).split("\n");
        // The first line must be exactly the format tag, and at least one entry line must follow
        // it.
        if (lines.length < 2 || !lines[0].equals("PRILEBEX-SHIELD-1")) {
            throw new SecurityException("Inventory format");
        }
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        try (ZipFile package_ = new ZipFile(apk)) {
            // An APK with a repeated entry name is refused, since a lookup by name would then
            // reach only one of the copies.
            HashSet<String> names = new HashSet<>();
            Enumeration<? extends ZipEntry> apkEntries = package_.entries();
            while (apkEntries.hasMoreElements()) {
                if (!names.add(apkEntries.nextElement().getName())) {
                    throw new SecurityException("Duplicate APK entry");
                }
            }
            for (int i = 1; i < lines.length; i++) {
                // Limit -1 keeps trailing empty fields, so a stray trailing tab changes the field
                // count instead of being dropped.
                String[] fields = lines[i].split("\t", -1);
                // Length is at most nine digits, so parseLong cannot overflow; the path must be
                // relative, free of ".." and backslashes, and unique in this inventory.
                if (fields.length != 3 || !fields[0].matches("[a-f0-9]{64}")
                        || !fields[1].matches("[0-9]{1,9}") || fields[2].startsWith("/")
                        || fields[2].contains("..") || fields[2].contains("\\")
                        || entries.containsKey(fields[2])) {
                    throw new SecurityException("Inventory entry");
                }
                long length = Long.parseLong(fields[1]);
                if (length > 128L * 1024L * 1024L) {
                    throw new SecurityException("Entry size");
                }
                ZipEntry entry = package_.getEntry(fields[2]);
                // The size recorded in the APK must equal the inventory length; an unknown size of
                // -1 also fails.
                if (entry == null || entry.getSize() != length) {
                    throw new SecurityException("Missing or resized entry");
                }
                try (InputStream input = package_.getInputStream(entry)) {
                    if (!fields[0].equals(sha256Hex(input, length))) {
                        throw new SecurityException("Changed entry");
                    }
                }
                entries.put(fields[2], fields[0]);
            }
        }
        return entries;
    }

    public static void syncFile(File file, long expectedLength) throws IOException {
        checkInterrupted();
        // The file must still be regular and exactly the verified length.
        if (!file.isFile() || file.length() != expectedLength) {
            throw new IOException("Verified staging resource disappeared");
        }
        // NOFOLLOW_LINKS makes the open fail on a symbolic link; force(true) flushes both content
        // and metadata.
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
        }
    }

    /** Stages changed resources, moves them into storage and records the installed versions. */
    public static void installResources(File storage, File resourcePack, ResourceIndex index,
            ResourceIndex entitlementIndex, int currentVersionCode, ResourceSource source,
            ProgressSink progress, ResourceHandle lifecycle)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        // The resource revision may not be newer than the running APK's version code.
        if (currentVersionCode < index.revision) {
            throw new IOException("Resource revision exceeds APK version");
        }
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new IOException("Game storage unavailable");
        }
        if (Files.isSymbolicLink(storage.toPath())) {
            throw new IOException("Invalid game storage");
        }
        String installedVersion = readMarkerFile(new File(storage, "VersionCode.dat"));
        // An empty marker value skips the downgrade check.
        if (!installedVersion.isEmpty()
                && parseLength(installedVersion, 999_999_999L) > currentVersionCode) {
            throw new IOException("Newer game resources installed; downgrade refused");
        }
        String installedRevision = readMarkerFile(new File(storage, "PrilebexResourceVersion.dat"));
        int requestedRevision = index.revision;
        if (!installedRevision.isEmpty()
                && parseLength(installedRevision, 999_999_999L) > requestedRevision) {
            throw new IOException("Newer resource revision installed; downgrade refused");
        }
        // When the receipt already covers this index and version code, nothing is staged and no
        // marker is rewritten.
        if (isReceiptAuthorized(storage, index, currentVersionCode)) {
            ensureAuthorized(storage, index, currentVersionCode);
            return;
        }
        List<IndexEntry> bundledEntries = index.entries;
        if (bundledEntries.isEmpty()) throw new IOException("Full signed resource plan required");

        List<IndexEntry> entries = listChangedEntries(storage, index, entitlementIndex, currentVersionCode);
        progress.report("Checking new game resources", 0L, entries.size());
        boolean verifiedWithoutResourcePack = isResourceComplete(storage, index,
                entitlementIndex, currentVersionCode);
        if (!verifiedWithoutResourcePack) {
            boolean verifiedByDelivery = lifecycle != null && lifecycle.verifyPack(resourcePack, index);
            if (!verifiedByDelivery) {
                if (!hasMatchingDigest(resourcePack, index.packDigest, index.packSize))
                        throw new IOException("Resource pack verification failed");
                resourcePack.getCanonicalPath();
                resourcePack.length();
                resourcePack.lastModified();
            }
        }
        // The staging folder name uses the first 16 characters of deliveryId; a shorter id throws
        // StringIndexOutOfBoundsException.
        File stagingDirectory = new File(storage, ".prilebex-delivery-"
                + index.deliveryId.substring(0, 16));
        if (Files.isSymbolicLink(stagingDirectory.toPath())) {
            throw new IOException("Invalid staging storage");
        }
        // Try-with-resources accepts a null resource and skips closing it, so no pack is opened
        // when storage is already complete.
        try (ZipFile package_ = verifiedWithoutResourcePack ? null : new ZipFile(resourcePack)) {
            if (package_ != null) {
                HashSet<String> expectedEntries = new HashSet<>();
                for (IndexEntry entry : bundledEntries) {
                    // The pack must hold exactly the non-excluded entries under
                    // "assets/ConquerRes/": a directory, a repeated name or an unlisted name fails
                    // during the scan, and an absent one fails after it.
                    if (!entry.excludedFromPack) expectedEntries.add("assets/ConquerRes/" + entry.path);
                }
                HashSet<String> actualEntries = new HashSet<>();
                Enumeration<? extends ZipEntry> physicalEntries = package_.entries();
                while (physicalEntries.hasMoreElements()) {
                    ZipEntry entry = physicalEntries.nextElement();
                    validateResourcePath(entry.getName());
                    if (entry.isDirectory() || !actualEntries.add(entry.getName())
                            || !expectedEntries.contains(entry.getName())) {
                        throw new IOException("Unexpected resource pack entry");
                    }
                }
                if (!actualEntries.equals(expectedEntries))
                        throw new IOException("Resource pack incomplete");
            }
            ArrayList<IndexEntry> bundledDelta = new ArrayList<>();
            long bundledBytes = 0;
            int scanned = 0;
            for (IndexEntry entry : entries) {
                File target = resolveResourceFile(storage, entry.path);
                long length = entry.size;
                // Only entries whose current file does not already match in digest and size are
                // staged; their sizes are summed for the space check.
                if (!hasMatchingDigest(target, entry.digest, length)) {
                    bundledBytes += length;
                    bundledDelta.add(entry);
                }
                progress.report("Checking new game resources", ++scanned, entries.size());
            }

            // Requires 64 MiB of headroom beyond the delta; a 100 MiB delta needs 164 MiB free.
            if (storage.getUsableSpace() < bundledBytes + 64L * 1024L * 1024L) {
                throw new IOException("Not enough free storage to prepare game resources");
            }
            extractBundledResources(stagingDirectory, package_, bundledDelta, source, progress,
                    bundledBytes, workerThreadCount());
            progress.report("Installing verified resources", 0L, bundledDelta.size());
            scanned = 0;
            for (IndexEntry entry : bundledDelta) {
                File destination = resolveResourceFile(storage, entry.path);
                File staged = resolveResourceFile(stagingDirectory, entry.path);
                if (staged.isFile()) {
                    replaceFile(staged, destination);
                } else if (!hasMatchingDigest(destination, entry.digest, entry.size)) {
                    throw new IOException("Verified staging resource disappeared");
                }
                progress.report("Installing verified resources", ++scanned, bundledDelta.size());
            }
        }
        // Markers are written only after every resource is in place, with the receipt last, so a
        // failure partway records no new version.
        writeMarkerFile(new File(storage, "PrilebexResourceVersion.dat"),
                String.valueOf(requestedRevision));
        writeMarkerFile(new File(storage, "VersionCode.dat"), String.valueOf(currentVersionCode));
        writeMarkerFile(new File(storage, ".prilebex-delivery-receipt"), index.deliveryId);
    }
}
