/*
 * Maps the outcome of an update check to one startup action with a fixed order of precedence: a
 * pending install wins, then an unknown startup state, then a required recovery, then the
 * first-launch choice between entering the game and waiting for a tap.
 */
package com.prilebex.mobile;

/** Converts install/check results into deliberate user-facing startup actions. */
public final class RecoveryPolicy {
    public enum Action {
        ENTER_GAME,
        READY_TO_PLAY,
        READY_TO_RETRY,
        WAIT_INSTALL,
        RETRY_CHECK
    }

    /**
     * Shorter overloads default firstLaunch to true and updateUnavailable to false.
     */
    public static Action afterCheck(boolean recoveryRequired, boolean installPending,
            boolean startupUnknown) {
        return afterCheck(recoveryRequired, installPending, startupUnknown, true);
    }

    public static Action afterCheck(boolean recoveryRequired, boolean installPending,
            boolean startupUnknown, boolean firstLaunch) {
        return afterCheck(recoveryRequired, installPending, startupUnknown, firstLaunch, false);
    }

    public static Action afterCheck(boolean recoveryRequired, boolean installPending,
            boolean startupUnknown, boolean firstLaunch, boolean updateUnavailable) {
        if (installPending)
            return Action.WAIT_INSTALL;
        // An unavailable update lets an unknown state fall through. For example, (false, false,
        // true, false, true) returns READY_TO_PLAY, not RETRY_CHECK.
        if (startupUnknown && !updateUnavailable)
            return Action.RETRY_CHECK;
        if (recoveryRequired)
            return Action.READY_TO_RETRY;
        return firstLaunch ? Action.ENTER_GAME : Action.READY_TO_PLAY;
    }
}
