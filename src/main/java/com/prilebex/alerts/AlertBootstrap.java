package com.prilebex.alerts;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Sets up the app's alerts: the notification channel the game posts its alerts on. */
public final class AlertBootstrap {
    public static final String CHANNEL_ID = "prilebex-alerts";

    private AlertBootstrap() {}

    public static void start(Activity activity) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Game alerts", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
