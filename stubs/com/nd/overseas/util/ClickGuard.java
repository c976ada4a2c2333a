// Stand-in for the sign-in SDK's fast-click guard: a click within 500 ms of the last accepted one is dropped.
package com.nd.overseas.util;

import android.os.SystemClock;

public final class ClickGuard {
    public static final long INTERVAL_MS = 500;

    /** -1 until the first click, so the first click is never fast. */
    private static long lastClickTime = -1;

    private ClickGuard() {
    }

    /** True when the click comes too soon after the last accepted one; a dropped click does not restart the interval. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
