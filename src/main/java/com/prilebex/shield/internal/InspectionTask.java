/*
 * Periodic job scheduled by ShieldApplication. Each run asks
 * GameResourceInstaller.detectInstrumentation for a reason string. If one comes back, it posts a
 * VerificationTask that carries this task and the reason to the main thread.
 */
package com.prilebex.shield.internal;

import android.util.Log;

import com.prilebex.shield.ShieldApplication;

public final class InspectionTask implements Runnable {
    public final ShieldApplication application;
    public final long generation;

    public InspectionTask(ShieldApplication application, long generation) {
        this.application = application;
        this.generation = generation;
    }

    @Override public void run() {
        try {
            String reason = GameResourceInstaller.detectInstrumentation(application);
            if (reason != null) application.mainHandler.post(new VerificationTask(this, reason, 4));
        } catch (RuntimeException ignored) {
            Log.w("PrilebexShield", "Optional runtime inspection unavailable");
        }
    }
}
