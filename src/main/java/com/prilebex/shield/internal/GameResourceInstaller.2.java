package com.prilebex.shield.internal;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

public abstract class GameResourceInstaller {
  public static final String RESOURCE_INDEX_MAGIC_1 = "PRILEBEX-RESOURCES-1";
  public static final String RESOURCE_INDEX_MAGIC_2 = "PRILEBEX-RESOURCES-2";

  private static final int VERY_SMALL_RESOURCE_MAX_BYTES = 64 * 1024;
  private static final long MAX_RESOURCE_SIZE = 256L * 1024L * 1024L;
  private static final long MAX_RESOURCE_TOTAL_SIZE = 4L * 1024L * 1024L * 1024L;

  public static final String VERSION_MARKER = "VersionCode.dat";

  private static final int DOWNLOAD_PARALLEL_THRESHOLD_BYTES = 8 * 1024 * 1024;

  private static final int DOWNLOAD_SEGMENT_COUNT = 128;

  private static final int WRITE_BUFFER_BYTES = 64 * 1024;

  private static final int MAX_INDEX_BYTES = 8 * 1024 * 1024;

  private static final int MAX_RESOURCE_ENTRIES = 60000;

  private static final int MAX_WRITE_TASKS_PER_WORKER = 4;

  private static final int WRITER_LOCK_COUNT = 64;

  private static final int MAX_PENDING_WRITE_TASKS = 256;

  private static final int MAX_PENDING_WRITE_BYTES = 32 * 1024 * 1024;

  private static final int VERY_SMALL_SAMPLE_COUNT = 16;

  private static final long SLOW_SMALL_SAMPLE_NANOS = 4_000_000L;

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
    // With fewer than 16 small non-empty entries there is nothing to time, so everything is copied
    // the plain way.
    if (sampleEntries.size() < VERY_SMALL_SAMPLE_COUNT) {
      copyResourceEntries(
          resourceDir, zip, entries, opener, setup, totalBytes, workerThreadCount);
      return;
    }
    // Time a sample of small entries to decide how the rest is written
    long sampleStart = System.nanoTime();
    // Sample progress is reported against the full total, so the bar does not restart after
    // sampling.
    copyResourceEntries(
        resourceDir,
        zip,
        sampleEntries,
        opener,
        new FixedTotalProgress(setup, totalBytes),
        totalBytes,
        workerThreadCount);
    long sampleNanos = System.nanoTime() - sampleStart;
    // The sample holds 16 entries here. An average of 4 ms or more per entry chooses the batched
    // two-pass path, e.g. 80 ms total gives 5 ms each.
    boolean useVerySmallWritePath =
        sampleEntries.size() >= VERY_SMALL_SAMPLE_COUNT
            && sampleNanos / sampleEntries.size() >= SLOW_SMALL_SAMPLE_NANOS;
    // Sampled entries are left out of the rest so each entry is copied once.
    HashSet<ResourceEntry> sampledEntries = new HashSet<>(sampleEntries);
    ArrayList<ResourceEntry> remaining = new ArrayList<>();
    for (ResourceEntry entry : entries) {
      if (!sampledEntries.contains(entry)) remaining.add(entry);
    }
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
    long remainingTotal = totalBytes - sampledBytes;
    if (remaining.isEmpty()) return;
    // Write workers are clamped to between 1 and 4 whatever the caller passes.
    int writeWorkers = Math.max(1, Math.min(MAX_WRITE_TASKS_PER_WORKER, workerThreadCount));
    ExecutorService pool = Executors.newFixedThreadPool(writeWorkers);
    ExecutorCompletionService<Long> writes = new ExecutorCompletionService<>(pool);
    // One set of 64 lock objects is shared by every task of this call.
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
        // The first entry of a batch is always taken, even if it alone exceeds 32 MB, so a batch
        // is never empty. Later entries stop at 256 entries or 32 MB.
        while (batchEnd < remaining.size()
            && batchEnd - batchStart < MAX_PENDING_WRITE_TASKS) {
          long nextSize = remaining.get(batchEnd).size;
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
          int submitted = batchStart;
          int finished = batchStart;
          while (finished < batchEnd) {
            // At most writeWorkers tasks are in flight. A new one is submitted only after an
            // earlier one is taken.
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
            // Results arrive in completion order, not submission order. Only the count and byte
            // sums are used.
            long copiedBytes = (Long) getFutureResult(writes.take());
            finished++;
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
      // The interrupt flag is restored before rethrowing. The pool is still shut down in finally.
      Thread.currentThread().interrupt();
      throw e;
    } finally {
      awaitShutdown(pool);
    }
  }

  public static FileFingerprint fetchResource(
      File resourceFile,
      ResourceManifest asset,
      ResourceSetup setup)
      throws IOException, InterruptedException, NoSuchAlgorithmException {
    int workerCount = workerThreadCount();
    // An already complete file skips the download and drops leftover range files.
    if (hasMatchingDigest(resourceFile, asset.checksum, asset.size)) {
      deleteRangeFiles(resourceFile);
      return new FileFingerprint(resourceFile, asset);
    }
    File legacyFile = segmentFile(resourceFile, ".part");
    // The 128 floor keeps every one of the 128 ranges at least one byte long. Small assets and
    // single-worker devices use one plain download.
    if (workerCount < 2 || asset.size < Math.max(128L, DOWNLOAD_PARALLEL_THRESHOLD_BYTES)) {
      downloadWithRetries(resourceFile, asset, setup);
      deleteRangeFiles(resourceFile);
      return new FileFingerprint(resourceFile, asset);
    }
    // A non-empty .part file means a single-stream download was already under way, so that one is
    // resumed instead of switching to ranges.
    if (legacyFile.length() > 0L) {
      downloadWithRetries(resourceFile, asset, setup);
      deleteRangeFiles(resourceFile);
      return new FileFingerprint(resourceFile, asset);
    }
    requireHttpsUrl(asset.url);
    File[] segments = new File[DOWNLOAD_SEGMENT_COUNT];
    long[] expectedLengths = new long[DOWNLOAD_SEGMENT_COUNT];
    long[] existingLengths = new long[DOWNLOAD_SEGMENT_COUNT];
    long existingBytes = 0L;
    for (int i = 0; i < DOWNLOAD_SEGMENT_COUNT; i++) {
      segments[i] = segmentFile(resourceFile, ".range" + DOWNLOAD_SEGMENT_COUNT + "-" + i);
      // Each range runs from floor(i*size/128) to floor((i+1)*size/128), so the lengths always sum
      // to exactly asset.size. For example, 1000 bytes gives ranges of 7 or 8 bytes.
      expectedLengths[i] =
          ((i + 1L) * asset.size / DOWNLOAD_SEGMENT_COUNT)
              - ((long) i * asset.size / DOWNLOAD_SEGMENT_COUNT);
      // A range file longer than its range is reset
      if (segments[i].length() > expectedLengths[i]) {
        new FileOutputStream(segments[i]).close();
      }
      existingLengths[i] = segments[i].length();
      existingBytes += existingLengths[i];
    }
    File joined = segmentFile(resourceFile, ".parallel-join");
    // Truncate any earlier join output so the join starts from an empty file.
    if (joined.exists()) new FileOutputStream(joined).close();
    // Bytes still to download for the ranges plus a full-size joined copy. For example, a 100 MB
    // asset with 30 MB already on disk needs 170 MB, and the check below adds a 64 MB margin.
    long joinNeeded = asset.size - existingBytes + asset.size;
    if (resourceFile.getParentFile()
        .getUsableSpace()
        < joinNeeded + 64L * 1024L * 1024L) {
      downloadWithRetries(resourceFile, asset, setup);
      deleteFiles(segments);
      return new FileFingerprint(resourceFile, asset);
    }

    ExecutorService pool = Executors.newFixedThreadPool(
        Math.min(MAX_WRITE_TASKS_PER_WORKER, workerCount));
    ExecutorCompletionService<Object> tasks = new ExecutorCompletionService<>(pool);
    boolean rangeFailed = false;
    try {
      for (int i = 0; i < segments.length; i++) {
        tasks.submit(
            new RetryingChunkTask(
                segments, i, asset, expectedLengths, existingLengths, setup));
      }
      // Waits for all 128 ranges. A ResourceException from any of them switches to the single
      // download below.
      for (int i = 0; i < segments.length; i++) getFutureResult(tasks.take());
    } catch (ResourceException error) {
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
    // Ranges are read back in index order. The join is synced and checked against the full size
    // and checksum before it replaces the target.
    try (InputStream joinedInput =
            new SequenceInputStream(new FileStreamEnumeration(segments))) {
      writeVerifiedStream(
          joinedInput, joined, asset.checksum, asset.size, true);
    } catch (ResourceFormatException error) {
      // After a content mismatch all ranges and the join are removed, so the next attempt
      // downloads everything again.
      deleteFiles(segments);
      if (joined.exists()) joined.delete();
      throw error;
    }
    replaceFile(joined, resourceFile);
    deleteFiles(segments);
    return new FileFingerprint(resourceFile, asset);
  }

  public static String toHex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // The 0xff mask turns negative bytes into two hex digits, e.g. -1 becomes "ff".
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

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
    // The -1 limit keeps trailing empty parts, so "a/" and "a//b" are rejected along with "." and
    // "..".
    for (String component : relativePath.split("/", -1)) {
      if (component.isEmpty() || component.equals(".") || component.equals("..")) {
        throw new IOException("Unsafe resource path");
      }
    }
    if (relativePath.startsWith(".prilebex-")
        || relativePath.equals(VERSION_MARKER)
        || relativePath.equals("PrilebexResourceVersion.dat")) {
      throw new IOException("Reserved resource path");
    }
  }

  public static File resolveResourceFile(File targetDir, String relativePath)
      throws IOException {
    validateResourcePath(relativePath);
    File target = new File(targetDir, relativePath);
    // The separator suffix stops a sibling such as "res2" from matching a storage directory named
    // "res".
    if (!target.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
      throw new IOException("Resource path escapes storage");
    }
    // Every path component below targetDir is checked for a symbolic link. targetDir itself is not
    // checked.
    for (File candidate = target; candidate != null && !candidate.equals(targetDir);
        candidate = candidate.getParentFile()) {
      if (Files.isSymbolicLink(candidate.toPath())) {
        throw new IOException("Symbolic resource path");
      }
    }
    return target;
  }

  public static long parseLength(String value, long maxValue) throws IOException {
    // At most 12 digits, so parseLong cannot overflow. Signs, spaces and empty strings are
    // rejected.
    if (!value.matches("[0-9]{1,12}")) throw new IOException("Invalid resource length");
    long parsed = Long.parseLong(value);
    if (parsed > maxValue) throw new IOException("Resource bound");
    return parsed;
  }

  public static void copyResourceEntries(
      File targetDir,
      ZipFile zip,
      ArrayList<ResourceEntry> entries,
      ResourceOpener opener,
      ProgressListener setup,
      long totalBytes,
      int workerThreadCount)
      throws IOException, InterruptedException {
    if (entries.isEmpty()) return;
    int writeWorkers =
        Math.max(1, Math.min(MAX_WRITE_TASKS_PER_WORKER, workerThreadCount));
    ExecutorService pool = Executors.newFixedThreadPool(writeWorkers);
    ExecutorCompletionService<Long> writes = new ExecutorCompletionService<>(pool);
    Object[] writeLocks = new Object[WRITER_LOCK_COUNT];
    for (int i = 0; i < writeLocks.length; i++) writeLocks[i] = new Object();
    try {
      int nextIndex = 0;
      int finished = 0;
      long completedBytes = 0L;
      while (finished < entries.size()) {
        while (nextIndex < entries.size()
            && nextIndex - finished < writeWorkers) {
          writes.submit(
              new ResourceWriteTask(
                  writeLocks, entries.get(nextIndex++), targetDir, opener, zip));
        }
        completedBytes += (Long) getFutureResult(writes.take());
        finished++;
        setup.onProgress("Preparing new game resources", completedBytes, totalBytes);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw e;
    } finally {
      awaitShutdown(pool);
    }
  }

  public static ResourceManifest parseIndexHeader(byte[] indexBytes)
      throws IOException, NoSuchAlgorithmException {
    if (indexBytes.length == 0 || indexBytes.length > MAX_INDEX_BYTES) {
      throw new IOException("Resource index bound");
    }
    String index = new String(indexBytes, StandardCharsets.UTF_8);
    // 10 is '\n'. A header needs two complete lines and the index must end with a newline.
    int firstLineEnd = index.indexOf(10);
    int secondLineEnd =
        firstLineEnd < 0 ? -1 : index.indexOf(10, firstLineEnd + 1);
    if (firstLineEnd < 0 || secondLineEnd < 0 || !index.endsWith("\n")) {
      throw new IOException("Resource index format");
    }
    String[] firstLine = index.substring(0, firstLineEnd).split("\t", -1);
    String[] sourceLine = index.substring(firstLineEnd + 1, secondLineEnd).split("\t", -1);
    // Version 1 headers have two fields. Version 2 headers add a 64-hex-digit source digest.
    boolean legacy =
        firstLine.length == 2 && firstLine[0].equals(RESOURCE_INDEX_MAGIC_1);
    boolean verified =
        firstLine.length == 3
            && firstLine[0].equals(RESOURCE_INDEX_MAGIC_2)
            && firstLine[2].matches("[a-f0-9]{64}");
    if ((!legacy && !verified) || sourceLine.length != 3 || !sourceLine[0].matches("[a-f0-9]{64}")) {
      throw new IOException("Resource header");
    }
    // The cast is lossless because the bound is below Integer.MAX_VALUE. Versions below 267 are
    // refused.
    int versionCode = (int) parseLength(firstLine[1], 999_999_999L);
    if (versionCode < 267) throw new IOException("Resource version");
    // The source archive may be up to 16 × 256 MiB = 4 GiB.
    long sourceSize = parseLength(sourceLine[1], MAX_RESOURCE_SIZE * 16L);
    // An empty URL is allowed. A non-empty one must pass the HTTPS rules.
    if (!sourceLine[2].isEmpty()) requireHttpsUrl(sourceLine[2]);
    return new ResourceManifest(
        versionCode,
        sourceLine[0],
        sourceSize,
        sourceLine[2],
        toHex(MessageDigest.getInstance("SHA-256").digest(indexBytes)),
        verified ? firstLine[2] : "",
        Collections.emptyList(),
        0L);
  }

  public static ResourceManifest parseIndex(byte[] indexBytes)
      throws IOException, NoSuchAlgorithmException {
    ResourceManifest header = parseIndexHeader(indexBytes);
    // Because the index ends with a newline, the last element is always empty and the loop skips
    // it. Four elements means at least one entry row.
    String[] lines = new String(indexBytes, StandardCharsets.UTF_8).split("\n", -1);
    if (lines.length < 4) throw new IOException("Resource index format");
    ArrayList<ResourceEntry> parsedEntries = new ArrayList<>();
    HashSet<String> seenPaths = new HashSet<>();
    HashMap<String, String> caseFoldedAliases = new HashMap<>();
    long totalBytes = 0L;
    for (int i = 2; i < lines.length - 1; i++) {
      String[] parts = lines[i].split("\t", -1);
      // Each row holds a SHA-256 hex digest, a size, B or P, and a relative path.
      if (parts.length != 4
          || !parts[0].matches("[a-f0-9]{64}")
          || (!parts[2].equals("B") && !parts[2].equals("P"))) {
        throw new IOException("Resource row");
      }
      validateResourcePath(parts[3]);
      if (!seenPaths.add(parts[3])) throw new IOException("Duplicate resource path");
      // Paths differing only in case must describe the same content
      String caseKey = parts[3].toLowerCase(Locale.ROOT);
      String prior = caseFoldedAliases.put(caseKey, parts[0] + ":" + parts[1]);
      if (prior != null && !prior.equals(parts[0] + ":" + parts[1])) {
        throw new IOException("Conflicting case alias");
      }
      // These file types must be stored with flag B, never P.
      if (parts[3].matches("(?i).*\\.(dex|so|jar|apk|lua|luac)$") && !parts[2].equals("B")) {
        throw new IOException("Executable resource must remain bundled");
      }
      long size = parseLength(parts[1], MAX_RESOURCE_SIZE);
      totalBytes += size;
      // Checked before adding, so at most 60000 entries and 4 GiB in total are accepted.
      if (totalBytes > MAX_RESOURCE_TOTAL_SIZE
          || parsedEntries.size() >= MAX_RESOURCE_ENTRIES) {
        throw new IOException("Resource total bound");
      }
      parsedEntries.add(new ResourceEntry(parts[0], size, parts[2].equals("B"), parts[3]));
    }
    return new ResourceManifest(
        header.version,
        header.checksum,
        header.size,
        header.url,
        header.indexDigest,
        header.sourceDigest,
        parsedEntries,
        totalBytes);
  }

  public static URL requireHttpsUrl(String value) throws IOException {
    URL url = new URL(value);
    // Only HTTPS with a host is accepted, and neither user info nor a fragment is allowed.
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
    // A size mismatch or a symbolic link returns false without hashing.
    if (!target.isFile() || target.length() != expectedSize || Files.isSymbolicLink(target.toPath())) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(target)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
    }
    return toHex(digest.digest()).equals(expectedSha256);
  }

  public static void ensureParentDirectory(File output) throws IOException {
    File parent = output.getParentFile();
    // mkdirs can fail when another thread creates the directory first, so the directory check is
    // repeated.
    if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("Storage unavailable");
    }
  }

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
        checkInterrupted();
        bytesWritten += read;
        // An oversized buffer is refused before it is written. The output file keeps whatever was
        // written before it.
        if (bytesWritten > expectedSize) {
          throw new IOException("Resource exceeds expected size");
        }
        out.write(buffer, 0, read);
        if (digest != null) digest.update(buffer, 0, read);
      }
      // Sync happens before close, so the data is on disk before the verification result is
      // returned.
      if (sync) out.getFD().sync();
    }
    if (bytesWritten != expectedSize
        || (digest != null && !toHex(digest.digest()).equals(expectedSha256))) {
      throw new ResourceFormatException("Resource content differs");
    }
  }

}
