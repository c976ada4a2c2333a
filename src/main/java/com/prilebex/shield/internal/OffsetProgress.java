/*
 * Relays progress from one part of a larger job by shifting each done count by a fixed offset and
 * reporting a fixed overall total. For example, offset 500 and done 20 report 520.
 */
package com.prilebex.shield.internal;

public final class OffsetProgress implements ProgressListener {
    public final ProgressListener target;
    public final long offset;
    public final long total;

    public OffsetProgress(ResourceSetup target, long offset, long total) {
        this.target = target;
        this.offset = offset;
        this.total = total;
    }

    @Override
    public final void onProgress(String file, long done, long ignored) {
        target.onProgress(file, offset + done, total);
    }
}
