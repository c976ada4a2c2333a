/*
 * Forwards progress to a target listener but swaps the caller's total for a fixed total chosen at
 * construction.
 */
package com.prilebex.shield.internal;

public final class FixedTotalProgress implements ProgressListener {
    public final ProgressListener target;
    public final long total;

    public FixedTotalProgress(ResourceSetup target, long total) {
        this.target = target;
        this.total = total;
    }

    @Override
    public final void onProgress(String file, long done, long notUsedTotal) {
        target.onProgress(file, done, total);
    }
}
