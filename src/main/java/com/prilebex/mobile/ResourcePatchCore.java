/*
 * Applies a plan of resource files to an external storage directory. Each file is checked against
 * an expected SHA-256 hash and size, and two ASCII version markers record what is installed.
 * prepare reads both markers and returns false, only rewrites a marker, or runs a full copy. A
 * full copy validates every destination path, streams each file from Source into a staging
 * directory, moves each one into place with Mover, and writes the markers last. child keeps every
 * relative path inside its root, and version replaces a marker by writing a sibling file and
 * moving it over.
 */
package com.prilebex.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class ResourcePatchCore {
  /**
   * Source opens a plan entry by its relative path; Mover relocates a file onto its target.
   */
  interface Source {
    InputStream open(String path) throws Exception;
  }

  interface Mover {
    void move(File source, File target) throws Exception;
  }

  /**
   * Comparing canonical paths resolves ".." and symbolic links, so "a/../../x" is refused. Adding
   * the separator stops a sibling such as "res2/x" matching root "res", and "." fails because it
   * resolves to the root itself.
   */
  static File child(File root, String relative) throws IOException {
    if (relative.length() == 0 || relative.startsWith("/") || relative.indexOf('\\') >= 0) {
      throw new IOException("Invalid resource path");
    }
    File output = new File(root, relative);
    String rootPath = root.getCanonicalPath() + File.separator;
    if (!output.getCanonicalPath().startsWith(rootPath)) {
      throw new IOException("Resource path escapes storage");
    }
    return output;
  }

  /**
   * An absent file returns "", which callers treat as no marker. The 33-byte buffer and the extra
   * read reject content over 32 bytes. Trimming allows a trailing newline, and the nine-digit
   * limit keeps parseInt in prepare from overflowing.
   */
  static String marker(File target) throws IOException {
    if (!target.isFile()) return "";
    try (InputStream input = new FileInputStream(target)) {
      byte[] raw = new byte[33];
      int read = input.read(raw);
      if (read <= 0 || read > 32 || input.read() != -1)
        throw new IOException("Invalid resource version marker");
      String value = new String(raw, 0, read, "US-ASCII").trim();
      if (!value.matches("[0-9]{1,9}"))
        throw new IOException("Invalid resource version");
      return value;
    }
  }

  static void parents(File output) throws IOException {
    File parent = output.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs())
      throw new IOException("Resource directory unavailable");
  }

  /**
   * Writes two lowercase hex digits per byte; masking with 0xff turns byte -1 into "ff" and keeps
   * the sign from showing.
   */
  static String hex(byte[] value) {
    StringBuilder output = new StringBuilder();
    for (byte item : value)
      output.append(String.format(Locale.US, "%02x", item & 0xff));
    return output.toString();
  }

  /**
   * The descriptor is checked before any I/O: a size of at most 64 MiB and a 64-character
   * lowercase hex hash.
   */
  static void copy(Source source, String relative, File output, String expected,
      long expectedSize) throws Exception {
    if (expectedSize < 0 || expectedSize > 64 * 1024 * 1024 ||
        !expected.matches("[0-9a-f]{64}"))
      throw new IOException("Invalid signed resource descriptor");
    parents(output);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long copied = 0;
    try (InputStream input = source.open(relative);
         FileOutputStream stream = new FileOutputStream(output)) {
      byte[] buffer = new byte[32768];
      int read;
      while ((read = input.read(buffer)) != -1) {
        copied += read;
        // An oversized source stops at the first chunk past the limit. With expectedSize 100 and a
        // 120-byte source, this throws once the count reaches 120.
        if (copied > expectedSize)
          throw new IOException("Resource exceeds signed size");
        digest.update(buffer, 0, read);
        stream.write(buffer, 0, read);
      }
      stream.getFD().sync();
    }
    // This catches a source that is too short as well as any content mismatch.
    if (copied != expectedSize || !hex(digest.digest()).equals(expected))
      throw new IOException("Resource patch hash mismatch");
  }

  static void version(File marker, String expected, Mover mover) throws Exception {
    // A malformed existing marker makes marker() throw, so it is not silently overwritten.
    if (expected.equals(marker(marker))) return;
    File pending = new File(marker.getPath() + ".prilebex-new");
    parents(pending);
    try (FileOutputStream stream = new FileOutputStream(pending)) {
      stream.write(expected.getBytes("US-ASCII"));
      stream.getFD().sync();
    }
    mover.move(pending, marker);
  }

  static boolean prepare(File externalRoot, int runtimeVersionCode,
      int runtimeResourceVersion, String[] paths, String[] hashes, long[] sizes,
      Source source, Mover mover) throws Exception {
    if (paths.length != hashes.length || paths.length != sizes.length)
      throw new IOException("Resource plan differs");
    // Without the root directory or a code marker there is no install to patch, and nothing
    // changes.
    if (!externalRoot.isDirectory()) return false;
    File prilebexCode = child(externalRoot, "VersionCode.dat");
    File prilebexResource = child(externalRoot, "PrilebexResourceVersion.dat");
    String codeText = marker(prilebexCode);
    String resourceText = marker(prilebexResource);
    if (codeText.length() == 0) return false;

    int externalCode = Integer.parseInt(codeText);

    if (externalCode > runtimeVersionCode)
      throw new IOException("Resource downgrade refused");

    // Resources already match this resource version, so only the code marker is brought up to
    // date.
    if (String.valueOf(runtimeResourceVersion).equals(resourceText)) {
      version(prilebexCode, String.valueOf(runtimeVersionCode), mover);
      return true;
    }
    if (externalCode == runtimeVersionCode && resourceText.length() == 0) {
      // Resources already match the current version code; only record the resource version.
      version(prilebexResource, String.valueOf(runtimeResourceVersion), mover);
      return true;
    }
    // A code marker below 229 returns false with no files touched.
    if (externalCode < 229 || externalCode > runtimeVersionCode) return false;
    // The staging name contains the resource version, so a retry for the same version reuses the
    // same directory.
    File staging = child(externalRoot, ".prilebex-resource-patch-" +
        runtimeResourceVersion);
    // Validate every destination path and reject duplicates before copying anything.
    for (int index = 0; index < paths.length; index++) {
      File ignored = child(externalRoot, paths[index]);
      for (int earlier = 0; earlier < index; earlier++) {
        if (paths[earlier].equals(paths[index]))
          throw new IOException("Duplicate resource destination");
      }
    }
    // Every file is copied and verified in staging before any move, so a bad hash or size leaves
    // the live files untouched.
    for (int index = 0; index < paths.length; index++)
      copy(source, paths[index], child(staging, paths[index]),
          hashes[index], sizes[index]);
    for (String relative : paths) {
      File output = child(externalRoot, relative);
      // Destination directories may not exist yet under the external root.
      parents(output);
      mover.move(child(staging, relative), output);
    }
    // The version markers are written only after every file has moved. Any earlier
    // failure leaves the old markers and the next launch retries the complete plan.
    version(prilebexResource, String.valueOf(runtimeResourceVersion), mover);
    version(prilebexCode, String.valueOf(runtimeVersionCode), mover);
    return true;
  }

}
