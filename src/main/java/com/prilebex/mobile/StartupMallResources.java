/*
 * Copies a fixed list of bundled shop resources from the app's assets into a game folder under
 * external storage, while keeping the originals it found so they can be restored. refresh reads
 * every bundled file and its installed counterpart, and returns at once when every hash already
 * matches. Otherwise it records the original hashes once in an inventory named after the combined
 * hash of the bundled set, and backs up each changed original. It then writes new copies into a
 * stage folder and moves them into place one by one. If a move or its hash check fails, the files
 * already moved are restored or deleted.
 */
package com.prilebex.mobile;

import android.app.Activity;
import android.content.res.AssetManager;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class StartupMallResources {
    /**
     * Move step used by refresh both to install staged files and to roll them back, so refresh can
     * be driven with a different move than the rename that apply supplies.
     */
    interface Mover {
        void move(File source, File destination) throws Exception;
    }

    /**
     * Opens a bundled resource by its relative name from NAMES; read consumes each stream fully
     * and closes it.
     */
    interface Source {
        java.io.InputStream open(String name) throws Exception;
    }

    /**
     * Per-resource cap of 262,144 bytes enforced by read, which covers bundled files, installed
     * files, backups and the inventory alike.
     */
    static final int LIMIT = 256 * 1024;
    /**
     * Relative paths handled by refresh, each resolved both under the bundled asset folder and
     * under the game folder. Their order fixes the line order of the inventory and the order in
     * which hashes feed the combined digest that names the backup folder.
     */
    static final String[] NAMES = new String[] {
        "ini/new_shop_goods.dat",
        "ini/newshop.ini",
        "ini/luacfg/emoneyshop.dat",
        "ini/exchange_shop_goods.dat",
        "fgui/ui_shangchengzh.fui",
        "data/itemminicon/081010.pvr",
        "data/itemminicon/1060100.pvr",
        "data/itemminicon/1088000.pvr",
        "data/itemminicon/1088001.pvr",
        "data/itemminicon/1100003.pvr",
        "data/itemminicon/1100006.pvr",
        "data/itemminicon/1200005.pvr",
        "data/itemminicon/137010.pvr",
        "data/itemminicon/137050.pvr",
        "data/itemminicon/137070.pvr",
        "data/itemminicon/138000.pvr",
        "data/itemminicon/148000.pvr",
        "data/itemminicon/183305.pvr",
        "data/itemminicon/183315.pvr",
        "data/itemminicon/183325.pvr",
        "data/itemminicon/183335.pvr",
        "data/itemminicon/183345.pvr",
        "data/itemminicon/183365.pvr",
        "data/itemminicon/183375.pvr",
        "data/itemminicon/183385.pvr",
        "data/itemminicon/183395.pvr",
        "data/itemminicon/183405.pvr",
        "data/itemminicon/183425.pvr",
        "data/itemminicon/183485.pvr",
        "data/itemminicon/184335.pvr",
        "data/itemminicon/184345.pvr",
        "data/itemminicon/184355.pvr",
        "data/itemminicon/184365.pvr",
        "data/itemminicon/184375.pvr",
        "data/itemminicon/184385.pvr",
        "data/itemminicon/187305.pvr",
        "data/itemminicon/187315.pvr",
        "data/itemminicon/187455.pvr",
        "data/itemminicon/187465.pvr",
        "data/itemminicon/187475.pvr",
        "data/itemminicon/187605.pvr",
        "data/itemminicon/187665.pvr",
        "data/itemminicon/187775.pvr",
        "data/itemminicon/192125.pvr",
        "data/itemminicon/192185.pvr",
        "data/itemminicon/192300.pvr",
        "data/itemminicon/192311.pvr",
        "data/itemminicon/192655.pvr",
        "data/itemminicon/192665.pvr",
        "data/itemminicon/192675.pvr",
        "data/itemminicon/192685.pvr",
        "data/itemminicon/193300.pvr",
        "data/itemminicon/194300.pvr",
        "data/itemminicon/2000049.pvr",
        "data/itemminicon/2000177.pvr",
        "data/itemminicon/2000179.pvr",
        "data/itemminicon/2000207.pvr",
        "data/itemminicon/200407.pvr",
        "data/itemminicon/200411.pvr",
        "data/itemminicon/200412.pvr",
        "data/itemminicon/200413.pvr",
        "data/itemminicon/200414.pvr",
        "data/itemminicon/200415.pvr",
        "data/itemminicon/200416.pvr",
        "data/itemminicon/200417.pvr",
        "data/itemminicon/200418.pvr",
        "data/itemminicon/200419.pvr",
        "data/itemminicon/200420.pvr",
        "data/itemminicon/200421.pvr",
        "data/itemminicon/200427.pvr",
        "data/itemminicon/200431.pvr",
        "data/itemminicon/200433.pvr",
        "data/itemminicon/200438.pvr",
        "data/itemminicon/200439.pvr",
        "data/itemminicon/201009.pvr",
        "data/itemminicon/202009.pvr",
        "data/itemminicon/203001.pvr",
        "data/itemminicon/204009.pvr",
        "data/itemminicon/2100025.pvr",
        "data/itemminicon/2100045.pvr",
        "data/itemminicon/3005592.pvr",
        "data/itemminicon/3302994.pvr",
        "data/itemminicon/3390005.pvr",
        "data/itemminicon/350001.pvr",
        "data/itemminicon/350002.pvr",
        "data/itemminicon/350004.pvr",
        "data/itemminicon/350005.pvr",
        "data/itemminicon/350006.pvr",
        "data/itemminicon/350007.pvr",
        "data/itemminicon/350008.pvr",
        "data/itemminicon/350009.pvr",
        "data/itemminicon/350010.pvr",
        "data/itemminicon/360001.pvr",
        "data/itemminicon/360002.pvr",
        "data/itemminicon/360003.pvr",
        "data/itemminicon/360004.pvr",
        "data/itemminicon/360005.pvr",
        "data/itemminicon/360006.pvr",
        "data/itemminicon/360007.pvr",
        "data/itemminicon/360008.pvr",
        "data/itemminicon/360009.pvr",
        "data/itemminicon/360010.pvr",
        "data/itemminicon/360011.pvr",
        "data/itemminicon/360012.pvr",
        "data/itemminicon/360013.pvr",
        "data/itemminicon/360014.pvr",
        "data/itemminicon/360015.pvr",
        "data/itemminicon/360016.pvr",
        "data/itemminicon/360017.pvr",
        "data/itemminicon/360018.pvr",
        "data/itemminicon/360019.pvr",
        "data/itemminicon/360020.pvr",
        "data/itemminicon/370001.pvr",
        "data/itemminicon/370002.pvr",
        "data/itemminicon/370003.pvr",
        "data/itemminicon/370004.pvr",
        "data/itemminicon/370005.pvr",
        "data/itemminicon/380001.pvr",
        "data/itemminicon/380002.pvr",
        "data/itemminicon/380003.pvr",
        "data/itemminicon/380004.pvr",
        "data/itemminicon/380005.pvr",
        "data/itemminicon/700003.pvr",
        "data/itemminicon/700013.pvr",
        "data/itemminicon/700023.pvr",
        "data/itemminicon/700033.pvr",
        "data/itemminicon/700043.pvr",
        "data/itemminicon/700053.pvr",
        "data/itemminicon/700063.pvr",
        "data/itemminicon/700073.pvr",
        "data/itemminicon/700102.pvr",
        "data/itemminicon/700122.pvr",
        "data/itemminicon/711391.pvr",
        "data/itemminicon/723105.pvr",
        "data/itemminicon/723108.pvr",
        "data/itemminicon/723694.pvr",
        "data/itemminicon/723695.pvr",
        "data/itemminicon/723700.pvr",
        "data/itemminicon/723859.pvr",
        "data/itemminicon/729242.pvr",
        "data/itemminicon/730003.pvr",
        "data/itemminicon/730004.pvr",
        "data/itemminicon/730005.pvr",
        "data/itemminicon/730006.pvr"};

    /**
     * Synchronized so two calls cannot stage or move the same files at once. Any failure,
     * including missing storage, is rethrown as one unchecked exception type.
     */
    public static synchronized void apply(Activity activity) {
        try {
            final android.content.res.AssetManager assets = activity.getAssets();
            File root = activity.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is not available, which leaves
            // nowhere to install.
            if (root == null) throw new IOException("Game storage unavailable");
            refresh(root, new Source() {
                @Override
                public java.io.InputStream open(String name) throws Exception {
                    return assets.open("ConquerRes/" + name);
                }
            }, new Mover() {
                @Override
                public void move(File source, File destination) throws Exception {
                    // Os.rename replaces an existing destination, and both install and rollback
                    // rely on that.
                    Os.rename(source.getPath(), destination.getPath());
                }
            });
        } catch (Exception error) {
            throw new IllegalStateException("Unable to prepare game resources", error);
        }
    }

    /**
     * Reads the stream to its end into memory and closes it even when the read fails.
     */
    static byte[] read(InputStream input) throws Exception {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The check runs before each append, so exactly LIMIT bytes pass. For example, 64
                // full 4096-byte reads reach 262,144, and one more byte throws.
                if (result.size() + count > LIMIT) throw new IOException("Progression resource exceeds limit");
                result.write(buffer, 0, count);
            }
            return result.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Digest of the whole array; callers compare digests rather than raw contents.
     */
    static byte[] hash(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte value : data) {
            // Masking with 0xff formats a negative byte such as -1 as ff instead of a
            // sign-extended value.
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Resolves name under parent and rejects a result outside it, such as one reached through ..
     * segments or a symlink. Adding the separator to the prefix stops a sibling like root-other
     * from matching root, and a name that resolves to parent itself also fails.
     */
    static File child(File parent, String name) throws Exception {
        File child = new File(parent, name).getCanonicalFile();
        String prefix = parent.getCanonicalPath() + File.separator;
        if (!child.getPath().startsWith(prefix)) {
            throw new IOException("Resource path escapes game storage");
        }
        return child;
    }

    /**
     * Creates missing parent folders, then writes in place, overwriting any existing file. It
     * rereads the file and compares hashes, so a short or corrupted write throws instead of
     * passing silently.
     */
    static void write(File path, byte[] data) throws Exception {
        File directory = path.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create resource directory");
        }
        FileOutputStream output = new FileOutputStream(path);
        try {
            output.write(data);
            // Forces the bytes to storage before the file is checked and later renamed.
            output.getFD().sync();
        } finally {
            output.close();
        }
        if (!Arrays.equals(hash(read(new FileInputStream(path))), hash(data))) {
            throw new IOException("Written resource hash mismatch");
        }
    }

    /*
     * Writes the data to a temporary sibling file first, then renames it over
     * the target so the target is replaced in one step.
     */
    static void persist(File target, byte[] data) throws Exception {
        // The temporary name sits in the target's own folder, so the rename never crosses
        // filesystems.
        File temporary = child(target.getParentFile(), target.getName() + ".prilebex-new");
        write(temporary, data);
        Os.rename(temporary.getPath(), target.getPath());
    }

    static void refresh(File root, Source source, Mover mover) throws Exception {
        File game = child(root, ".ConquerOnline");
        // Parallel arrays indexed like NAMES: the bundled bytes, the installed bytes (null when
        // the file is absent), and whether the two differ.
        byte[][] replacement = new byte[NAMES.length][];
        byte[][] original = new byte[NAMES.length][];
        boolean[] changed = new boolean[NAMES.length];
        // Combined digest of each bundled file's hash in NAMES order. Its first 16 hex characters
        // name the backup folder, so a different bundled set gets its own backup and inventory.
        MessageDigest aggregate = MessageDigest.getInstance("SHA-256");
        boolean needed = false;
        for (int index = 0; index < NAMES.length; index++) {
            // Every bundled file is read before anything is written, so a missing, oversized or
            // empty asset aborts with no change on disk.
            replacement[index] = read(source.open(NAMES[index]));
            if (replacement[index].length == 0) throw new IOException("Empty progression resource");
            aggregate.update(hash(replacement[index]));
            File path = child(game, NAMES[index]);
            // An installed file larger than LIMIT makes read throw, which stops the refresh.
            if (path.exists()) original[index] = read(new FileInputStream(path));
            // A missing installed file always counts as changed.
            changed[index] = original[index] == null
                || !Arrays.equals(hash(original[index]), hash(replacement[index]));
            needed = needed || changed[index];
        }
        // Nothing differs, so no backup, inventory or stage folder is created.
        if (!needed) return;
        File backup = child(root, "prilebex-startup-resource-backup-"
            + hex(aggregate.digest()).substring(0, 16));
        // One stage folder shared by every bundled set; write overwrites any staged leftover with
        // the same name.
        File stage = child(root, "prilebex-startup-resource-stage");
        File inventory = child(backup, "original.sha256");
        // The inventory is written only once per backup folder, so it keeps the hashes seen on the
        // first run that needed changes, even after later runs install the bundled files.
        if (!inventory.exists()) {
            StringBuilder contents = new StringBuilder();
            // One line per name: lowercase hash or absent, two spaces, then the name. For example,
            // a missing first file gives absent  ini/new_shop_goods.dat.
            for (int index = 0; index < NAMES.length; index++) {
                contents.append(original[index] == null
                    ? "absent" : hex(hash(original[index]))).append("  ")
                    .append(NAMES[index]).append("\n");
            }
            persist(inventory, contents.toString().getBytes("UTF-8"));
        }
        // split drops trailing empty strings, so the final newline adds no element and a
        // well-formed inventory yields exactly NAMES.length lines.
        String[] recorded = new String(read(new FileInputStream(inventory)), "UTF-8").split("\n");
        if (recorded.length != NAMES.length) {
            throw new IOException("Invalid original resource inventory");
        }
        for (int index = 0; index < NAMES.length; index++) {
            // Unchanged files need no backup and are neither staged nor moved.
            if (!changed[index]) continue;
            String suffix = "  " + NAMES[index];
            // Line index must match NAMES index; a different name at that position means the
            // inventory does not fit this list.
            if (!recorded[index].endsWith(suffix)) {
                throw new IOException("Unexpected original resource entry");
            }
            // Everything before the two-space suffix is either the recorded hash or the word
            // absent.
            String recordedHash = recorded[index].substring(0, recorded[index].length() - suffix.length());
            if (!recordedHash.equals("absent") && !recordedHash.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid original resource hash");
            }
            File backupFile = child(backup, NAMES[index]);
            // A file recorded as absent has no backup to keep. Otherwise a missing backup, or one
            // whose hash no longer matches the record, is rebuilt here.
            if (!recordedHash.equals("absent")
               && (!backupFile.exists()
               || !hex(hash(read(new FileInputStream(backupFile)))).equals(recordedHash))) {
                // The backup is rebuilt from the current game copy while it still matches the
                // recorded hash, else from the bundled copy when that is what was recorded.
                // Otherwise the first original cannot be recovered, and installation stops.
                byte[] known = original[index] != null && hex(hash(original[index])).equals(recordedHash)
                    ? original[index] : replacement[index];
                // For example, if the game copy changed after the inventory was written and the
                // bundled copy also differs from the record, neither fits and the method throws
                // before this file is staged.
                if (!hex(hash(known)).equals(recordedHash)) {
                    throw new IOException("Original resource backup is unavailable");
                }
                // Goes through persist so an interrupted write never leaves a partial backup under
                // the final name.
                persist(backupFile, known);
            }
            // Each new copy is written and verified in staging before any game file is replaced.
            write(child(stage, NAMES[index]), replacement[index]);
            File target = child(game, NAMES[index]);
            File directory = target.getParentFile();
            // Target folders are created now so the later move does not fail for a missing parent.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create game directory");
            }
        }
        // Marks which targets were already replaced, so rollback touches only those.
        boolean[] applied = new boolean[NAMES.length];
        try {
            for (int index = 0; index < NAMES.length; index++) {
                if (!changed[index]) continue;
                mover.move(child(stage, NAMES[index]), child(game, NAMES[index]));
                // Set before the hash check, so a moved file whose contents fail verification is
                // still rolled back.
                applied[index] = true;
                if (!Arrays.equals(hash(read(new FileInputStream(child(game, NAMES[index])))),
                        hash(replacement[index]))) {
                    throw new IOException("Installed resource hash mismatch");
                }
            }
        } catch (Exception error) {
            // Roll back every file that was already moved into place
            for (int index = 0; index < NAMES.length; index++) {
                if (!applied[index]) continue;
                try {
                    File path = child(game, NAMES[index]);
                    // The game had no file here before this run, so deleting the new one restores
                    // that state.
                    if (original[index] == null) {
                        if (!path.delete()) throw new IOException("Cannot remove partial resource");
                    } else {
                        // The earlier move consumed the staged copy, so the original bytes held in
                        // memory are staged again and moved back the same way as an install.
                        File ready = child(stage, NAMES[index]);
                        write(ready, original[index]);
                        mover.move(ready, path);
                    }
                } catch (Exception restore) {
                    // Attached to the first error so that one failed restore does not stop the
                    // remaining files from being restored.
                    error.addSuppressed(restore);
                }
            }
            // The caller still sees the install as failed even when every restore succeeded.
            throw error;
        }
    }
}
