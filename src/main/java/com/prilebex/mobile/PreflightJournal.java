package com.prilebex.mobile;

import android.app.Activity;

/**
 * Arms the startup recovery journal for the ticket the activity was launched with.
 */
public final class PreflightJournal {
    /** Arms the journal for the installed version and launch ticket, reporting whether it did. */
    public static boolean armIfCurrent(Activity activity) throws Exception {
        // The journal is keyed by the installed versionCode and the STARTUP_TICKET extra, which is
        // null when the launch intent lacks it.
        int currentVersion = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionCode;
        return RecoveryState.armIfCurrent(activity.getFilesDir(), currentVersion,
                activity.getIntent().getStringExtra("com.prilebex.mobile.STARTUP_TICKET"));
    }

    /** Arms the journal for the installed version and launch ticket. */
    public static void arm(Activity activity) throws Exception {
        // Unlike armIfCurrent, nothing is reported; failure surfaces only as an exception.
        int currentVersion = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionCode;
        RecoveryState.arm(activity.getFilesDir(), currentVersion,
                activity.getIntent().getStringExtra("com.prilebex.mobile.STARTUP_TICKET"));
    }

    private PreflightJournal() { }
}
