package com.prilebex.shield.internal;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Installs game resource files by writing to a side file, checking its size and SHA-256 digest,
 * then renaming it over the target. Ranged downloads use PARALLEL_CONNECTIONS equal slices.
 */
public abstract class GameResourceInstaller {
    private static final String RECEIPT_FILE = ".prilebex-delivery-receipt";
    private static final String VERSION_FILE = "VersionCode.dat";
    /**
     * Free space kept beyond the bytes still to be written (64 MiB).
     */
    private static final long PACK_FREE_SPACE_RESERVE = 67108864L;
    private static final int PARALLEL_CONNECTIONS = 128;

/**
 * The input is closed even when a check fails. The output is replaced only after the ".part" copy
 * passes digest and size checks.
 */
public static void writeVerifiedResource(InputStream input, File output, ResourceManifest manifest,
            ResourceSetup setup) throws IOException, NoSuchAlgorithmException {
        File part = new File(output.getPath() + ".part");
        ensureParentDirectory(part);
        try (InputStream source = input) {
            if (Files.isSymbolicLink(part.toPath())) {
                throw new IOException("Invalid download storage");
            }
            // Checks the full size plus the reserve, because the stream is always written from the
            // start.
            if (part.getParentFile().getUsableSpace() < manifest.size + PACK_FREE_SPACE_RESERVE) {
                throw new IOException("Not enough storage for the resource file");
            }
            writeVerifiedStream(source, part, manifest.digest, manifest.size, true);
        }
        replaceFile(part, output);
        // Progress is reported as complete only after the rename has succeeded.
        setup.onProgress("Resource file verified", manifest.size, manifest.size);
    }

    /**
     * Markers go through the same verified write and atomic rename, so a reader never sees a
     * half-written marker.
     */
    public static void writeMarkerFile(File target, String value)
            throws IOException, NoSuchAlgorithmException {
        File pending = new File(target.getPath() + ".delivery-new");
        if (Files.isSymbolicLink(pending.toPath())) {
            throw new IOException("Invalid marker storage");
        }
        byte[] content = value.getBytes(StandardCharsets.US_ASCII);
        try (InputStream source = new ByteArrayInputStream(content)) {
            // The digest is taken from the bytes themselves, so the check only catches write or
            // length errors.
            String digest = toHex(MessageDigest.getInstance("SHA-256").digest(content));
            writeVerifiedStream(source, pending, digest, content.length, true);
        }
        replaceFile(pending, target);
    }

    /**
     * With ATOMIC_MOVE, readers see either the old file or the new one. Files.move throws if the
     * file system cannot do an atomic rename.
     */
    public static void replaceFile(File source, File target) throws IOException {
        ensureParentDirectory(target);
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A missing marker reads as "". Links and files over 128 bytes are rejected, and surrounding
     * whitespace is trimmed.
     */
    public static String readMarkerFile(File marker) throws IOException {
        if (!marker.exists()) {
            return "";
        }
        if (Files.isSymbolicLink(marker.toPath()) || marker.length() > 128L) {
            throw new IOException("Invalid installation marker");
        }
        return new String(Files.readAllBytes(marker.toPath()),
                StandardCharsets.US_ASCII).trim();
    }

    /**
     * All five conditions must hold. The receipt matches, the recorded version is present and lies
     * between minimumVersion and versionCode, and the resource version marker equals
     * minimumVersion.
     */
    public static boolean isReceiptAuthorized(File root, ResourceManifest manifest,
            int versionCode) throws IOException {
        String recorded = readMarkerFile(new File(root, VERSION_FILE));
        return readMarkerFile(new File(root, RECEIPT_FILE)).equals(manifest.receipt)
            && !recorded.isEmpty()
            && parseBoundedLong(recorded, 999999999L) >= manifest.minimumVersion
            && parseBoundedLong(recorded, 999999999L) <= versionCode
            && readMarkerFile(new File(root, "PrilebexResourceVersion.dat"))
            .equals(Integer.toString(manifest.minimumVersion));
    }

    public static void ensureAuthorized(File root, ResourceManifest manifest, int versionCode)
            throws IOException, NoSuchAlgorithmException {
        if (versionCode < manifest.minimumVersion
                || !isReceiptAuthorized(root, manifest, versionCode)) {
            throw new IOException("Resource receipt does not authorize this APK");
        }
        // The version marker is rewritten only when it differs, which avoids a write on every
        // launch.
        if (!readMarkerFile(new File(root, VERSION_FILE)).equals(Integer.toString(versionCode))) {
            writeMarkerFile(new File(root, VERSION_FILE), Integer.toString(versionCode));
        }
    }

    /**
     * With no authorized install that this manifest names as its predecessor, every entry counts
     * as changed.
     */
    public static List<ResourceEntry> listChangedEntries(File root, ResourceManifest manifest,
            ResourceManifest current, int versionCode) throws IOException {
        if (current == null || manifest.previousReceipt.isEmpty()
                || !manifest.previousReceipt.equals(current.receipt)
                || !isReceiptAuthorized(root, current, versionCode)) {
            return manifest.entries;
        }
        // An installed revision that needs a newer APK than the incoming manifest is refused
        // rather than replaced.
        if (current.minimumVersion > manifest.minimumVersion) {
            throw new IOException("Resource revision downgrade refused");
        }
        HashMap<String, ResourceEntry> currentNames =
                new HashMap<String, ResourceEntry>();
        for (ResourceEntry entry : (List<ResourceEntry>) current.entries) {
            currentNames.put(entry.name, entry);
        }
        ArrayList<ResourceEntry> changed = new ArrayList<ResourceEntry>();
        // An entry counts as changed when it is new, or when its checksum or size differs. Entries
        // dropped from the manifest are not returned.
        for (ResourceEntry entry : (List<ResourceEntry>) manifest.entries) {
            ResourceEntry previous = currentNames.get(entry.name);
            if (previous == null || !previous.checksum.equals(entry.checksum)
                    || previous.size != entry.size) {
                changed.add(entry);
            }
        }
        return changed;
    }

    public static void downloadRangeSegment(final File part, final ResourceManifest manifest,
            final int segment, final long segmentSize, final long[] progress,
            final ProgressListener listener) throws IOException {
        checkInterrupted();
        long done = part.length();
        // An already full segment file needs no request, so a resumed run skips finished slices.
        if (done == segmentSize) {
            return;
        }
        // Each segment covers an equal slice of the resource; resume after what is already stored.
        long rangeStart = segment * manifest.size / PARALLEL_CONNECTIONS + done;
        long rangeEnd = (segment + 1) * manifest.size / PARALLEL_CONNECTIONS - 1;
        HttpURLConnection connection = (HttpURLConnection) requireHttpsUrl(manifest.url)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
        try {
            int status = connection.getResponseCode();
            // A 200 means the Range header was ignored, and the whole file would be written into
            // one slice.
            if (status == HttpURLConnection.HTTP_OK) {
                throw new ResourceException("Resource host does not support ranged downloads");
            }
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
            String range = "bytes " + rangeStart + "-" + rangeEnd + "/" + manifest.size;
            // The Content-Range header must match byte for byte, so data from any other offset or
            // total size is rejected.
            if (!range.equals(connection.getHeaderField("Content-Range"))) {
                throw new IOException("Resource range differs");
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException("Resource encoding differs");
            }
            long length = connection.getContentLengthLong();
            if (length >= 0L && length != segmentSize - done) {
                throw new IOException("Resource response length differs");
            }
            try (InputStream source = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(part, true)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    checkInterrupted();
                    done += read;
                    if (done > segmentSize) {
                        throw new IOException("Resource range exceeds signed size");
                    }
                    out.write(buffer, 0, read);
                    // Segments share the progress array, so the update and the sum over all slices
                    // happen under its lock.
                    synchronized (progress) {
                        progress[segment] = done;
                        long total = 0L;
                        for (long value : progress) {
                            total += value;
                        }
                        listener.onProgress("Downloading game resources", total, manifest.size);
                    }
                }
                // The file is synced before its length is checked, so the check sees data that has
                // reached storage.
                out.getFD().sync();
                if (part.length() != segmentSize) {
                    throw new EOFException("Resource range interrupted");
                }
            }
        } catch (Throwable error) {
            // On any failure the connection is dropped before the error is rethrown.
            connection.disconnect();
            throw error;
        }
    }

    public static File segmentFile(File part, String suffix) throws IOException {
        File file = new File(part.getPath() + suffix);
        ensureParentDirectory(file);
        // Rejects links and non-regular files already sitting at the slice path.
        if (Files.isSymbolicLink(file.toPath()) || (file.exists() && !file.isFile())) {
            throw new IOException("Invalid parallel download storage");
        }
        return file;
    }

    public static boolean isResourceComplete(File root, ResourceManifest manifest,
            ResourceManifest current, int versionCode) throws IOException {
        if (current == null || manifest.previousReceipt.isEmpty()
                || !manifest.previousReceipt.equals(current.receipt)
                || !isReceiptAuthorized(root, current, versionCode)) {
            return false;
        }
        for (ResourceEntry entry : listChangedEntries(root, manifest, current, versionCode)) {
            if (!entry.external) {
                return false;
            }
        }
        return true;
    }
    public static void deleteFiles(File[] files) {
        for (File file : files) {
            // File.isFile follows links, so the separate link check keeps a link's target from
            // being deleted.
            if (file.isFile() && !Files.isSymbolicLink(file.toPath())) {
                file.delete();
            }
        }
    }

    public static void deleteRangeFiles(File part) {
        File[] files = new File[PARALLEL_CONNECTIONS];
        for (int index = 0; index < files.length; index++) {
            // Names run from part + ".range128-0" to part + ".range128-127".
            files[index] = new File(part.getPath() + ".range" + PARALLEL_CONNECTIONS + "-" + index);
        }
        deleteFiles(files);
    }
    /**
     * Short downloads are raised as EOFException, so they fall here and resume from the ".part"
     * file.
     */
    public static boolean isRetryable(IOException error) {
        return error instanceof SocketTimeoutException
                || error instanceof SocketException
                || error instanceof UnknownHostException
                || error instanceof EOFException
                || error instanceof HttpUnavailableException;
    }

    public static void downloadWithRetries(File output, ResourceManifest manifest,
            ResourceSetup setup) throws IOException, InterruptedException,
            NoSuchAlgorithmException {
        for (int attempt = 0; ; attempt++) {
            try {
                downloadResource(output, manifest, setup);
                return;
            } catch (IOException error) {
                // Three attempts in all, with waits of 1 s and then 2 s. Errors that cannot be
                // retried are rethrown at once.
                if (!isRetryable(error) || attempt >= 2) {
                    throw error;
                }
                File part = new File(output.getPath() + ".part");
                setup.onProgress("Reconnecting to download game resources",
                        Math.min(part.length(), manifest.size), manifest.size);
                try {
                    Thread.sleep(1000L * (attempt + 1));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before rethrowing, so callers can still see the
                    // cancellation.
                    Thread.currentThread().interrupt();
                    throw interrupted;
                }
            }
        }
    }

    public static void downloadResource(File output, ResourceManifest manifest,
            ResourceSetup setup) throws IOException, NoSuchAlgorithmException {
        String wantedDigest = manifest.digest;
        long expectedSize = manifest.size;
        if (hasMatchingDigest(output, wantedDigest, expectedSize)) {
            return;
        }
        String resourceUrl = manifest.url;
        if (resourceUrl.isEmpty()) {
            throw new IOException("Resource download hosting is not configured for this test build");
        }
        File part = new File(output.getPath() + ".part");
        ensureParentDirectory(part);
        long done = part.isFile() ? part.length() : 0L;
        if (Files.isSymbolicLink(part.toPath())) {
            throw new IOException("Invalid download storage");
        }
        // A part file larger than the resource cannot be a prefix of it, so it is truncated.
        if (done > expectedSize) {
            new FileOutputStream(part).close();
            done = 0L;
        }
        String partialDigest = manifest.digest;
        // A full-length part file is either promoted without a request or discarded if its digest
        // does not match.
        if (done == expectedSize) {
            if (hasMatchingDigest(part, partialDigest, expectedSize)) {
                replaceFile(part, output);
                return;
            }
            new FileOutputStream(part).close();
            done = 0L;
        }
        // With a 500 MiB resource and 200 MiB already stored, this needs 300 MiB + 64 MiB.
        long required = expectedSize - done + PACK_FREE_SPACE_RESERVE;
        if (part.getParentFile().getUsableSpace() < required) {
            throw new IOException("Not enough free storage to download resources");
        }
        HttpURLConnection connection = (HttpURLConnection) requireHttpsUrl(resourceUrl)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (done > 0L) {
            connection.setRequestProperty("Range", "bytes=" + done + "-");
        }
        try {
            int status = connection.getResponseCode();
            // Appending happens only for a 206 on a resume. A 206 to an unranged request falls
            // through to the HTTP error.
            boolean append = status == HttpURLConnection.HTTP_PARTIAL && done > 0L;
            if (append) {
                String range = "bytes " + done + "-" + (expectedSize - 1L)
                        + "/" + expectedSize;
                if (!range.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("Resource resume range differs");
                }
            } else if (status != HttpURLConnection.HTTP_OK) {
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
                // A 200 carries the whole file, so counting restarts and the part file is
                // overwritten, since append is false.
                done = 0L;
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException("Resource encoding differs");
            }
            long length = connection.getContentLengthLong();
            // An unknown length (-1) is allowed. The size cap inside the loop still applies.
            if (length >= 0L && length != expectedSize - done) {
                throw new IOException("Resource response length differs");
            }
            try (InputStream source = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    done += read;
                    if (done > expectedSize) {
                        throw new IOException("Resource download exceeds signed size");
                    }
                    out.write(buffer, 0, read);
                    setup.onProgress("Downloading game resources", done, manifest.size);
                }
                out.getFD().sync();
                if (part.length() != expectedSize) {
                    throw new EOFException("Resource download interrupted; retry to resume");
                }
            }
            String digest = manifest.digest;
            if (!hasMatchingDigest(part, digest, expectedSize)) {
                // The part file is emptied so the next attempt downloads from byte 0 instead of
                // resuming corrupt data.
                new FileOutputStream(part).close();
                throw new IOException("Downloaded resource pack verification failed; retry");
            }
            replaceFile(part, output);
        } finally {
            connection.disconnect();
        }
    }

}
