package com.prilebex.mobile;

/**
 * A failed check waits 10 seconds; otherwise 30 seconds.
 */
public final class AutomaticCheckPolicy { private AutomaticCheckPolicy(){} public static long delayMillis(boolean checkFailed){ return checkFailed?10000L:30000L; } }
