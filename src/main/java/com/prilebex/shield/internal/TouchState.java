/*
 * Per-attachment gesture flags, read and updated by one TouchFilter across its calls.
 */
package com.prilebex.shield.internal;

public final class TouchState {
    public boolean touchDown;
    public boolean gestureBlocked;
}
