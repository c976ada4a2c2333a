/*
 * Handles PackageInstaller status broadcasts, but only for the session stored in the
 * "prilebex-native-update" preferences. A pending-user-action status keeps the confirmation intent
 * in static fields for confirmationFor to return. Any other status clears that intent, removes the
 * stored session and saves the status and message. A non-success status also shows a toast.
 */
package com.prilebex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.util.Locale;

public final class NativeUpdateResult extends BroadcastReceiver {
    /**
     * Shared by the whole process and guarded by the class lock. Only one session's confirmation
     * is kept at a time, and -1 means none.
     */
    private static Intent confirmation;
    private static int confirmationSession = -1;

    static synchronized void rememberConfirmation(int session, Intent intent) {
        confirmationSession = session;
        // Copies are stored and handed out, so callers never share the kept intent.
        confirmation = new Intent(intent);
    }

    static synchronized Intent confirmationFor(int session) {
        return session == confirmationSession && confirmation != null
                ? new Intent(confirmation) : null;
    }

    static synchronized void clearConfirmation(int session) {
        if (confirmationSession == session) {
            confirmation = null;
            confirmationSession = -1;
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences(
                "prilebex-native-update", Context.MODE_PRIVATE);
        int pending = preferences.getInt("session", -1);
        // A missing extra gives -2, which never equals a stored non-negative session.
        int session = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -2);
        if (pending < 0 || session != pending) return;
        // A missing status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) rememberConfirmation(session, confirmation);
            return;
        }
        clearConfirmation(session);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null) message = "";
        // The message is cut to 512 characters before it is saved.
        if (message.length() > 512) message = message.substring(0, 512);
        // commit() writes synchronously, so the result is stored before the toast appears.
        preferences.edit().remove("session")
                .putInt("lastInstallStatus", status)
                .putString("lastInstallMessage", message).commit();
        if (status != PackageInstaller.STATUS_SUCCESS) {
            // The toast text is picked by the default locale language: "ar", then "es", otherwise
            // English.
            String language = Locale.getDefault().getLanguage();
            Toast.makeText(context, language.equals("ar")
                    ? "\u0644\u0645 \u064a\u062a\u0645 \u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b. \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0644\u0639\u0628\u0629 \u0645\u062d\u0641\u0648\u0638\u0629."
                    : language.equals("es")
                    ? "No se instal\u00f3 la actualizaci\u00f3n. Tus datos est\u00e1n guardados."
                    : "Update was not installed. Your current game was preserved.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
