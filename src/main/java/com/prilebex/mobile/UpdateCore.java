/*
 * Verifies signed update manifests and rebuilds a target file from a baseline plus a binary delta.
 * authenticate checks an RSA SHA-256 signature over a size-bounded manifest. applyDelta checks the
 * baseline hash, streams the delta's copy and literal operations into a newly created output, and
 * keeps that output only when its size and hash match the expected target. The class holds no
 * state.
 */
package com.prilebex.mobile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Locale;

public final class UpdateCore {
    /**
     * Upper bound of 2,147,483,648 bytes on the rebuilt file's size.
     */
    public static final long MAX_APK = 2L * 1024L * 1024L * 1024L;
    private UpdateCore() {}
    public static void authenticate(byte[] manifest, byte[] signature, PublicKey key)
            throws Exception {
        // Rejects an empty manifest, a manifest over 16 KiB, or a signature over 1024 bytes before
        // any cryptographic work.
        if (manifest.length == 0 || manifest.length > 16 * 1024 || signature.length > 1024) {
            throw new SecurityException("Invalid signed manifest size");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(manifest);
        if (!verifier.verify(signature)) throw new SecurityException("Invalid update signature");
    }
    /**
     * Streams the file in 64 KiB blocks instead of loading it whole, and returns lowercase hex for
     * comparison with expected strings.
     */
    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }
    public static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte value : data) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
    private static long littleLong(DataInputStream input) throws IOException {
        // The eight bytes are stored least significant first. A value with the top bit set would
        // become a negative long, so it is refused, which keeps every offset and length
        // non-negative for the bounds checks.
        long value = Long.reverseBytes(input.readLong());
        if (value < 0) throw new IOException("Unsigned delta field overflow");
        return value;
    }

    /*
     * Delta layout: magic, baseline SHA-256, target SHA-256, little-endian
     * target size, then operations: 0 ends, 1 copies a range of the baseline
     * (offset, length), 2 copies literal bytes that follow (length). The output
     * is deleted on any failure, including a final size or hash mismatch.
     */
    public static void applyDelta(
            File baseline,
            File delta,
            File output,
            String baselineSha256,
            String targetSha256,
            long targetSize) throws Exception {
        // Hash arguments must be lowercase hex, because they are compared with equals against hex
        // output.
        if (targetSize <= 0 || targetSize > MAX_APK
                || !sha256(baseline).equals(baselineSha256)) {
            throw new SecurityException("Delta baseline or target size differs");
        }
        // createNewFile fails when the output already exists, so an old file is never reused; from
        // here on, the catch deletes the output on failure.
        if (!output.createNewFile()) throw new IOException("Update output already exists");
        try {
            try (RandomAccessFile old = new RandomAccessFile(baseline, "r");
                 DataInputStream input = new DataInputStream(
                         new BufferedInputStream(new FileInputStream(delta)));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                // The first four bytes are read big-endian and must equal this fixed value.
                if (input.readInt() != 0x42585031) throw new IOException("Invalid delta magic");
                byte[] expected = new byte[32];
                input.readFully(expected);
                if (!hex(expected).equals(baselineSha256)) {
                    throw new SecurityException("Wrong delta baseline");
                }
                input.readFully(expected);
                // The header's target hash and size must match the caller's values, so a delta
                // built for another target is refused before any output is written.
                if (!hex(expected).equals(targetSha256) || littleLong(input) != targetSize) {
                    throw new SecurityException("Wrong delta target");
                }
                byte[] buffer = new byte[65536];
                long written = 0;
                int operations = 0;
                while (true) {
                    // Caps the loop at one million operations, so a delta made of endless
                    // zero-length steps cannot run unbounded.
                    if (++operations > 1_000_000) throw new IOException("Too many delta operations");
                    int opcode = input.readUnsignedByte();
                    if (opcode == 0) break;
                    // Opcode 1 reads an offset, opcode 2 uses none, and any other opcode maps to
                    // -1 and is refused.
                    long sourceOffset = opcode == 1 ? littleLong(input)
                            : opcode == 2 ? 0 : -1L;
                    if (sourceOffset == -1) throw new IOException("Unknown delta operation");
                    long length = littleLong(input);
                    // Compared against the remaining space rather than written + length, which
                    // avoids overflow. For example, with targetSize 100 and written 90, a length
                    // of 11 is refused.
                    if (length > targetSize - written) {
                        throw new IOException("Delta output exceeds target");
                    }
                    if (opcode == 1) {
                        // Same subtraction form for the baseline: offset 10 with length 5 needs a
                        // baseline of at least 15 bytes.
                        if (sourceOffset > old.length()
                                || length > old.length() - sourceOffset) {
                            throw new IOException("Delta source exceeds baseline");
                        }
                        old.seek(sourceOffset);
                    }
                    written += length;
                    while (length > 0) {
                        int block = (int) Math.min(length, buffer.length);
                        // Copy operations read from the baseline at the seeked position; literal
                        // operations read the bytes that follow in the delta.
                        if (opcode == 1) old.readFully(buffer, 0, block);
                        else input.readFully(buffer, 0, block);
                        out.write(buffer, 0, block);
                        length -= block;
                    }
                }
                // The written total must equal the target, and no bytes may follow the end opcode.
                if (written != targetSize || input.read() != -1) {
                    throw new IOException("Delta length differs");
                }
            }
            // Runs after the streams close, so the buffered output is flushed before its size and
            // hash are measured.
            if (output.length() != targetSize || !sha256(output).equals(targetSha256)) {
                throw new SecurityException("Reconstructed APK hash differs");
            }
        } catch (Throwable failure) {
            // Catching Throwable means even errors remove the partial output before being
            // rethrown.
            output.delete();
            throw failure;
        }
    }
}
