package com.prilebex.shield.internal;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.view.accessibility.AccessibilityManager;

import com.prilebex.shield.ShieldApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Verifies signed inventories and installs verified game resources.
 * Installs game resource files by writing to a side file, checking its size and SHA-256 digest,
 * then renaming it over the target. Ranged downloads use PARALLEL_CONNECTIONS equal slices.
 */
public abstract class GameResourceInstaller {
    /**
     * Checks that the extracted .so files in nativeDir are exactly the signed inventory's
     * libraries for one ABI, each with its listed SHA-256; any surplus, missing or changed library
     * throws SecurityException.
     */
    public static void verifyNativeLibs(File nativeDir, LinkedHashMap<String, String> entries,
            boolean x64) throws IOException, NoSuchAlgorithmException {
        // Only inventory paths under this ABI folder count, so libraries listed for the other ABI
        // are ignored here.
        String prefix = "lib/" + (x64 ? "arm64-v8a" : "armeabi-v7a") + "/";
        Map<String, String> expected = new HashMap<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            String path = e.getKey();
            if (!path.startsWith(prefix) || !path.endsWith(".so")) continue;
            String name = path.substring(prefix.length());
            // A name with a separator would point below the ABI folder, which listFiles on
            // nativeDir never returns.
            if (name.contains("/") || name.contains("\\"))
                throw new SecurityException("Native library path");
            expected.put(name, e.getValue());
        }
        // An inventory with no entry of this name for the chosen ABI is refused before any file is
        // read.
        if (!expected.containsKey("libCQ2ClientEn.so"))
            throw new SecurityException("Missing process ABI inventory");

        File[] files = nativeDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, which is treated as
        // a failure rather than as an empty folder.
        if (files == null) throw new SecurityException("Native directory unavailable");
        for (File f : files) {
            // Files that are not .so are skipped and never compared.
            if (!f.getName().endsWith(".so")) continue;
            // remove both looks up the digest and consumes it, so whatever is left in expected
            // after the loop is a listed library with no file on disk.
            String digest = expected.remove(f.getName());
            if (digest == null || !f.isFile())
                throw new SecurityException("Unexpected extracted native code");
            try (InputStream fin = new FileInputStream(f)) {
                // sha256Hex also throws if the file's byte count differs from the length taken
                // just before reading.
                if (!digest.equals(sha256Hex(fin, f.length())))
                    throw new SecurityException("Changed extracted native code");
            }
        }
        // A non-empty remainder means at least one signed library was never extracted.
        if (!expected.isEmpty()) throw new SecurityException("Missing extracted native code");
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; for the byte 0xAB, u is
     * 171, 171 >>> 4 is 10 giving 'a' and 171 & 15 is 11 giving 'b'.
     */
    public static String toHex2(byte[] v) {
        final char[] h = "0123456789abcdef".toCharArray();
        char[] o = new char[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            int u = v[i] & 255;
            o[i * 2] = h[u >>> 4];
            o[i * 2 + 1] = h[u & 15];
        }
        return new String(o);
    }

    /** Returns the kind of instrumentation found, or null when none is detected. */
    public static String detectInstrumentation(ShieldApplication owner) {
        // Checks run in order and the first hit is returned, so later checks are skipped once one
        // matches.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return "debugger";
        // Read or parse failures on the proc files are swallowed, so an unreadable file counts as
        // nothing found.
        try (BufferedReader status = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = status.readLine()) != null) {
                // "TracerPid:" is 10 characters long, so substring(10) leaves the tracer's pid; a
                // nonzero value means another process is tracing this one.
                if (line.startsWith("TracerPid:")
                        && Integer.parseInt(line.substring(10).trim()) != 0) return "debugger";
            }
        } catch (IOException | NumberFormatException ignored) {}

        // Every mapped region of this process is listed here, so a loaded module shows up by its
        // file path.
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = maps.readLine()) != null) {
                // Lowercasing and dropping the " (deleted)" suffix let a module whose file was
                // removed after loading, or named in other case, still match.
                String path = line.toLowerCase(Locale.ROOT).replace(" (deleted)", "").trim();
                if (path.endsWith("/libfrida-gadget.so") || path.endsWith("/libfrida-agent.so")
                        || path.endsWith("/libxposed_art.so")
                        || path.endsWith("/xposedbridge.jar")) return "runtime-module";
            }
        } catch (IOException ignored) {}

        // isAccessibilityTool only exists from API 31, so older systems skip this check entirely.
        if (Build.VERSION.SDK_INT >= 31) {
            AccessibilityManager manager =
                    (AccessibilityManager) owner.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager != null) {
                for (AccessibilityServiceInfo service :
                        manager.getEnabledAccessibilityServiceList(
                                AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    // Only enabled services that may dispatch gestures and do not declare
                    // themselves accessibility tools count as automated touch.
                    if ((service.getCapabilities()
                                    & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0
                            && !service.isAccessibilityTool()) return "automated-touch-service";
                }
            }
        }
        // null is the only result meaning no instrumentation was detected.
        return null;
    }

    /**
     * Picks the pool size for copy and download work from cores and heap size.
     */
    public static int workerThreadCount() {
        long heapLimit = Runtime.getRuntime().maxMemory();
        // With a heap limit under 192 MiB at most 2 workers are used, otherwise at most 4; for 8
        // cores and a 512 MiB heap the result is min(8, 4) = 4, and for 1 core it is 1.
        int memoryLimit = heapLimit < 192L * 1024L * 1024L ? 2 : 4;
        return Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), memoryLimit));
    }

    /**
     * Reads the whole stream into memory but fails as soon as the total would pass limit.
     */
    public static byte[] readBoundedBytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before writing, so with limit 10000 a first read of 8192 bytes passes
            // and a second read of 8192 throws because 8192 > 10000 - 8192 = 1808.
            if (read > limit - output.size()) throw new IOException("Inventory too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** Returns the bytes of a bundled art or font file, read from the class path root. */
    public static byte[] readAsset(String name) {
        // Callers decode the bytes at once, so a missing or unreadable file throws instead of
        // returning null.
        try (InputStream input = GameResourceInstaller.class.getClassLoader()
                .getResourceAsStream(name)) {
            if (input == null) throw new FileNotFoundException(name);
            // Integer.MAX_VALUE leaves the read effectively unbounded apart from array size.
            return readBoundedBytes(input, Integer.MAX_VALUE);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    /**
     * Uses isInterrupted, which leaves the flag set, so the caller's thread still reports the
     * interrupt after this throws.
     */
    public static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Resource preparation interrupted");
        }
    }

    /**
     * Stops the pool and blocks until its threads have ended, even if this thread is interrupted
     * meanwhile.
     */
    public static void awaitShutdown(ExecutorService executor) {
        // shutdownNow interrupts running tasks, which makes their checkInterrupted calls throw and
        // ends them early.
        executor.shutdownNow();
        // The interrupt flag is cleared first so awaitTermination does not throw at once on every
        // pass of the loop.
        boolean interrupted = Thread.interrupted();
        // The loop keeps waiting in one-second steps; an interrupt during the wait is remembered
        // instead of abandoning the pool.
        while (true) {
            try {
                if (executor.awaitTermination(1L, TimeUnit.SECONDS)) break;
            } catch (InterruptedException canceled) {
                interrupted = true;
            }
        }
        // The remembered interrupt is restored so callers still see it after the pool has stopped.
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Hashes the stream and insists it is exactly expectedLength bytes long, throwing
     * SecurityException for either more or fewer bytes.
     */
    public static String sha256Hex(InputStream input, long expectedLength)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            // Checked per chunk, so a growing file stops the read as soon as it passes the
            // expected length rather than at the end.
            if (total > expectedLength) {
                throw new SecurityException("File grew");
            }
            digest.update(buffer, 0, count);
        }
        if (total != expectedLength) {
            throw new SecurityException("File length differs");
        }
        return toHex2(digest.digest());
    }

    /**
     * Waits for a task and rethrows the exception the task itself threw rather than the
     * ExecutionException wrapper.
     */
    public static Object getFutureResult(Future<?> future) throws IOException, InterruptedException {
        try {
            try {
                return future.get();
            } catch (ExecutionException failed) {
                Throwable cause = failed.getCause();
                // Exceptions and Errors from the task are rethrown as they are; any other
                // Throwable is wrapped in IOException.
                if (cause instanceof Exception) throw (Exception) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new IOException(cause);
            }
        } catch (Throwable undeclared) {
            // Rethrows the task's own failure unchanged, checked or not.
            throw sneakyThrow(undeclared);
        }
    }

    /** Rethrows t unchanged, checked or not; the return type only lets callers write "throw". */
    public static RuntimeException sneakyThrow(Throwable t) {
        // The generic call with RuntimeException as T makes the compiler accept a checked
        // exception here; at run time the cast is erased and t is thrown as is.
        GameResourceInstaller.<RuntimeException>sneakyThrow0(t);
        return null;
    }

    /**
     * The unchecked cast to T is erased, so it never fails and the original exception type reaches
     * the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow0(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Verifies an RSA signature over the inventory text, then checks each listed APK entry's size
     * and SHA-256 and returns path to digest in inventory order.
     */
    public static LinkedHashMap<String, String> parseSignedInventory(File apk, byte[] inventory, byte[] signature,
            PublicKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException {
        // 256 bytes is the size of a SHA256withRSA signature made with a 2048-bit key; an empty
        // inventory or one over 256 KiB is refused before verifying.
        if (inventory.length == 0 || inventory.length > 256 * 1024 || signature.length != 256) {
            throw new SecurityException("Inventory size");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(inventory);
        // Nothing in the inventory is parsed until the signature over its exact bytes has
        // verified.
        if (!verifier.verify(signature)) throw new SecurityException("Inventory signature");

        // split drops trailing empty strings, so a final newline is allowed, but a blank line in
        // the middle fails the three-field check below.
        String[] lines = new String(inventory, StandardCharsets.UTF_8).split("\n");
        // The first line must be the format tag and at least one entry line must follow.
        if (lines.length < 2 || !lines[0].equals("PRILEBEX-SHIELD-1")) {
            throw new SecurityException("Inventory format");
        }
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        try (ZipFile package_ = new ZipFile(apk)) {
            // Duplicate names are refused so getEntry below cannot return one of two entries that
            // share a path.
            HashSet<String> names = new HashSet<>();
            Enumeration<? extends ZipEntry> apkEntries = package_.entries();
            while (apkEntries.hasMoreElements()) {
                if (!names.add(apkEntries.nextElement().getName())) {
                    throw new SecurityException("Duplicate APK entry");
                }
            }
            for (int i = 1; i < lines.length; i++) {
                // Each entry line is digest, length and path separated by tabs; the -1 limit keeps
                // empty fields so a trailing tab also fails the count of 3.
                String[] fields = lines[i].split("\t", -1);
                // Paths that are absolute, contain "..", use backslashes or repeat an earlier path
                // are refused; lengths have at most 9 digits.
                if (fields.length != 3 || !fields[0].matches("[a-f0-9]{64}")
                        || !fields[1].matches("[0-9]{1,9}") || fields[2].startsWith("/")
                        || fields[2].contains("..") || fields[2].contains("\\")
                        || entries.containsKey(fields[2])) {
                    throw new SecurityException("Inventory entry");
                }
                long length = Long.parseLong(fields[1]);
                // Even a valid 9-digit length is capped at 128 MiB per entry.
                if (length > 128L * 1024L * 1024L) {
                    throw new SecurityException("Entry size");
                }
                ZipEntry entry = package_.getEntry(fields[2]);
                // ZipEntry.getSize returns -1 when unknown, which never equals a parsed length, so
                // such entries are refused too.
                if (entry == null || entry.getSize() != length) {
                    throw new SecurityException("Missing or resized entry");
                }
                try (InputStream input = package_.getInputStream(entry)) {
                    if (!fields[0].equals(sha256Hex(input, length))) {
                        throw new SecurityException("Changed entry");
                    }
                }
                // Only entries that passed every check are recorded; any failure throws instead of
                // returning a partial map.
                entries.put(fields[2], fields[0]);
            }
        }
        return entries;
    }

    /**
     * Confirms a staged file still has its expected length, then forces its content and metadata
     * to storage.
     */
    public static void syncFile(File file, long expectedLength) throws IOException {
        checkInterrupted();
        if (!file.isFile() || file.length() != expectedLength) {
            throw new IOException("Verified staging resource disappeared");
        }
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
            // force(true) flushes file metadata as well as content; the channel opens for writing
            // without following a symbolic link.
            channel.force(true);
        }
    }

    /** Stages changed resources, moves them into storage and records the installed versions. */
    public static void installResources(File storage, File resourcePack, ResourceManifest index,
            ResourceManifest predecessor, int currentVersionCode, ResourceOpener source,
            ResourceSetup progress, FileFingerprint verifiedPack)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        // The index's formatVersion is a minimum APK version code; an older APK cannot install it.
        if (currentVersionCode < index.formatVersion) {
            throw new IOException("Resource revision exceeds APK version");
        }
        // mkdirs can fail when the folder exists, so isDirectory is checked first and only a
        // failed create of a missing folder throws.
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new IOException("Game storage unavailable");
        }
        // Storage must be a real folder, since every resource path is later resolved and
        // symlink-checked relative to it.
        if (Files.isSymbolicLink(storage.toPath())) {
            throw new IOException("Invalid game storage");
        }
        // An empty marker means nothing installed yet; otherwise a recorded version code above the
        // running one is refused as a downgrade.
        String installedVersion = readMarkerFile(new File(storage, "VersionCode.dat"));
        if (!installedVersion.isEmpty()
                && parseLength(installedVersion, 999_999_999L) > currentVersionCode) {
            throw new IOException("Newer game resources installed; downgrade refused");
        }
        // The same downgrade rule applies to the resource revision marker against this index's
        // formatVersion.
        String installedRevision = readMarkerFile(new File(storage, "PrilebexResourceVersion.dat"));
        int requestedRevision = index.formatVersion;
        if (!installedRevision.isEmpty()
                && parseLength(installedRevision, 999_999_999L) > requestedRevision) {
            throw new IOException("Newer resource revision installed; downgrade refused");
        }
        // When the receipt already matches this index, only the version code marker is refreshed
        // and no file is touched.
        if (isReceiptAuthorized(storage, index, currentVersionCode)) {
            ensureAuthorized(storage, index, currentVersionCode);
            return;
        }
        List<ResourceEntry> bundledEntries = index.entries;
        // An index with no entries cannot describe a full install and is refused.
        if (bundledEntries.isEmpty()) throw new IOException("Full signed resource plan required");

        // Entries holds only the rows that differ from an authorized predecessor, or every row
        // when no usable predecessor exists.
        List<ResourceEntry> entries = listChangedEntries(storage, index, predecessor, currentVersionCode);
        progress.onProgress("Checking new game resources", 0L, entries.size());
        // When every changed row is external no pack entry is needed, and the pack is neither
        // checked nor opened.
        boolean verifiedWithoutResourcePack = isResourceComplete(storage, index,
                predecessor, currentVersionCode);
        if (!verifiedWithoutResourcePack) {
            // A FileFingerprint that matches the pack lets its full SHA-256 pass be skipped;
            // otherwise the whole pack is hashed against the index's checksum and size.
            boolean verifiedByDelivery = verifiedPack != null && verifiedPack.matches(resourcePack, index);
            if (!verifiedByDelivery) {
                if (!hasMatchingDigest(resourcePack, index.checksum, index.size))
                        throw new IOException("Resource pack verification failed");
                resourcePack.getCanonicalPath();
                resourcePack.length();
                resourcePack.lastModified();
            }
        }
        // The staging folder name uses the first 16 characters of digest; a shorter id throws
        // StringIndexOutOfBoundsException.
        File stagingDirectory = new File(storage, ".prilebex-delivery-"
                + index.digest.substring(0, 16));
        if (Files.isSymbolicLink(stagingDirectory.toPath())) {
            throw new IOException("Invalid staging storage");
        }
        // A null resource in try-with-resources is allowed and simply not closed, so packZip stays
        // null when the pack is not needed.
        try (ZipFile packZip = verifiedWithoutResourcePack ? null : new ZipFile(resourcePack)) {
            if (packZip != null) {
                // The pack must hold exactly the non-external entries under assets/ConquerRes/, no
                // more and no fewer.
                HashSet<String> expectedEntries = new HashSet<>();
                for (ResourceEntry entry : bundledEntries) {
                    if (!entry.external) expectedEntries.add("assets/ConquerRes/" + entry.name);
                }
                HashSet<String> actualEntries = new HashSet<>();
                Enumeration<? extends ZipEntry> physicalEntries = packZip.entries();
                while (physicalEntries.hasMoreElements()) {
                    ZipEntry entry = physicalEntries.nextElement();
                    // Every physical name is path-checked, and directories, repeated names and
                    // names outside the plan each throw.
                    validateResourcePath(entry.getName());
                    if (entry.isDirectory() || !actualEntries.add(entry.getName())
                            || !expectedEntries.contains(entry.getName())) {
                        throw new IOException("Unexpected resource pack entry");
                    }
                }
                // After every physical entry was found in the plan, equal sets also prove no
                // planned entry is absent.
                if (!actualEntries.equals(expectedEntries))
                        throw new IOException("Resource pack incomplete");
            }
            // Only changed rows whose stored file does not already match go into bundledDelta, so
            // a rerun after an interrupt skips finished files.
            ArrayList<ResourceEntry> bundledDelta = new ArrayList<>();
            long bundledBytes = 0;
            int scanned = 0;
            for (ResourceEntry entry : entries) {
                File target = resolveResourceFile(storage, entry.name);
                long length = entry.size;
                // A file counts as done only when it is a regular file of the right size and hash.
                if (!hasMatchingDigest(target, entry.checksum, length)) {
                    bundledBytes += length;
                    bundledDelta.add(entry);
                }
                progress.onProgress("Checking new game resources", ++scanned, entries.size());
            }

            // Free space must cover every byte still to be staged plus the 64 MiB reserve.
            if (storage.getUsableSpace() < bundledBytes + PACK_FREE_SPACE_RESERVE) {
                throw new IOException("Not enough free storage to prepare game resources");
            }
            // Files are extracted into the staging folder, not into storage, so storage only ever
            // receives fully verified files.
            extractBundledResources(stagingDirectory, packZip, bundledDelta, source, progress,
                    bundledBytes, workerThreadCount());
            progress.onProgress("Installing verified resources", 0L, bundledDelta.size());
            scanned = 0;
            // Each staged file is moved over its destination in plan order with an atomic rename.
            for (ResourceEntry entry : bundledDelta) {
                File destination = resolveResourceFile(storage, entry.name);
                File staged = resolveResourceFile(stagingDirectory, entry.name);
                if (staged.isFile()) {
                    replaceFile(staged, destination);
                } else if (!hasMatchingDigest(destination, entry.checksum, entry.size)) {
                    throw new IOException("Verified staging resource disappeared");
                }
                progress.onProgress("Installing verified resources", ++scanned, bundledDelta.size());
            }
        }
        // The receipt is written last; isReceiptAuthorized needs all three markers, so a stop
        // before this line makes the next run install again.
        writeMarkerFile(new File(storage, "PrilebexResourceVersion.dat"),
                String.valueOf(requestedRevision));
        writeMarkerFile(new File(storage, "VersionCode.dat"), String.valueOf(currentVersionCode));
        writeMarkerFile(new File(storage, ".prilebex-delivery-receipt"), index.digest);
    }

  /**
   * First-line tag of an index header with two fields, magic and version code, and no base digest.
   */
  public static final String RESOURCE_INDEX_MAGIC_1 = "PRILEBEX-RESOURCES-1";
  /**
   * First-line tag of an index header with a third field holding the digest of the index it
   * updates.
   */
  public static final String RESOURCE_INDEX_MAGIC_2 = "PRILEBEX-RESOURCES-2";

  /**
   * Entries of 1 byte up to 64 KiB may be used as timing samples.
   */
  private static final int VERY_SMALL_RESOURCE_MAX_BYTES = 64 * 1024;
  /**
   * Largest single resource row; sixteen times this, 4 GiB, bounds the pack size in the header.
   */
  private static final long MAX_RESOURCE_SIZE = 256L * 1024L * 1024L;
  /**
   * Largest sum of all row sizes in one index, 4 GiB.
   */
  private static final long MAX_RESOURCE_TOTAL_SIZE = 4L * 1024L * 1024L * 1024L;

  /**
   * Reserved name: validateResourcePath refuses a resource row with this path.
   */
  public static final String VERSION_MARKER = "VersionCode.dat";

  /**
   * Resources under 8 MiB are downloaded in one stream rather than in ranges.
   */
  private static final int DOWNLOAD_PARALLEL_THRESHOLD_BYTES = 8 * 1024 * 1024;

  /**
   * Number of byte ranges in a parallel download; downloadRangeSegment and deleteRangeFiles slice
   * and name by PARALLEL_CONNECTIONS, so the two values must stay equal.
   */
  private static final int DOWNLOAD_SEGMENT_COUNT = 128;

  /**
   * Buffer size for copying downloads and verified streams, 64 KiB.
   */
  private static final int WRITE_BUFFER_BYTES = 64 * 1024;

  /**
   * Largest index accepted by parseIndexHeader, 8 MiB.
   */
  private static final int MAX_INDEX_BYTES = 8 * 1024 * 1024;

  /**
   * parseIndex refuses an index before adding its 60001st row.
   */
  private static final int MAX_RESOURCE_ENTRIES = 60000;

  /**
   * Upper bound on pool threads for copying and ranged downloads.
   */
  private static final int MAX_WORKER_THREADS = 4;

  /**
   * Size of the shared array of monitor objects handed to each copy and write task.
   */
  private static final int WRITER_LOCK_COUNT = 64;

  /**
   * A slow-path batch holds at most 256 entries.
   */
  private static final int MAX_PENDING_WRITE_TASKS = 256;

  /**
   * A slow-path batch holds at most 32 MiB, except that its first entry is always taken.
   */
  private static final int MAX_PENDING_WRITE_BYTES = 32 * 1024 * 1024;

  /**
   * Number of small entries that must exist before the sample timing is used.
   */
  private static final int VERY_SMALL_SAMPLE_COUNT = 16;

  /**
   * Average sample time per entry, 4 ms, at or above which the two-pass batch path is chosen.
   */
  private static final long SLOW_SMALL_SAMPLE_NANOS = 4_000_000L;

  /**
   * Copies the given pack entries into resourceDir, choosing between a plain pooled copy and a
   * batched two-pass copy by timing a sample of small entries first.
   */
  public static void extractBundledResources(
      File resourceDir,
      ZipFile zip,
      ArrayList<ResourceEntry> entries,
      ResourceOpener opener,
      ResourceSetup setup,
      long totalBytes,
      int workerThreadCount)
      throws IOException, InterruptedException {
    if (entries.isEmpty()) return;
    // Collects the first 16 entries of 1 byte to 64 KiB, in list order.
    ArrayList<ResourceEntry> sampleEntries = new ArrayList<>();
    long sampledBytes = 0L;
    for (ResourceEntry entry : entries) {
      if (entry.size > 0L
          && entry.size <= VERY_SMALL_RESOURCE_MAX_BYTES
          && sampleEntries.size() < VERY_SMALL_SAMPLE_COUNT) {
        sampleEntries.add(entry);
        sampledBytes += entry.size;
      }
    }
    // With fewer than 16 such entries no timing is done and every entry is copied on the plain
    // path.
    if (sampleEntries.size() < VERY_SMALL_SAMPLE_COUNT) {
      copyResourceEntries(
          resourceDir, zip, entries, opener, setup, totalBytes, workerThreadCount);
      return;
    }
    // Time a sample of small entries to decide how the rest is written
    long sampleStart = System.nanoTime();
    // The samples are copied like any other entry, so they are already done when the rest is
    // handled.
    copyResourceEntries(
        resourceDir,
        zip,
        sampleEntries,
        opener,
        new FixedTotalProgress(setup, totalBytes),
        totalBytes,
        workerThreadCount);
    long sampleNanos = System.nanoTime() - sampleStart;
    // Example: 16 samples taking 80 ms average 5 ms each, which reaches 4 ms and selects the batch
    // path.
    boolean useVerySmallWritePath =
        sampleEntries.size() >= VERY_SMALL_SAMPLE_COUNT
            && sampleNanos / sampleEntries.size() >= SLOW_SMALL_SAMPLE_NANOS;
    // Sampled entries are removed by ResourceEntry equality so none is copied twice.
    HashSet<ResourceEntry> sampledEntries = new HashSet<>(sampleEntries);
    ArrayList<ResourceEntry> remaining = new ArrayList<>();
    for (ResourceEntry entry : entries) {
      if (!sampledEntries.contains(entry)) remaining.add(entry);
    }
    // Progress for the rest starts at the sampled bytes so the overall figure keeps rising across
    // both phases.
    OffsetProgress offsetSetup = new OffsetProgress(setup, sampledBytes, totalBytes);
    if (!useVerySmallWritePath) {
      copyResourceEntries(
          resourceDir,
          zip,
          remaining,
          opener,
          offsetSetup,
          totalBytes - sampledBytes,
          workerThreadCount);
      return;
    }
    // From here on, completedBytes counts only the remaining entries and OffsetProgress adds the
    // sampled bytes back.
    long remainingTotal = totalBytes - sampledBytes;
    if (remaining.isEmpty()) return;
    // At least one and at most 4 workers, also capped by the caller's count.
    int writeWorkers = Math.max(1, Math.min(MAX_WORKER_THREADS, workerThreadCount));
    ExecutorService pool = Executors.newFixedThreadPool(writeWorkers);
    ExecutorCompletionService<Long> writes = new ExecutorCompletionService<>(pool);
    // One set of locks is shared by every task in both passes.
    Object[] writeLocks = new Object[WRITER_LOCK_COUNT];
    for (int i = 0; i < writeLocks.length; i++) writeLocks[i] = new Object();
    try {
      int nextIndex = 0;
      long completedBytes = 0L;
      while (nextIndex < remaining.size()) {
        // Batches are bounded by entry count and by total bytes
        int batchStart = nextIndex;
        int batchEnd = nextIndex;
        long batchBytes = 0L;
        // Example with 200 KiB entries: 163 entries make 32600 KiB, and the 164th would make 32800
        // KiB, over 32768 KiB, so the batch holds 163.
        while (batchEnd < remaining.size()
            && batchEnd - batchStart < MAX_PENDING_WRITE_TASKS) {
          long nextSize = remaining.get(batchEnd).size;
          // The first entry of a batch is always admitted, so an entry over 32 MiB forms a batch
          // by itself instead of stalling the loop.
          if (batchEnd != batchStart
              && batchBytes + nextSize > MAX_PENDING_WRITE_BYTES) {
            break;
          }
          batchBytes += nextSize;
          batchEnd++;
        }
        // First pass prepares the batch, second pass saves it
        for (boolean writingPass : new boolean[] {false, true}) {
          offsetSetup.onProgress(
              writingPass ? "Saving verified resources" : "Preparing new game resources",
              completedBytes,
              remainingTotal);
          // Each pass runs over the whole batch before the next pass starts, so every entry is
          // prepared before any entry of the batch is saved.
          int submitted = batchStart;
          int finished = batchStart;
          while (finished < batchEnd) {
            // At most writeWorkers tasks are in flight; a new one is submitted only after take
            // returns a finished one.
            while (submitted < batchEnd
                && submitted - finished < writeWorkers) {
              ResourceEntry entry = remaining.get(submitted++);
              writes.submit(
                  new ResourceCopyTask(
                      writeLocks,
                      entry,
                      resourceDir,
                      writingPass,
                      opener,
                      zip));
            }
            // take returns tasks in completion order, and a task's failure is rethrown unchanged,
            // leaving the loop at once.
            long copiedBytes = (Long) getFutureResult(writes.take());
            finished++;
            // Only the saving pass adds bytes to progress, so the preparing pass does not count
            // data twice.
            if (writingPass) {
              completedBytes += copiedBytes;
              offsetSetup.onProgress(
                  "Saving verified resources", completedBytes, remainingTotal);
            }
          }
        }
        nextIndex = batchEnd;
      }
    } catch (InterruptedException e) {
      // The interrupt flag is set again before rethrowing so callers up the stack still see it.
      Thread.currentThread().interrupt();
      throw e;
    } finally {
      // Runs on success and failure, stopping any tasks still queued or running before returning.
      awaitShutdown(pool);
    }
  }

  /**
   * Brings resourceFile to the pack's expected size and SHA-256 by one resumable download or by
   * parallel ranges, and returns a fingerprint of the result.
   */
  public static FileFingerprint fetchResource(
      File resourceFile,
      ResourceManifest asset,
      ResourceSetup setup)
      throws IOException, InterruptedException, NoSuchAlgorithmException {
    int workerCount = workerThreadCount();
    // An already matching file is kept and only stale range pieces are removed.
    if (hasMatchingDigest(resourceFile, asset.checksum, asset.size)) {
      deleteRangeFiles(resourceFile);
      return new FileFingerprint(resourceFile, asset);
    }
    // ".part" is the file downloadResource resumes from, so it marks an unfinished single
    // download.
    File legacyFile = segmentFile(resourceFile, ".part");
    // Math.max(128, 8 MiB) is always 8 MiB, so packs under 8 MiB or machines with one worker use
    // the single download.
    if (workerCount < 2 || asset.size < Math.max(128L, DOWNLOAD_PARALLEL_THRESHOLD_BYTES)) {
      downloadWithRetries(resourceFile, asset, setup);
      deleteRangeFiles(resourceFile);
      return new FileFingerprint(resourceFile, asset);
    }
    // A partly downloaded single stream keeps being resumed rather than thrown away for ranges.
    if (legacyFile.length() > 0L) {
      downloadWithRetries(resourceFile, asset, setup);
      deleteRangeFiles(resourceFile);
      return new FileFingerprint(resourceFile, asset);
    }
    // The URL is checked once here before 128 range requests are made from it.
    requireHttpsUrl(asset.url);
    File[] segments = new File[DOWNLOAD_SEGMENT_COUNT];
    long[] expectedLengths = new long[DOWNLOAD_SEGMENT_COUNT];
    long[] existingLengths = new long[DOWNLOAD_SEGMENT_COUNT];
    long existingBytes = 0L;
    for (int i = 0; i < DOWNLOAD_SEGMENT_COUNT; i++) {
      segments[i] = segmentFile(resourceFile, ".range" + DOWNLOAD_SEGMENT_COUNT + "-" + i);
      // Range i covers bytes from i*size/128 up to (i+1)*size/128; for size 1000, range 0 has 7
      // bytes and range 1 has 15 - 7 = 8, and the parts always sum to size.
      expectedLengths[i] =
          ((i + 1L) * asset.size / DOWNLOAD_SEGMENT_COUNT)
              - (i * asset.size / DOWNLOAD_SEGMENT_COUNT);
      // A range file longer than its range is reset
      if (segments[i].length() > expectedLengths[i]) {
        // Opening a FileOutputStream without append truncates the file to zero bytes.
        new FileOutputStream(segments[i]).close();
      }
      existingLengths[i] = segments[i].length();
      existingBytes += existingLengths[i];
    }
    File joined = segmentFile(resourceFile, ".parallel-join");
    // A leftover joined file from an earlier run is emptied before joining again.
    if (joined.exists()) new FileOutputStream(joined).close();
    // Needs the bytes still to download plus a full joined copy; for size 1000 with 300 already
    // stored that is 700 + 1000 = 1700 bytes, plus the reserve.
    long joinNeeded = asset.size - existingBytes + asset.size;
    if (resourceFile.getParentFile()
        .getUsableSpace()
        < joinNeeded + PACK_FREE_SPACE_RESERVE) {
      downloadWithRetries(resourceFile, asset, setup);
      deleteFiles(segments);
      return new FileFingerprint(resourceFile, asset);
    }

    // Up to 4 threads serve the 128 range tasks from one queue.
    ExecutorService pool = Executors.newFixedThreadPool(
        Math.min(MAX_WORKER_THREADS, workerCount));
    ExecutorCompletionService<Void> tasks = new ExecutorCompletionService<>(pool);
    boolean rangeFailed = false;
    try {
      for (int i = 0; i < segments.length; i++) {
        tasks.submit(
            new RetryingChunkTask(
                segments, i, asset, expectedLengths, existingLengths, setup));
      }
      // Waits for all 128 tasks in completion order; the first failure stops the waiting and the
      // finally block stops the rest.
      for (int i = 0; i < segments.length; i++) getFutureResult(tasks.take());
    } catch (ResourceException error) {
      // A ResourceException from any range, such as a host answering 200 to a Range request,
      // switches to the single download.
      rangeFailed = true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw e;
    } finally {
      awaitShutdown(pool);
    }
    // A failed range download falls back to a single download
    if (rangeFailed) {
      downloadWithRetries(resourceFile, asset, setup);
      deleteFiles(segments);
      return new FileFingerprint(resourceFile, asset);
    }
    // The ranges are read back in index order as one stream, hashed and written to the joined file
    // with a sync.
    try (InputStream joinedInput =
            new SequenceInputStream(new FileStreamEnumeration(segments))) {
      writeVerifiedStream(
          joinedInput, joined, asset.checksum, asset.size, true);
    } catch (ResourceFormatException error) {
      // A hash or size mismatch of the joined data discards every range and the joined file, so
      // the next run starts from zero.
      deleteFiles(segments);
      if (joined.exists()) joined.delete();
      throw error;
    }
    // The verified joined file is renamed over resourceFile, and only then are the ranges deleted.
    replaceFile(joined, resourceFile);
    deleteFiles(segments);
    return new FileFingerprint(resourceFile, asset);
  }

  /**
   * Gives the same lowercase two-digit output as toHex2, formatting one byte at a time.
   */
  public static String toHex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

  /**
   * Refuses paths that are empty, absolute, contain backslashes, colons, tabs or line breaks, have
   * empty, "." or ".." components, or use a reserved name.
   */
  public static void validateResourcePath(String relativePath) throws IOException {
    if (relativePath.isEmpty()
        || relativePath.startsWith("/")
        || relativePath.contains("\\")
        || relativePath.contains(":")
        || relativePath.contains("\t")
        || relativePath.contains("\r")
        || relativePath.contains("\n")) {
      throw new IOException("Invalid resource path");
    }
    // The -1 limit keeps trailing empty parts, so "a/" and "a//b" both fail on an empty component.
    for (String component : relativePath.split("/", -1)) {
      if (component.isEmpty() || component.equals(".") || component.equals("..")) {
        throw new IOException("Unsafe resource path");
      }
    }
    // The reserved names keep index rows from overwriting the markers, receipt or staging folder.
    if (relativePath.startsWith(".prilebex-")
        || relativePath.equals(VERSION_MARKER)
        || relativePath.equals("PrilebexResourceVersion.dat")) {
      throw new IOException("Reserved resource path");
    }
  }

  /**
   * Resolves a checked relative path under targetDir and refuses it if it escapes or passes
   * through a symbolic link.
   */
  public static File resolveResourceFile(File targetDir, String relativePath)
      throws IOException {
    validateResourcePath(relativePath);
    File target = new File(targetDir, relativePath);
    // The separator is part of the prefix, so a sibling such as "game2" never matches a folder
    // named "game", and targetDir itself is never accepted.
    if (!target.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
      throw new IOException("Resource path escapes storage");
    }
    // Every existing level from the target up to targetDir is checked, catching a link even when
    // it points back inside storage.
    for (File candidate = target; candidate != null && !candidate.equals(targetDir);
        candidate = candidate.getParentFile()) {
      if (Files.isSymbolicLink(candidate.toPath())) {
        throw new IOException("Symbolic resource path");
      }
    }
    return target;
  }

  /**
   * Parses an unsigned decimal of 1 to 12 digits and refuses values over maxValue; "000123" gives
   * 123.
   */
  public static long parseLength(String value, long maxValue) throws IOException {
    // Twelve digits cannot overflow a long and the pattern rejects signs and spaces.
    if (!value.matches("[0-9]{1,12}")) throw new IOException("Invalid resource length");
    long parsed = Long.parseLong(value);
    if (parsed > maxValue) throw new IOException("Resource bound");
    return parsed;
  }

  /**
   * Copies entries into targetDir on a pool, keeping at most one task per worker in flight and
   * reporting bytes after each completion.
   */
  public static void copyResourceEntries(
      File targetDir,
      ZipFile zip,
      ArrayList<ResourceEntry> entries,
      ResourceOpener opener,
      ProgressListener setup,
      long totalBytes,
      int workerThreadCount)
      throws IOException, InterruptedException {
    // Returns before creating a pool when there is nothing to copy.
    if (entries.isEmpty()) return;
    int writeWorkers =
        Math.max(1, Math.min(MAX_WORKER_THREADS, workerThreadCount));
    ExecutorService pool = Executors.newFixedThreadPool(writeWorkers);
    ExecutorCompletionService<Long> writes = new ExecutorCompletionService<>(pool);
    Object[] writeLocks = new Object[WRITER_LOCK_COUNT];
    for (int i = 0; i < writeLocks.length; i++) writeLocks[i] = new Object();
    try {
      int nextIndex = 0;
      int finished = 0;
      long completedBytes = 0L;
      while (finished < entries.size()) {
        // A new task is submitted only while fewer than writeWorkers are unfinished.
        while (nextIndex < entries.size()
            && nextIndex - finished < writeWorkers) {
          writes.submit(
              new ResourceWriteTask(
                  writeLocks, entries.get(nextIndex++), targetDir, opener, zip));
        }
        // take blocks until some task ends; its byte count is added in completion order, not list
        // order.
        completedBytes += (Long) getFutureResult(writes.take());
        finished++;
        setup.onProgress("Preparing new game resources", completedBytes, totalBytes);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw e;
    } finally {
      // Always stops the pool, interrupting remaining tasks when one has failed.
      awaitShutdown(pool);
    }
  }

  /**
   * Parses the two header lines into a ResourceManifest with no entries; parseIndex adds the rows.
   */
  public static ResourceManifest parseIndexHeader(byte[] indexBytes)
      throws IOException, NoSuchAlgorithmException {
    // Empty input and input over 8 MiB are refused before decoding.
    if (indexBytes.length == 0 || indexBytes.length > MAX_INDEX_BYTES) {
      throw new IOException("Resource index bound");
    }
    String index = new String(indexBytes, StandardCharsets.UTF_8);
    // A header needs two complete lines and the index must end with a newline.
    int firstLineEnd = index.indexOf('\n');
    int secondLineEnd =
        firstLineEnd < 0 ? -1 : index.indexOf('\n', firstLineEnd + 1);
    if (firstLineEnd < 0 || secondLineEnd < 0 || !index.endsWith("\n")) {
      throw new IOException("Resource index format");
    }
    // Line one is magic and version code, plus a base digest for the second format; line two is
    // pack digest, pack size and URL.
    String[] firstLine = index.substring(0, firstLineEnd).split("\t", -1);
    String[] sourceLine = index.substring(firstLineEnd + 1, secondLineEnd).split("\t", -1);
    // The legacy form has exactly two fields and the newer form exactly three; any other count
    // fails.
    boolean legacy =
        firstLine.length == 2 && firstLine[0].equals(RESOURCE_INDEX_MAGIC_1);
    boolean hasBaseDigest =
        firstLine.length == 3
            && firstLine[0].equals(RESOURCE_INDEX_MAGIC_2)
            && firstLine[2].matches("[a-f0-9]{64}");
    // The pack digest on line two must be 64 lowercase hex characters.
    if ((!legacy && !hasBaseDigest) || sourceLine.length != 3 || !sourceLine[0].matches("[a-f0-9]{64}")) {
      throw new IOException("Resource header");
    }
    // The version code must be at most nine digits and at least 267.
    int versionCode = (int) parseLength(firstLine[1], 999_999_999L);
    if (versionCode < 267) throw new IOException("Resource version");
    long sourceSize = parseLength(sourceLine[1], MAX_RESOURCE_SIZE * 16L);
    // An empty URL is allowed here; downloadResource refuses it when a download is attempted.
    if (!sourceLine[2].isEmpty()) requireHttpsUrl(sourceLine[2]);
    // The SHA-256 of the whole index becomes the manifest digest, used as the receipt and in the
    // staging folder name.
    return new ResourceManifest(
        versionCode,
        sourceLine[0],
        sourceSize,
        sourceLine[2],
        toHex(MessageDigest.getInstance("SHA-256").digest(indexBytes)),
        hasBaseDigest ? firstLine[2] : "",
        Collections.emptyList(),
        0L);
  }

  /**
   * Parses the header and then each resource row, checking paths, duplicates, case aliases,
   * executables and size bounds.
   */
  public static ResourceManifest parseIndex(byte[] indexBytes)
      throws IOException, NoSuchAlgorithmException {
    ResourceManifest header = parseIndexHeader(indexBytes);
    // Because the index ends with a newline, the -1 split leaves an empty last element that the
    // loop stops before.
    String[] lines = new String(indexBytes, StandardCharsets.UTF_8).split("\n", -1);
    // Four elements mean two header lines, one row and the final empty part, so at least one row
    // is required.
    if (lines.length < 4) throw new IOException("Resource index format");
    ArrayList<ResourceEntry> parsedEntries = new ArrayList<>();
    HashSet<String> seenPaths = new HashSet<>();
    HashMap<String, String> caseFoldedAliases = new HashMap<>();
    long totalBytes = 0L;
    // Rows start after the two header lines.
    for (int i = 2; i < lines.length - 1; i++) {
      String[] parts = lines[i].split("\t", -1);
      // A row is digest, size, a B or P flag and the path.
      if (parts.length != 4
          || !parts[0].matches("[a-f0-9]{64}")
          || (!parts[2].equals("B") && !parts[2].equals("P"))) {
        throw new IOException("Resource row");
      }
      validateResourcePath(parts[3]);
      // Exact duplicate paths are refused.
      if (!seenPaths.add(parts[3])) throw new IOException("Duplicate resource path");
      // Paths differing only in case must describe the same content
      String caseKey = parts[3].toLowerCase(Locale.ROOT);
      // Each lowercased path keeps the first digest and size seen, so "A.png" and "a.png" may only
      // appear together with identical content.
      String prior = caseFoldedAliases.put(caseKey, parts[0] + ":" + parts[1]);
      if (prior != null && !prior.equals(parts[0] + ":" + parts[1])) {
        throw new IOException("Conflicting case alias");
      }
      // Files with executable or script extensions must be flagged B.
      if (parts[3].matches("(?i).*\\.(dex|so|jar|apk|lua|luac)$") && !parts[2].equals("B")) {
        throw new IOException("Executable resource must remain bundled");
      }
      // Each row is capped at 256 MiB before being added to the total.
      long size = parseLength(parts[1], MAX_RESOURCE_SIZE);
      totalBytes += size;
      // The total is checked after adding each row, so an index stops at the first row that would
      // pass 4 GiB.
      if (totalBytes > MAX_RESOURCE_TOTAL_SIZE
          || parsedEntries.size() >= MAX_RESOURCE_ENTRIES) {
        throw new IOException("Resource total bound");
      }
      // The third argument is true only for rows flagged B.
      parsedEntries.add(new ResourceEntry(parts[0], size, parts[2].equals("B"), parts[3]));
    }
    return new ResourceManifest(
        header.formatVersion,
        header.checksum,
        header.size,
        header.url,
        header.digest,
        header.baseDigest,
        parsedEntries,
        totalBytes);
  }

  /**
   * Accepts only https URLs with a host and no user info or fragment.
   */
  public static URL requireHttpsUrl(String value) throws IOException {
    // A malformed string throws MalformedURLException, which is an IOException.
    URL url = new URL(value);
    if (!url.getProtocol().equals("https")
        || url.getHost().isEmpty()
        || url.getUserInfo() != null
        || url.getRef() != null) {
      throw new IOException("HTTPS resource URL required");
    }
    return url;
  }

  public static boolean hasMatchingDigest(
      File target,
      String expectedSha256,
      long expectedSize)
      throws IOException, NoSuchAlgorithmException {
    // Cheap checks run first, so a missing file, wrong size or symbolic link returns false without
    // hashing.
    if (!target.isFile() || target.length() != expectedSize || Files.isSymbolicLink(target.toPath())) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(target)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
    }
    return toHex(digest.digest()).equals(expectedSha256);
  }

  /**
   * Creates output's parent folders; output must have a parent path.
   */
  public static void ensureParentDirectory(File output) throws IOException {
    File parent = output.getParentFile();
    // The second isDirectory accepts a folder that another thread created after the first check,
    // which makes mkdirs return false.
    if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("Storage unavailable");
    }
  }

  /**
   * Copies raw into output, truncating it first, and fails unless the byte count and optional
   * SHA-256 match exactly.
   */
  public static void writeVerifiedStream(
      InputStream raw,
      File output,
      String expectedSha256,
      long expectedSize,
      boolean sync)
      throws IOException, NoSuchAlgorithmException {
    ensureParentDirectory(output);
    // A null checksum skips the digest check, the size is always checked
    MessageDigest digest =
        expectedSha256 == null ? null : MessageDigest.getInstance("SHA-256");
    long bytesWritten = 0L;
    try (FileOutputStream out = new FileOutputStream(output)) {
      byte[] buffer = new byte[WRITE_BUFFER_BYTES];
      for (int read; (read = raw.read(buffer)) != -1; ) {
        // Checked on every chunk, so an interrupted worker stops within one 64 KiB buffer.
        checkInterrupted();
        bytesWritten += read;
        // Overlong input fails as soon as it passes the size, with a plain IOException.
        if (bytesWritten > expectedSize) {
          throw new IOException("Resource exceeds expected size");
        }
        out.write(buffer, 0, read);
        if (digest != null) digest.update(buffer, 0, read);
      }
      // With sync set the data reaches storage before the file is closed and then renamed by the
      // caller.
      if (sync) out.getFD().sync();
    }
    // A short stream or wrong hash throws ResourceFormatException, which fetchResource catches to
    // discard every range; the partial output is left on disk.
    if (bytesWritten != expectedSize
        || (digest != null && !toHex(digest.digest()).equals(expectedSha256))) {
      throw new ResourceFormatException("Resource content differs");
    }
  }

    /**
     * Holds the digest of the last fully installed index.
     */
    private static final String RECEIPT_FILE = ".prilebex-delivery-receipt";
    private static final String VERSION_FILE = "VersionCode.dat";
    /**
     * 64 MiB kept free above the bytes each download or install writes.
     */
    private static final long PACK_FREE_SPACE_RESERVE = 67108864L;
    /**
     * Number of range slices used by downloadRangeSegment and deleteRangeFiles.
     */
    private static final int PARALLEL_CONNECTIONS = 128;

/**
 * Writes input to output + ".part", verifies size and hash, then atomically renames it over
 * output.
 */
public static void writeVerifiedResource(InputStream input, File output, ResourceManifest manifest,
            ResourceSetup setup) throws IOException, NoSuchAlgorithmException {
        File part = new File(output.getPath() + ".part");
        // Wrapping input in the try closes it on every path, including failures.
        try (InputStream source = input) {
            ensureParentDirectory(part);
            if (Files.isSymbolicLink(part.toPath())) {
                throw new IOException("Invalid download storage");
            }
            // Space for the full resource plus the reserve must be free before writing starts.
            if (part.getParentFile().getUsableSpace() < manifest.size + PACK_FREE_SPACE_RESERVE) {
                throw new IOException("Not enough storage for the resource file");
            }
            writeVerifiedStream(source, part, manifest.checksum, manifest.size, true);
        }
        replaceFile(part, output);
        // Reports completion with done equal to total only after the rename succeeded.
        setup.onProgress("Resource file verified", manifest.size, manifest.size);
    }

    /**
     * Replaces a marker file atomically through a ".delivery-new" side file.
     */
    public static void writeMarkerFile(File target, String value)
            throws IOException, NoSuchAlgorithmException {
        File pending = new File(target.getPath() + ".delivery-new");
        if (Files.isSymbolicLink(pending.toPath())) {
            throw new IOException("Invalid marker storage");
        }
        // Markers are stored as US-ASCII, matching how readMarkerFile decodes them.
        byte[] content = value.getBytes(StandardCharsets.US_ASCII);
        try (InputStream source = new ByteArrayInputStream(content)) {
            // The expected hash is taken from the content itself, so writeVerifiedStream only
            // confirms the bytes reached the file intact.
            String digest = toHex(MessageDigest.getInstance("SHA-256").digest(content));
            writeVerifiedStream(source, pending, digest, content.length, true);
        }
        // Readers see either the old marker or the new one, never a half-written file.
        replaceFile(pending, target);
    }

    /**
     * Moves source over target in one step, replacing any existing file.
     */
    public static void replaceFile(File source, File target) throws IOException {
        ensureParentDirectory(target);
        // ATOMIC_MOVE fails with AtomicMoveNotSupportedException when source and target are on
        // different file systems, so side files are kept next to or under their targets.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns a marker's trimmed text, or an empty string when it does not exist.
     */
    public static String readMarkerFile(File marker) throws IOException {
        if (!marker.exists()) {
            return "";
        }
        // Markers over 128 bytes or that are symbolic links are refused rather than read.
        if (Files.isSymbolicLink(marker.toPath()) || marker.length() > 128L) {
            throw new IOException("Invalid installation marker");
        }
        // trim drops surrounding whitespace such as a trailing newline.
        return new String(Files.readAllBytes(marker.toPath()),
                StandardCharsets.US_ASCII).trim();
    }

    /**
     * All five conditions must hold. The receipt matches, the recorded version is present and lies
     * between formatVersion and versionCode, and the resource version marker equals
     * formatVersion.
     */
    public static boolean isReceiptAuthorized(File root, ResourceManifest manifest,
            int versionCode) throws IOException {
        // Example: formatVersion 300 and versionCode 310 with recorded "305" pass the range
        // checks, and the result is true only if the receipt equals the digest and the revision
        // marker reads "300".
        String recorded = readMarkerFile(new File(root, VERSION_FILE));
        return readMarkerFile(new File(root, RECEIPT_FILE)).equals(manifest.digest)
            && !recorded.isEmpty()
            && parseLength(recorded, 999999999L) >= manifest.formatVersion
            && parseLength(recorded, 999999999L) <= versionCode
            && readMarkerFile(new File(root, "PrilebexResourceVersion.dat"))
            .equals(Integer.toString(manifest.formatVersion));
    }

    /**
     * Confirms the receipt covers this APK and then records its version code.
     */
    public static void ensureAuthorized(File root, ResourceManifest manifest, int versionCode)
            throws IOException, NoSuchAlgorithmException {
        if (versionCode < manifest.formatVersion
                || !isReceiptAuthorized(root, manifest, versionCode)) {
            throw new IOException("Resource receipt does not authorize this APK");
        }
        // The marker is rewritten only when it differs; for a recorded 305 and a running 310 it
        // becomes "310".
        if (!readMarkerFile(new File(root, VERSION_FILE)).equals(Integer.toString(versionCode))) {
            writeMarkerFile(new File(root, VERSION_FILE), Integer.toString(versionCode));
        }
    }

    /**
     * Returns the rows that are new or changed since the installed index, or every row when no
     * authorized predecessor applies.
     */
    public static List<ResourceEntry> listChangedEntries(File root, ResourceManifest manifest,
            ResourceManifest current, int versionCode) throws IOException {
        // A delta is used only if this index names the installed one's digest as its base and that
        // installed index is still authorized.
        if (current == null || manifest.baseDigest.isEmpty()
                || !manifest.baseDigest.equals(current.digest)
                || !isReceiptAuthorized(root, current, versionCode)) {
            return manifest.entries;
        }
        // A base with a higher revision than the new index is refused.
        if (current.formatVersion > manifest.formatVersion) {
            throw new IOException("Resource revision downgrade refused");
        }
        HashMap<String, ResourceEntry> currentNames =
                new HashMap<String, ResourceEntry>();
        for (ResourceEntry entry : current.entries) {
            currentNames.put(entry.name, entry);
        }
        ArrayList<ResourceEntry> changed = new ArrayList<ResourceEntry>();
        // Names found only in the older index are not returned, so their files are left in place.
        for (ResourceEntry entry : manifest.entries) {
            ResourceEntry previous = currentNames.get(entry.name);
            // A row counts as changed when its name is new or its digest or size differs.
            if (previous == null || !previous.checksum.equals(entry.checksum)
                    || previous.size != entry.size) {
                changed.add(entry);
            }
        }
        return changed;
    }

    /**
     * Appends one byte range of the pack to its piece file, resuming after what is already stored.
     */
    public static void downloadRangeSegment(final File part, final ResourceManifest manifest,
            final int segment, final long segmentSize, final long[] progress,
            final ProgressListener listener) throws IOException {
        checkInterrupted();
        // The piece file must not be longer than segmentSize; fetchResource truncates longer ones
        // first.
        long done = part.length();
        // A complete piece is left as is without any request.
        if (done == segmentSize) {
            return;
        }
        // Each segment covers an equal slice of the resource; resume after what is already stored.
        long rangeStart = segment * manifest.size / PARALLEL_CONNECTIONS + done;
        // For size 1000, segment 1 spans 1*1000/128 = 7 to 2*1000/128 - 1 = 14; with 3 bytes
        // stored the request becomes "bytes=10-14".
        long rangeEnd = (segment + 1) * manifest.size / PARALLEL_CONNECTIONS - 1;
        HttpURLConnection connection = (HttpURLConnection) requireHttpsUrl(manifest.url)
                .openConnection();
        // Redirects are not followed, so a 3xx reply fails the status checks below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        // Identity encoding is requested so byte offsets match the stored file.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
        try {
            int status = connection.getResponseCode();
            // A 200 means the host ignored Range; this ResourceException makes fetchResource fall
            // back to one download.
            if (status == HttpURLConnection.HTTP_OK) {
                throw new ResourceException("Resource host does not support ranged downloads");
            }
            // These statuses become HttpUnavailableException, which isRetryable accepts.
            if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                    || status == 429
                    || status == HttpURLConnection.HTTP_INTERNAL_ERROR
                    || status == HttpURLConnection.HTTP_BAD_GATEWAY
                    || status == HttpURLConnection.HTTP_UNAVAILABLE
                    || status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                throw new HttpUnavailableException(status);
            }
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Resource host returned HTTP " + status);
            }
            // The reply must name exactly the requested range and total size, for example "bytes
            // 10-14/1000".
            String range = "bytes " + rangeStart + "-" + rangeEnd + "/" + manifest.size;
            if (!range.equals(connection.getHeaderField("Content-Range"))) {
                throw new IOException("Resource range differs");
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException("Resource encoding differs");
            }
            // getContentLengthLong is -1 when the length is unknown, which is allowed; a known
            // length must equal the bytes still missing.
            long length = connection.getContentLengthLong();
            if (length >= 0L && length != segmentSize - done) {
                throw new IOException("Resource response length differs");
            }
            // The piece is opened for appending so stored bytes are kept.
            try (InputStream source = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(part, true)) {
                byte[] buffer = new byte[WRITE_BUFFER_BYTES];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    checkInterrupted();
                    done += read;
                    if (done > segmentSize) {
                        throw new IOException("Resource range exceeds signed size");
                    }
                    out.write(buffer, 0, read);
                    // All range tasks share one progress array, so updates and the sum are made
                    // while holding its lock.
                    synchronized (progress) {
                        progress[segment] = done;
                        long total = 0L;
                        for (long value : progress) {
                            total += value;
                        }
                        listener.onProgress("Downloading game resources", total, manifest.size);
                    }
                }
                // After a sync the file must be exactly segmentSize; a short reply throws
                // EOFException, which isRetryable accepts.
                out.getFD().sync();
                if (part.length() != segmentSize) {
                    throw new EOFException("Resource range interrupted");
                }
            }
        } catch (Throwable error) {
            // The connection is dropped on any failure before the error is rethrown unchanged.
            connection.disconnect();
            throw error;
        }
    }

    /**
     * Builds a sibling path for a download piece and refuses symbolic links or existing
     * non-regular files.
     */
    public static File segmentFile(File resourceFile, String suffix) throws IOException {
        File file = new File(resourceFile.getPath() + suffix);
        ensureParentDirectory(file);
        if (Files.isSymbolicLink(file.toPath()) || (file.exists() && !file.isFile())) {
            throw new IOException("Invalid parallel download storage");
        }
        return file;
    }

    /**
     * True when an authorized predecessor exists and every changed row is external, so no pack
     * entry is needed.
     */
    public static boolean isResourceComplete(File root, ResourceManifest manifest,
            ResourceManifest current, int versionCode) throws IOException {
        if (current == null || manifest.baseDigest.isEmpty()
                || !manifest.baseDigest.equals(current.digest)
                || !isReceiptAuthorized(root, current, versionCode)) {
            return false;
        }
        // Any changed row that is not external means the pack must be opened.
        for (ResourceEntry entry : listChangedEntries(root, manifest, current, versionCode)) {
            if (!entry.external) {
                return false;
            }
        }
        return true;
    }
    /**
     * Deletes only regular files that are not symbolic links; failed deletes are ignored.
     */
    public static void deleteFiles(File[] files) {
        for (File file : files) {
            if (file.isFile() && !Files.isSymbolicLink(file.toPath())) {
                file.delete();
            }
        }
    }

    /**
     * Removes every range piece of resourceFile whether or not it exists.
     */
    public static void deleteRangeFiles(File resourceFile) {
        File[] files = new File[PARALLEL_CONNECTIONS];
        for (int index = 0; index < files.length; index++) {
            // Names run from resourceFile + ".range128-0" to resourceFile + ".range128-127".
            files[index] = new File(resourceFile.getPath() + ".range" + PARALLEL_CONNECTIONS + "-" + index);
        }
        deleteFiles(files);
    }
    /**
     * Network drops, timeouts, lookup failures, short transfers and busy-host replies count as
     * transient.
     */
    public static boolean isRetryable(IOException error) {
        return error instanceof SocketTimeoutException
                || error instanceof SocketException
                || error instanceof UnknownHostException
                || error instanceof EOFException
                || error instanceof HttpUnavailableException;
    }

    /**
     * Runs downloadResource up to three times, resuming from the .part file between tries.
     */
    public static void downloadWithRetries(File output, ResourceManifest manifest,
            ResourceSetup setup) throws IOException, InterruptedException,
            NoSuchAlgorithmException {
        for (int attempt = 0; ; attempt++) {
            try {
                downloadResource(output, manifest, setup);
                return;
            } catch (IOException error) {
                // Attempts 0, 1 and 2 are made; a non-transient error or the third failure is
                // thrown.
                if (!isRetryable(error) || attempt >= 2) {
                    throw error;
                }
                File part = new File(output.getPath() + ".part");
                // Shows the bytes already kept in .part, capped at the full size.
                setup.onProgress("Reconnecting to download game resources",
                        Math.min(part.length(), manifest.size), manifest.size);
                try {
                    // Waits 1 s after the first failure and 2 s after the second.
                    Thread.sleep(1000L * (attempt + 1));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw interrupted;
                }
            }
        }
    }

    /**
     * Downloads the pack into output + ".part", resuming when possible, and renames it over output
     * only after size and hash match.
     */
    public static void downloadResource(File output, ResourceManifest manifest,
            ResourceSetup setup) throws IOException, NoSuchAlgorithmException {
        long expectedSize = manifest.size;
        // An output that already matches needs no request.
        if (hasMatchingDigest(output, manifest.checksum, expectedSize)) {
            return;
        }
        String resourceUrl = manifest.url;
        // An empty URL from the index cannot be downloaded and fails here.
        if (resourceUrl.isEmpty()) {
            throw new IOException("Resource download hosting is not configured for this test build");
        }
        File part = new File(output.getPath() + ".part");
        ensureParentDirectory(part);
        // done is how many bytes the .part already holds and is used as the resume offset.
        long done = part.isFile() ? part.length() : 0L;
        if (Files.isSymbolicLink(part.toPath())) {
            throw new IOException("Invalid download storage");
        }
        // A .part longer than the pack is emptied and the download restarts.
        if (done > expectedSize) {
            new FileOutputStream(part).close();
            done = 0L;
        }
        // A complete .part is promoted if its hash matches, otherwise emptied and fetched again.
        if (done == expectedSize) {
            if (hasMatchingDigest(part, manifest.checksum, expectedSize)) {
                replaceFile(part, output);
                return;
            }
            new FileOutputStream(part).close();
            done = 0L;
        }
        // Only the missing bytes plus the reserve need to be free.
        long required = expectedSize - done + PACK_FREE_SPACE_RESERVE;
        if (part.getParentFile().getUsableSpace() < required) {
            throw new IOException("Not enough free storage to download resources");
        }
        HttpURLConnection connection = (HttpURLConnection) requireHttpsUrl(resourceUrl)
                .openConnection();
        // Redirects are not followed, so a 3xx reply fails the status checks below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        // A Range header is sent only when resuming; a fresh download asks for the whole file.
        if (done > 0L) {
            connection.setRequestProperty("Range", "bytes=" + done + "-");
        }
        try {
            int status = connection.getResponseCode();
            // Appending requires a 206 and a non-empty .part; the Content-Range must then name
            // exactly the rest of the file.
            boolean append = status == HttpURLConnection.HTTP_PARTIAL && done > 0L;
            if (append) {
                String range = "bytes " + done + "-" + (expectedSize - 1L)
                        + "/" + expectedSize;
                if (!range.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("Resource resume range differs");
                }
            } else if (status != HttpURLConnection.HTTP_OK) {
                // These busy-host statuses throw HttpUnavailableException so downloadWithRetries
                // tries again.
                if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                        || status == 429
                        || status == HttpURLConnection.HTTP_INTERNAL_ERROR
                        || status == HttpURLConnection.HTTP_BAD_GATEWAY
                        || status == HttpURLConnection.HTTP_UNAVAILABLE
                        || status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    throw new HttpUnavailableException(status);
                }
                throw new IOException("Resource host returned HTTP " + status);
            } else {
                // A 200 sends the whole file, so the count restarts and the .part is opened
                // without append, truncating it.
                done = 0L;
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException("Resource encoding differs");
            }
            long length = connection.getContentLengthLong();
            // A known length must match the bytes still expected; -1 means unknown and is allowed.
            if (length >= 0L && length != expectedSize - done) {
                throw new IOException("Resource response length differs");
            }
            // The .part is appended to only when resuming with a 206, otherwise rewritten from the
            // start.
            try (InputStream source = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[WRITE_BUFFER_BYTES];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    done += read;
                    if (done > expectedSize) {
                        throw new IOException("Resource download exceeds signed size");
                    }
                    out.write(buffer, 0, read);
                    setup.onProgress("Downloading game resources", done, manifest.size);
                }
                // Short data throws EOFException after the sync, which keeps the .part so a retry
                // resumes.
                out.getFD().sync();
                if (part.length() != expectedSize) {
                    throw new EOFException("Resource download interrupted; retry to resume");
                }
            }
            // A complete file with the wrong hash is emptied and a plain IOException is thrown,
            // which isRetryable does not accept.
            if (!hasMatchingDigest(part, manifest.checksum, expectedSize)) {
                new FileOutputStream(part).close();
                throw new IOException("Downloaded resource pack verification failed; retry");
            }
            replaceFile(part, output);
        } finally {
            // The connection is closed on success and on failure.
            connection.disconnect();
        }
    }

}
