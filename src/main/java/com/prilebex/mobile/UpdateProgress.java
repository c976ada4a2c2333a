/*
 * Formats download progress: a byte count as megabytes with one decimal, and a whole percentage
 * clamped to 0 through 100.
 */
package com.prilebex.mobile;

import java.util.Locale;

final class UpdateProgress {
    static String megabytes(long bytes) {
        return String.format(Locale.US, "%.1f",
                Math.max(0, bytes) / (1024.0 * 1024.0));
    }

    static int percent(long received, long expected) {
        if (expected <= 0 || received <= 0) return 0;
        if (received >= expected) return 100;
        // Integer division truncates, so 999 of 1000 gives 99.
        return (int) (received * 100 / expected);
    }
}
