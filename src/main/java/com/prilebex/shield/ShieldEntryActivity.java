/*
 * Entry screen that shows the UpdateScreen layout full-screen. Each time it is created or receives
 * a new intent, it clears verified and queues a VerificationTask on the application's executor.
 * Until verified is set again, ShieldApplication redirects the game activity away. Results for
 * request code 902 go to resultDispatcher, which is asked to show its dialog when no URI came
 * back, or is handed a UriResourceTask for the returned URI. showBlockedDialog is shared with
 * ShieldBlockedActivity.
 */
package com.prilebex.shield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.prilebex.shield.internal.DialogClickListener;
import com.prilebex.shield.internal.ResourceController;
import com.prilebex.shield.internal.UpdateScreen;
import com.prilebex.shield.internal.UriResourceTask;
import com.prilebex.shield.internal.VerificationTask;

public class ShieldEntryActivity extends Activity {
    public ResourceController resultDispatcher;
    public UpdateScreen ui;

    @Override public final void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Zero resource ids turn off the window transition animation.
        overridePendingTransition(0, 0);
        ui = new UpdateScreen(this);
        setContentView(ui.root);
        ShieldApplication application = (ShieldApplication) getApplication();
        application.verified = false;
        application.executor.execute(new VerificationTask(application, this, 3));
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent instead of the one that
        // first started the activity.
        setIntent(intent);
        ShieldApplication application = (ShieldApplication) getApplication();
        application.verified = false;
        application.executor.execute(new VerificationTask(application, this, 3));
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 902 || resultDispatcher == null) return;
        // A non-OK result or a missing intent gives a null URI, which leads to showDialog(null).
        Uri source = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (source == null) resultDispatcher.showDialog(null);
        else resultDispatcher.startPreparation(new UriResourceTask(resultDispatcher, source));
    }

    public static void showBlockedDialog(Activity activity, String reason) {
        // A null or unknown reason gets the generic file/signature message; "debugger" gets its
        // own; the two checks below replace the message for their reasons.
        String message = "debugger".equals(reason)
            ? "Disconnect the debugger, then reopen the game."
            : "The game files or signature could not be verified. Reinstall the official build.";
        if ("runtime-module".equals(reason)) message = "A code injection module was detected inside the game. Close it, then reopen the game.";
        if ("automated-touch-service".equals(reason)) message = "Turn off automated touch services in Android Accessibility settings, then reopen the game.";
        new AlertDialog.Builder(activity)
            .setTitle("Prilebex Shield")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Close", new DialogClickListener(activity, 4))
            .show();
    }
}
