/*
 * Downloads one patch of a given size and SHA-256 over HTTPS into a target file, resuming a
 * partial file across calls. downloadWithFactory checks the identity and URL, takes an exclusive
 * file lock and reuses a matching final file. It discards the partial file whenever the sidecar
 * binding of URL, size and hash changes, then calls transfer to append bytes and promote to hash
 * them and atomically move them into place. Failures come out as SecurityException,
 * UpdateUnavailableException for temporary host or connection trouble, or plain IOException, and
 * both read loops poll Progress for cancellation.
 */
package com.prilebex.mobile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Stores one authenticated patch at a stable path and resumes interrupted
 * transfers. A sidecar binds partial bytes to the exact signed URL, length and
 * SHA-256; every promoted file is whole-file hashed; temporary files live
 * beside the final target so the atomic move stays on one filesystem.
 */
public final class ResumableUpdateDownload {
    /**
     * Upper bound on the signed size, 2^31 bytes; size is checked against it before any file or
     * network work.
     */
    private static final long MAX_BYTES = 2_147_483_648L;
    /**
     * Matches a whole Content-Range value such as "bytes 500-999/1000", capturing start, end and
     * total for validateRange.
     */
    private static final Pattern RANGE =
            Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    /**
     * Default factory used by download; downloadWithFactory accepts any other ConnectionFactory,
     * so package code can supply connections not made by url.openConnection().
     */
    private static final ConnectionFactory NETWORK = new ConnectionFactory() {
        @Override
        public HttpURLConnection open(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    };

    /**
     * checkCancelled is polled before locking, around the request, per read chunk and per hashing
     * chunk, and aborts by throwing; update reports bytes present against the signed size.
     */
    public interface Progress {
        void checkCancelled() throws IOException;

        void update(long downloaded, long total);
    }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    private ResumableUpdateDownload() {
    }

    public static void download(String rawUrl, long size, String sha256,
                                File target, Progress progress)
            throws IOException {
        downloadWithFactory(rawUrl, size, sha256, target, progress, NETWORK);
    }

    /**
     * Returns normally only once target holds size bytes whose SHA-256 equals sha256, and on that
     * return the .part and identity files are gone.
     */
    static void downloadWithFactory(String rawUrl, long size, String sha256,
                                    File target, Progress progress,
                                    ConnectionFactory factory)
            throws IOException {
        if (size <= 0L || size > MAX_BYTES || sha256 == null
                || !sha256.matches("[0-9a-fA-F]{64}")) {
            throw new SecurityException("Invalid authenticated patch identity");
        }
        URL url = new URL(rawUrl);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()
                || url.getUserInfo() != null || url.getRef() != null) {
            throw new SecurityException(
                    "Patch URL must use HTTPS without credentials or fragments");
        }
        // Lowercasing makes the comparison match hex(), which emits only lowercase digits, so
        // "AB…" and "ab…" give the same binding and the same check.
        String expected = sha256.toLowerCase(Locale.ROOT);
        File finalFile = target.getAbsoluteFile();
        File parent = finalFile.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("Patch cache unavailable");
        }
        // All four sibling paths sit in the target's directory; each is refused below if it is
        // currently a symbolic link.
        File part = new File(finalFile.getPath() + ".part");
        File identity = new File(finalFile.getPath() + ".part.identity");
        File identityTmp = new File(identity.getPath() + ".tmp");
        File lockFile = new File(finalFile.getPath() + ".lock");
        rejectLink(finalFile);
        rejectLink(part);
        rejectLink(identity);
        rejectLink(identityTmp);
        rejectLink(lockFile);
        /* Stop before taking the lock if the caller has cancelled. */
        progress.checkCancelled();
        // The lock is held on a separate .lock file, so two downloads of one target fail fast
        // instead of both writing .part; tryLock returns null when another process holds it and
        // throws OverlappingFileLockException when this JVM already does.
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
            FileLock lock;
            try {
                lock = raf.getChannel().tryLock();
            } catch (OverlappingFileLockException exc) {
                throw new IOException("Patch cache is in use", exc);
            }
            if (lock == null) {
                throw new IOException("Patch cache is in use");
            }
            try {
                // Joins URL, size and lowercase hash with newlines, e.g. the URL, then "1000",
                // then the hash, and hashes the result; a change in any part, including the query
                // of a signed URL, gives a different 64-character binding.
                String bindingSource = rawUrl + '\n' + size + '\n' + expected;
                String binding = digest(bindingSource.getBytes(StandardCharsets.UTF_8));
                // A complete, verified final file ends the call after clearing leftovers; a final
                // file of wrong length or hash is deleted so the download starts over.
                if (finalFile.isFile()) {
                    if (finalFile.length() == size
                            && expected.equals(digest(finalFile, progress))) {
                        remove(part);
                        remove(identity);
                        remove(identityTmp);
                        progress.update(size, size);
                        return;
                    }
                    remove(finalFile);
                }
                // A missing or different binding means the partial bytes belong to another
                // request, so they are discarded; the new binding is written to a temporary file,
                // synced and atomically moved in, leaving either no identity file or a complete
                // one.
                if (!sameIdentity(identity, binding)) {
                    remove(part);
                    remove(identity);
                    remove(identityTmp);
                    try (FileOutputStream output = new FileOutputStream(identityTmp)) {
                        output.write(binding.getBytes(StandardCharsets.US_ASCII));
                        output.getFD().sync();
                    }
                    Files.move(identityTmp.toPath(), identity.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                }
                // A directory or other non-file at the .part path is refused rather than deleted.
                if (part.exists() && !part.isFile()) {
                    throw new IOException("Patch cache is not a file");
                }
                // A partial file longer than the signed size cannot be a prefix of the patch; one
                // of exactly the signed size is verified and promoted with no network request.
                if (part.length() > size) {
                    remove(part);
                }
                if (part.isFile() && part.length() == size) {
                    promote(part, finalFile, identity, size, expected, progress);
                    return;
                }
                // transfer appends from the current .part length, and promote then hashes the
                // whole file, so bytes kept from an earlier call are checked too.
                transfer(url, size, part, progress, factory);
                promote(part, finalFile, identity, size, expected, progress);
            } finally {
                // The lock is released before the RandomAccessFile closes; the .lock file itself
                // stays on disk.
                lock.release();
            }
        }
    }

    /**
     * Sends one GET and writes the body into part, resuming at its current length, e.g. a 400-byte
     * part sends "Range: bytes=400-"; throws unless part ends with exactly size bytes.
     */
    private static void transfer(URL url, long size, File part,
                                 Progress progress, ConnectionFactory factory)
            throws IOException {
        long offset = part.isFile() ? part.length() : 0L;
        progress.checkCancelled();
        HttpURLConnection connection;
        try {
            connection = factory.open(url);
        } catch (IOException exc) {
            throw transport(exc);
        }
        try {
            // Redirects are not followed so a 3xx is rejected below instead of being fetched from
            // another location; identity encoding keeps received bytes equal to file bytes for the
            // length and hash checks.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0L) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException exc) {
                throw transport(exc);
            }
            progress.checkCancelled();
            if (status >= 300 && status < 400) {
                throw new SecurityException("Patch redirect rejected");
            }
            // These statuses raise UpdateUnavailableException, a type the caller can tell apart
            // from the others; the partial file is kept for the next attempt.
            if (status == 404 || status == 408 || status == 425
                    || status == 429 || (status >= 500 && status <= 599)) {
                throw new UpdateUnavailableException(
                        "Patch host is temporarily unavailable (HTTP "
                                + status + ")");
            }
            // 416 means the server refused the requested offset, so the partial file is dropped
            // and the next call starts from zero.
            if (status == 416) {
                remove(part);
                throw new IOException(
                        "Patch host rejected an incomplete byte range");
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException(
                        "Patch host rejected the request (HTTP " + status + ")");
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw new IOException("Encoded patch response rejected");
            }
            // A 206 must run from offset to the last byte; a 200 carries the whole patch, so
            // offset resets to 0 and the append flag below becomes false, truncating any existing
            // part.
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                validateRange(connection.getHeaderField("Content-Range"),
                        offset, size);
            } else {
                if (connection.getHeaderField("Content-Range") != null) {
                    throw new IOException(
                            "Unexpected range on a complete patch response");
                }
                offset = 0L;
            }
            // Content-Length may be absent, but when present must equal the remaining bytes, e.g.
            // size 1000 with offset 400 requires 600.
            String rawLength = connection.getHeaderField("Content-Length");
            if (rawLength != null && parseNumber(rawLength) != size - offset) {
                throw new IOException(
                        "Patch response length differs from its signed size");
            }
            InputStream input;
            try {
                input = connection.getInputStream();
            } catch (IOException exc) {
                throw transport(exc);
            }
            try {
                try (FileOutputStream output = new FileOutputStream(part, offset > 0L)) {
                    byte[] buffer = new byte[64 * 1024];
                    // Reporting the starting offset first shows resumed progress before the first
                    // chunk arrives.
                    progress.update(offset, size);
                    while (true) {
                        progress.checkCancelled();
                        int read;
                        try {
                            // Each read asks for at most one byte more than remains, e.g. 2
                            // remaining gives a limit of 3, so surplus data trips the check below
                            // without reading far past the end.
                            read = input.read(buffer, 0, (int) Math.min(
                                    buffer.length, size - offset + 1L));
                        } catch (IOException exc) {
                            throw transport(exc);
                        }
                        if (read < 0) {
                            break;
                        }
                        // A zero-length read just loops back to the cancellation check.
                        if (read == 0) {
                            continue;
                        }
                        if (read > size - offset) {
                            throw new IOException(
                                    "Patch response exceeded its signed size");
                        }
                        output.write(buffer, 0, read);
                        offset += read;
                        progress.update(offset, size);
                    }
                    // An early end of stream keeps the written bytes in part, so the next call
                    // resumes from the new length.
                    if (offset != size) {
                        throw new UpdateUnavailableException(
                                "Patch connection ended before completion");
                    }
                }
            } finally {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // A failed close of the response body is not an error.
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Re-checks length and full SHA-256 of part, deleting it on mismatch; the sync puts the data
     * on disk before the atomic move exposes the final name, and identity is removed only after
     * the move.
     */
    private static void promote(File part, File finalFile, File identity,
                                long size, String expected, Progress progress)
            throws IOException {
        progress.checkCancelled();
        if (!part.isFile() || part.length() != size
                || !expected.equals(digest(part, progress))) {
            remove(part);
            throw new SecurityException("Downloaded patch checksum differs");
        }
        progress.checkCancelled();
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            raf.getFD().sync();
        }
        Files.move(part.toPath(), finalFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        remove(identity);
        progress.update(size, size);
    }

    /**
     * Accepts only "bytes start-(size-1)/size", e.g. offset 400 and size 1000 require "bytes
     * 400-999/1000"; a missing header becomes an empty string and fails the match.
     */
    private static void validateRange(String raw, long start, long size)
            throws IOException {
        Matcher range = RANGE.matcher(raw == null ? "" : raw);
        if (!range.matches() || parseNumber(range.group(1)) != start
                || parseNumber(range.group(2)) != size - 1L
                || parseNumber(range.group(3)) != size) {
            throw new IOException(
                    "Patch Content-Range differs from its signed identity");
        }
    }

    /**
     * The digit-only pattern rejects signs, spaces and empty input that parseLong would accept or
     * misreport; digit strings beyond long range surface as IOException.
     */
    private static long parseNumber(String raw) throws IOException {
        if (!raw.matches("[0-9]+")) {
            throw new IOException("Invalid patch response length");
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException exc) {
            throw new IOException("Patch response length overflow", exc);
        }
    }
    /**
     * TLS and protocol errors anywhere in the cause chain are returned unchanged, an interrupted
     * thread yields a plain IOException, and anything else, such as a timeout, becomes
     * UpdateUnavailableException.
     */
    private static IOException transport(IOException exc) {
        for (Throwable current = exc; current != null; current = current.getCause()) {
            if (current instanceof SSLException
                    || current instanceof ProtocolException) {
                return exc;
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            return new IOException("Patch download interrupted", exc);
        }
        return new UpdateUnavailableException(
                "Patch connection interrupted; download can resume", exc);
    }


    /**
     * True only when file holds exactly the 64 ASCII characters of expected; the length check
     * skips files that are larger or truncated.
     */
    private static boolean sameIdentity(File file, String expected)
            throws IOException {
        if (!file.isFile() || file.length() != 64L) {
            return false;
        }
        byte[] data = new byte[64];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(data);
        }
        return expected.equals(new String(data, StandardCharsets.US_ASCII));
    }

    private static void rejectLink(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Linked patch cache rejected");
        }
    }

    /**
     * An absent file is not an error; a failed delete, e.g. of a non-empty directory, throws
     * IOException.
     */
    private static void remove(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }

    /** Every call returns a new SHA-256 instance. */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exc) {
            throw new AssertionError(exc);
        }
    }

    private static String digest(byte[] bytes) {
        return hex(sha256().digest(bytes));
    }

    /**
     * Hashes in 64 KiB chunks so large patches are never loaded whole, checking cancellation after
     * each chunk.
     */
    private static String digest(File file, Progress progress)
            throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                progress.checkCancelled();
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Two lowercase hex characters per byte; masking after the unsigned shift removes sign
     * extension, e.g. byte -1 gives both nibbles 15, so "ff".
     */
    private static String hex(byte[] bytes) {
        char[] output = new char[bytes.length * 2];
        char[] table = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i];
            output[i * 2] = table[(value >>> 4) & 0xf];
            output[i * 2 + 1] = table[value & 0xf];
        }
        return new String(output);
    }

}
