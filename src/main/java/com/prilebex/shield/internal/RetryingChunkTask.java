/*
 * Downloads one numbered range segment of a manifest into that segment's target file. A
 * segment-progress array is shared with the other segments, and progress goes to the setup
 * listener. Failures the installer judges retryable are retried after a pause. Other failures, and
 * failures that remain after the retries run out, propagate to the caller.
 */
package com.prilebex.shield.internal;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class RetryingChunkTask implements Callable<Void> {
    public final File[] targetFiles;
    public final int index;
    public final ResourceManifest manifest;
    public final long[] segmentLengths;
    public final long[] segmentProgress;
    public final ProgressListener listener;

    public RetryingChunkTask(File[] targetFiles, int index, ResourceManifest manifest, long[] segmentLengths, long[] segmentProgress, ResourceSetup listener) {
        this.targetFiles = targetFiles;
        this.index = index;
        this.manifest = manifest;
        this.segmentLengths = segmentLengths;
        this.segmentProgress = segmentProgress;
        this.listener = listener;
    }

    @Override
    public final Void call() throws IOException, InterruptedException {
        File targetFile = targetFiles[index];
        int attempt = 0;
        // Retryable failures are attempted up to two more times with a growing delay.
        while(true) {
            try {
                // Each attempt repeats the same call with the same file, index and segment length.
                GameResourceInstaller.downloadRangeSegment(targetFile, manifest, index, segmentLengths[index], segmentProgress, listener);
                return null;
            } catch (IOException e) {
                if (GameResourceInstaller.isRetryable(e) && attempt < 2) {
                    ++attempt;
                    // The pauses are 1 s after the first failure and 2 s after the second, so at
                    // most three attempts are made. An interrupt during the pause ends the task
                    // with InterruptedException.
                    Thread.sleep(attempt * 1000L);
                } else {
                    throw e;
                }
            }
        }
    }
}
