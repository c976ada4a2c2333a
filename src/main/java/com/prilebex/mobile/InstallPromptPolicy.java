/*
 * Install prompt decisions: auto-open a pending confirmation once with focus, and allow retry
 * while installing or after 5 seconds.
 */
package com.prilebex.mobile;

public final class InstallPromptPolicy {
private InstallPromptPolicy() { }
public static boolean autoOpen(boolean confirmationPending, boolean alreadyOpened, boolean hasFocus) { return confirmationPending && !alreadyOpened && hasFocus; }
public static boolean retryEnabled(boolean installerActive, long waitedMillis) { return installerActive || waitedMillis >= 5_000L; }
}
