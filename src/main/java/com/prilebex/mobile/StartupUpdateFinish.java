/*
 * Runs on the UI thread after the update check. It dismisses the dialog, starts the alert
 * bootstrap, then clears both statics; each step ignores its own exception so the later steps
 * still run.
 */
package com.prilebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;

import com.prilebex.alerts.AlertBootstrap;

public class StartupUpdateFinish implements Runnable {
    public void run() {
        try {
            ProgressDialog dialog = StartupUpdate.dialog;
            if (dialog != null) dialog.dismiss();
        } catch (Exception ignored) {}
        try {
            Activity activity = StartupUpdate.activity;
            if (activity != null) {
            AlertBootstrap.start(activity);
            }
        } catch (Exception ignored) {}
        StartupUpdate.dialog = null;
        StartupUpdate.activity = null;
    }
}
