/*
 * Makes sure one resource entry is present and correct in the target directory, and returns its
 * declared size. Under a lock chosen from the lower-cased name, a file whose digest already
 * matches is only synced. Otherwise, fresh bytes come from the opener for external entries or from
 * the ZIP's ConquerRes assets, and they pass through the installer's verified writer with its
 * final flag set to true.
 */
package com.prilebex.shield.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ResourceWriteTask implements Callable<Long> {
    public final Object[] locks;
    public final ResourceEntry entry;
    public final File directory;
    public final ResourceOpener opener;
    public final ZipFile zip;

    public ResourceWriteTask(Object[] locks, ResourceEntry entry, File directory, ResourceOpener opener, ZipFile zip) {
        this.locks = locks;
        this.entry = entry;
        this.directory = directory;
        this.opener = opener;
        this.zip = zip;
    }

    @Override
    public final Long call() throws IOException, NoSuchAlgorithmException {
        GameResourceInstaller.checkInterrupted();
        // One lock per case-insensitive resource name bucket.
        synchronized(locks[(entry.name.toLowerCase(Locale.ROOT).hashCode() & Integer.MAX_VALUE) % locks.length]) {
            File localFile = GameResourceInstaller.resolveResourceFile(directory, entry.name);
            // Unlike the copy task, this task always checks the digest, and a match leads to a
            // sync instead of a rewrite.
            if (GameResourceInstaller.hasMatchingDigest(localFile, entry.checksum, entry.size)) {
                GameResourceInstaller.syncFile(localFile, entry.size);
            } else {
                if (entry.external) {
                    try (InputStream stream = opener.open(entry.name)) {
                        GameResourceInstaller.writeVerifiedStream(stream, localFile, entry.checksum, entry.size, true);
                    }
                } else {
                    ZipEntry zipEntry = zip.getEntry("assets/ConquerRes/" + entry.name);
                    // A missing entry, or an uncompressed size that is unknown or different from
                    // the manifest size, stops the write before the file is touched.
                    if (zipEntry == null || zipEntry.getSize() != entry.size) {
                        throw new IOException("Resource length differs");
                    }
                    try (InputStream stream = zip.getInputStream(zipEntry)) {
                        GameResourceInstaller.writeVerifiedStream(stream, localFile, entry.checksum, entry.size, true);
                    }
                }
            }
        }

        return entry.size;
    }
}
