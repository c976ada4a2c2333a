/*
 * Runs one of three small actions chosen by kind, casting target to the type that kind expects.
 * Kind 0 reopens the resource dialog, kind 1 runs the controller's ready callback if its activity
 * is still alive, and any other kind hands control from the entry activity to the game activity.
 * The callers shown post it to the UI thread, and a kind paired with the wrong target type fails
 * with ClassCastException when it runs.
 */
package com.prilebex.shield.internal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.prilebex.shield.ShieldEntryActivity;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                final ResourceSetup setup = ((ResourceSetup) this.target);
                // Passing null shows the dialog without an extra message paragraph.
                setup.controller.showDialog(null);
                break;
            }
            case 1: {
                final ResourceController controller = ((ResourceController) this.target);
                // Skips the callback when the activity is finishing or destroyed, because resource
                // work ends on a background thread after the user may have left.
                if (controller.isActive())
                    controller.onReady.run();
                break;
            }
            default: {
                final ShieldEntryActivity activity = ((ShieldEntryActivity) this.target);
                try {
                    // Ask the game's preflight journal, looked up at run time, whether this handoff is current
                    if (!(Boolean) Class.forName("com.prilebex.mobile.PreflightJournal")
                            .getMethod("armIfCurrent", Activity.class).invoke(null, activity)) {
                        Log.i("NorthwindRecovery", "Superseded startup handoff ignored");
                    } else {
                        // Copying the launching intent carries its action, data and extras over to
                        // the game activity.
                        Intent next = new Intent(activity.getIntent());
                        next.setClassName(activity, "com.prilebex.mobile.GameActivity");
                        next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        activity.startActivity(next);
                        // Zero for both transition resources suppresses the animation. The entry
                        // activity finishes on both branches, and only an exception skips the
                        // finish.
                        activity.overridePendingTransition(0, 0);
                    }
                    activity.finish();
                } catch (Exception handoffFailure) {
                    Log.w("NorthwindRecovery", "Engine handoff rejected",
                            handoffFailure);
                    ShieldEntryActivity.showBlockedDialog(activity, "integrity");
                }
                break;
            }
        }
    }
}
