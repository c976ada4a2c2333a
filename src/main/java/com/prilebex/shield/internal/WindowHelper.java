package com.prilebex.shield.internal;

import android.view.Window;

/**
 * Hides non-system overlay windows above the given window.
 */
public abstract class WindowHelper {
    /**
     * Window.setHideOverlayWindows needs API level 31 and the HIDE_OVERLAY_WINDOWS permission.
     */
    public static void hideOverlays(Window window)
    {
        window.setHideOverlayWindows(true);
    }
}
