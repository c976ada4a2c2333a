/*
 * Callback that receives a file name, the bytes done so far and the expected total.
 */
package com.prilebex.shield.internal;

public interface ProgressListener {
    void onProgress(String fileName, long bytesCompleted, long totalBytes);
}
