package com.prilebex.shield.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ResourceCopyTask implements Callable<Long> {
    public final Object[] locks;
    public final ResourceEntry entry;
    public final File directory;
    public final boolean alreadyStaged;
    public final ResourceOpener opener;
    public final boolean allowExistingMatch;
    public final ZipFile zip;

    public ResourceCopyTask(Object[] locks, ResourceEntry entry, File directory, boolean alreadyStaged, ResourceOpener opener, ZipFile zip) {
        this.locks = locks;
        this.entry = entry;
        this.directory = directory;
        this.alreadyStaged = alreadyStaged;
        this.opener = opener;
        this.allowExistingMatch = false;
        this.zip = zip;
    }

    @Override public final Long call() throws IOException, NoSuchAlgorithmException {
        Object[] lockSet = this.locks;
        ResourceEntry record = this.entry;
        File targetDirectory = this.directory;
        boolean alreadyStagedHere = this.alreadyStaged;
        ResourceOpener opener = this.opener;
        boolean allowExistingMatch = this.allowExistingMatch;
        ZipFile zip = this.zip;
        GameResourceInstaller.checkInterrupted();
        // One lock per case-insensitive resource name bucket.
        synchronized(lockSet[(record.name.toLowerCase(Locale.ROOT).hashCode() & Integer.MAX_VALUE) % lockSet.length]) {
            File localFile = GameResourceInstaller.resolveResourceFile(targetDirectory, record.name);
            if (alreadyStagedHere) {
                GameResourceInstaller.syncFile(localFile, record.size);
            } else if (!GameResourceInstaller.hasMatchingDigest(localFile, record.checksum, record.size)) {
                if (record.external) {
                    try (InputStream stream = opener.open2(record.name)) {
                        String expectedHash = allowExistingMatch ? null : record.checksum;
                        long expectedSize = record.size;
                        GameResourceInstaller.writeVerifiedStream(stream, localFile, expectedHash, expectedSize, false);
                    }
                } else {
                    ZipEntry entry = zip.getEntry("assets/ConquerRes/" + record.name);
                    if (entry == null || entry.getSize() != record.size) {
                        throw new IOException("Resource length differs");
                    }
                    try (InputStream stream = zip.getInputStream(entry)) {
                        String expectedHash = allowExistingMatch ? null : record.checksum;
                        long expectedSize = record.size;
                        GameResourceInstaller.writeVerifiedStream(stream, localFile, expectedHash, expectedSize, false);
                    }
                }
            }
        }

        return record.size;
    }
}
