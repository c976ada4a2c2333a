package com.prilebex.shield.internal;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class RetryingChunkTask implements Callable<Void> {
    public final File[] targetFiles;
    public final int index;
    public final ResourceManifest entry;
    public final long[] parts;
    public final long[] totals;
    public final ProgressListener resourceSetup;

    public RetryingChunkTask(File[] targetFiles, int index, ResourceManifest entry, long[] parts, long[] totals, ResourceSetup resourceSetup) {
        this.targetFiles = targetFiles;
        this.index = index;
        this.entry = entry;
        this.parts = parts;
        this.totals = totals;
        this.resourceSetup = resourceSetup;
    }

    @Override
    public final Void call() throws IOException, InterruptedException {
        File targetFile = targetFiles[index];
        ResourceManifest indexEntry = entry;
        long[] partStarts = parts;
        long[] partLengths = totals;
        ProgressListener listener = resourceSetup;
        int attempt = 0;
        // Retryable failures are attempted up to two more times with a growing delay.
        while(true) {
            try {
                GameResourceInstaller.downloadRangeSegment(targetFile, indexEntry, index, partStarts[index], partLengths, listener);
                return null;
            } catch (IOException e) {
                if (GameResourceInstaller.isRetryable(e) && attempt < 2) {
                    ++attempt;
                    Thread.sleep(attempt * 1000L);
                } else {
                    throw e;
                }
            }
        }
    }
}
