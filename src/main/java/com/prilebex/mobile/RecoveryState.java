/*
 * Keeps a small properties journal that records, for one app version, a random UUID ticket, a
 * startup phase ("preparing", "pending" or "healthy") and the identity of the process that owns
 * the startup. Every public operation runs its read-modify-write inside locked(), so threads and
 * processes sharing the directory are serialized. beginPreparation or begin replaces the whole
 * journal and returns a fresh ticket. arm, owner and healthy change the journal only while the
 * caller's ticket and version still match, so any newer begin makes older callers' tickets stale.
 * pending and ownerAlive let a later launch ask whether that startup finished or is still running.
 */
package com.prilebex.mobile;

import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.UUID;

public final class RecoveryState {
  public static final String TICKET = "com.prilebex.mobile.STARTUP_TICKET";

  /**
   * Lets the anonymous classes passed to locked() throw IOException.
   */
  private interface Operation<T> {
    T run() throws IOException;
  }

  /**
   * Supplied by the caller to decide whether the recorded pid, start time and boot id still name a
   * running process; ownerAlive calls it only after all three stored values pass their format
   * checks.
   */
  public interface LiveProcess {
    boolean matches(int pid, String starttime, String bootId);
  }

  private static File journal(File files) {
    return new File(files, "prilebex-startup-journal-v1");
  }

  /**
   * The class monitor orders threads within this process, because a FileChannel lock is held per
   * JVM and a second overlapping lock from the same JVM throws OverlappingFileLockException. The
   * file lock orders separate processes and is released when the try block closes.
   */
  private static synchronized <T> T locked(File files, Operation<T> operation)
      throws IOException {
    try (RandomAccessFile file =
             new RandomAccessFile(
                 new File(files, "prilebex-startup-journal-v1.lock"), "rw");
         FileChannel channel = file.getChannel();
         FileLock ignored = channel.lock()) {
      return operation.run();
    }
  }

  private static Properties read(File files) throws IOException {
    Properties journal = new Properties();
    File path = journal(files);
    // A missing journal reads as empty, so pending, authorized and ownerAlive all report false.
    if (!path.exists()) return journal;
    // A directory or a file over 2048 bytes fails instead of being loaded.
    if (!path.isFile() || path.length() > 2048) {
      throw new IOException("Invalid startup journal");
    }
    try (java.io.InputStream input = new FileInputStream(path)) {
      journal.load(input);
    }
    return journal;
  }

  private static void write(File files, Properties journal) throws IOException {
    File temp = new File(files, "prilebex-startup-journal-v1.new");
    try (FileOutputStream output = new FileOutputStream(temp)) {
      journal.store(output, null);
      // Syncs before the rename, so the renamed journal already holds the complete contents.
      output.getFD().sync();
    }
    try {
      // rename replaces an existing journal in one step, so readers see either the old or the new
      // contents.
      Os.rename(temp.getPath(), journal(files).getPath());
    } catch (Exception error) {
      throw new IOException("Cannot save startup journal", error);
    }
  }

  /**
   * True for a matching version whose phase is "pending" or anything else but "healthy" and
   * "preparing", including no phase. With version 5: phase "pending" gives true, "preparing" gives
   * false, and a journal for version 4 gives false.
   */
  public static boolean pending(File files, long version) throws IOException {
    return locked(files, new Operation<Boolean>() {
      @Override
      public Boolean run() throws IOException {
        Properties journal = read(files);
        String phase = journal.getProperty("phase");
        return Long.toString(version).equals(journal.getProperty("version")) &&
            !"healthy".equals(phase) && !"preparing".equals(phase);
      }
    });
  }

  public static String begin(File files, long version) throws IOException {
    return beginPhase(files, version, "pending");
  }

  public static String beginPreparation(File files, long version) throws IOException {
    return beginPhase(files, version, "preparing");
  }

  /**
   * Starts from an empty Properties instead of reading the old journal, so pid, processStart and
   * boot from an earlier run are dropped.
   */
  private static String beginPhase(File files, long version, String phase)
      throws IOException {
    return locked(files, new Operation<String>() {
      @Override
      public String run() throws IOException {
        String ticket = UUID.randomUUID().toString();
        Properties journal = new Properties();
        journal.setProperty("version", Long.toString(version));
        journal.setProperty("ticket", ticket);
        journal.setProperty("phase", phase);
        write(files, journal);
        return ticket;
      }
    });
  }

  /**
   * Callers hold the lock. A null ticket is rejected; the regex requires 36 characters of
   * lowercase hex digits and hyphens but not their positions.
   */
  private static boolean matches(File files, long version, String ticket)
      throws IOException {
    Properties journal = read(files);
    return ticket != null && ticket.matches("[0-9a-f-]{36}") &&
        ticket.equals(journal.getProperty("ticket")) &&
        Long.toString(version).equals(journal.getProperty("version"));
  }

  public static boolean authorized(File files, long version, String ticket)
      throws IOException {
    return locked(files, new Operation<Boolean>() {
      @Override
      public Boolean run() throws IOException {
        return matches(files, version, ticket);
      }
    });
  }

  public static void arm(File files, long version, String ticket) throws IOException {
    if (!armIfCurrent(files, version, ticket)) {
      throw new IOException("Startup ticket changed");
    }
  }

  public static boolean armIfCurrent(File files, long version, String ticket)
      throws IOException {
    return locked(files, new Operation<Boolean>() {
      @Override
      public Boolean run() throws IOException {
        // Both reads happen under the same lock, so the journal cannot change between the check
        // and the update.
        if (!matches(files, version, ticket)) return false;
        Properties journal = read(files);
        // Moving to "pending" is what makes pending() report true for this version.
        journal.setProperty("phase", "pending");
        write(files, journal);
        return true;
      }
    });
  }

  public static void owner(File files, long version, String ticket, int pid, String starttime,
      String bootId) throws IOException {
    // Checked before taking the lock; these formats match the ones ownerAlive requires when it
    // reads the values back.
    if (pid <= 0 || starttime == null || !starttime.matches("[0-9]{1,24}") ||
        bootId == null || !bootId.matches("[a-z0-9:-]{1,80}")) {
      throw new IOException("Invalid game process identity");
    }
    locked(files, new Operation<Boolean>() {
      @Override
      public Boolean run() throws IOException {
        // A stale ticket is ignored without an error, and nothing is written.
        if (!matches(files, version, ticket)) return true;
        Properties journal = read(files);
        journal.setProperty("pid", Integer.toString(pid));
        journal.setProperty("processStart", starttime);
        journal.setProperty("boot", bootId);
        write(files, journal);
        return true;
      }
    });
  }

  public static boolean ownerAlive(File files, long version, LiveProcess liveness)
      throws IOException {
    return locked(files, new Operation<Boolean>() {
      @Override
      public Boolean run() throws IOException {
        Properties journal = read(files);
        // A journal for another version reports false without asking the liveness check.
        if (!Long.toString(version).equals(journal.getProperty("version"))) return false;
        String pid = journal.getProperty("pid", "");
        String starttime = journal.getProperty("processStart", "");
        String bootId = journal.getProperty("boot", "");
        // The pid pattern allows at most nine digits with no leading zero, so the largest value,
        // 999999999, fits in an int and parseInt cannot overflow.
        return pid.matches("[1-9][0-9]{0,8}") &&
            starttime.matches("[0-9]{1,24}") &&
            bootId.matches("[a-z0-9:-]{1,80}") &&
            liveness.matches(Integer.parseInt(pid), starttime, bootId);
      }
    });
  }

  public static void healthy(File files, long version, String ticket) throws IOException {
    locked(files, new Operation<Boolean>() {
      @Override
      public Boolean run() throws IOException {
        // Like owner, a stale ticket leaves the journal unchanged and raises no error.
        if (!matches(files, version, ticket)) return true;
        Properties journal = read(files);
        journal.setProperty("phase", "healthy");
        write(files, journal);
        return true;
      }
    });
  }
}
