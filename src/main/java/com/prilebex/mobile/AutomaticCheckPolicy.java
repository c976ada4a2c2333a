package com.prilebex.mobile;

/**
 * A fast startup probe waits 10 seconds; otherwise 30 seconds.
 */
public final class AutomaticCheckPolicy { private AutomaticCheckPolicy(){} public static long delayMillis(boolean fastStartupProbe){ return fastStartupProbe?10000L:30000L; } }
