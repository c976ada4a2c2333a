/*
 * Turns a file array into an enumeration of freshly opened input streams. The caller owns each
 * stream it takes and must close it.
 */
package com.prilebex.shield.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;

// Opens the first 128 files in order, one stream per element.
public final class FileStreamEnumeration implements Enumeration<InputStream> {
    public final File[] sourceFiles;
    /**
     * Starts at zero and advances before the file is opened, so a failed open still moves past
     * that file.
     */
    public int nextIndex;

    public FileStreamEnumeration(File[] sourceFiles) {
        this.sourceFiles = sourceFiles;
    }

    @Override public final boolean hasMoreElements() {
        return this.nextIndex < 128;
    }

    @Override public final InputStream nextElement() {
        try {
            return new FileInputStream(this.sourceFiles[this.nextIndex++]);
        } catch(IOException e) {
            // Enumeration methods cannot throw checked exceptions, so an open failure is rethrown
            // wrapped as unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
