/*
 * Snapshots a file's canonical path, length and modification time together with a manifest
 * checksum. A later call can then confirm that the same file is unchanged and that it is checked
 * against the same manifest.
 */
package com.prilebex.shield.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileFingerprint {
    public final String canonicalPath;
    public final String checksum;
    public final long length;
    public final long modified;

    public FileFingerprint(File file, ResourceManifest manifest) throws IOException {
        this.canonicalPath = file.getCanonicalPath();
        this.checksum = manifest.checksum;
        this.length = file.length();
        this.modified = file.lastModified();
    }

    public final boolean matches(File file, ResourceManifest manifest) throws IOException {
        String path = file.getCanonicalPath();
        // The manifest's expected size must also equal the recorded length, and a symbolic link
        // never matches, even when the other values agree.
        return this.canonicalPath.equals(path) && this.checksum.equals(manifest.checksum) && this.length == manifest.size
                && file.isFile() && file.length() == this.length
                && file.lastModified() == this.modified && !Files.isSymbolicLink(file.toPath());
    }
}
