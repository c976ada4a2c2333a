/*
 * Runs a one-time startup update check on a worker thread while a non-cancellable progress dialog
 * is shown. check stores the activity and dialog in static fields. run sends an empty POST to a
 * loopback HTTP endpoint and treats any status other than 202 as unavailable, which leads to
 * NativeClientUpdate.start. Either way it posts StartupUpdateFinish to the UI thread, which reads
 * those statics and then clears them.
 */
package com.prilebex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StartupUpdate implements Runnable {
    static Activity activity;
    static ProgressDialog dialog;
    private static boolean started;
    public static void check(final Activity activity) {
        // The flag is never reset, so later calls return without a dialog.
        if (started) return;
        started = true;
        StartupUpdate.activity = activity;
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Checking shared update...");
        dialog.setCancelable(false);
        dialog.show();
        new Thread(new StartupUpdate(), "PrilebexIconUpdate").start();
    }
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:18741/launch-delta").openConnection();
            connection.setConnectTimeout(2000);
            // The read wait is 30 minutes, and the dialog stays up for as long as the worker
            // blocks.
            connection.setReadTimeout(30 * 60 * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Prilebex-Package",
                "com.oddysseyco.mobile");
            connection.setDoOutput(true);
            // A zero fixed length sends an empty body; closing the stream completes the request.
            connection.setFixedLengthStreamingMode(0);
            connection.getOutputStream().close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED) throw new IOException();
        } catch (Exception error) {
            Log.w("PrilebexIconUpdate",
                    "Local update bridge unavailable; existing game preserved.");
            NativeClientUpdate.start(activity);
        }
        if (connection != null) connection.disconnect();
        activity.runOnUiThread(new StartupUpdateFinish());
    }
}
