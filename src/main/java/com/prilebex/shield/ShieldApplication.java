/*
 * Watches activity lifecycles. When one of two named game activities resumes, it either sends the
 * user to a recovery screen (verification has not passed) or attaches protections. Attaching swaps
 * the window callback for a dynamic proxy backed by TouchFilter, hides overlays on Android 12 and
 * later, and schedules InspectionTask on the single-thread executor. Pausing or destroying the
 * attached activity calls detachGame, which restores the callback and cancels the task. generation
 * is bumped on each detach and copied into each scheduled task, so a task can tell that it belongs
 * to an earlier attachment.
 */
package com.prilebex.shield;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import com.prilebex.shield.internal.InspectionTask;
import com.prilebex.shield.internal.TouchFilter;
import com.prilebex.shield.internal.TouchState;
import com.prilebex.shield.internal.WindowHelper;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ShieldApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Lets background work post back to the main thread; InspectionTask posts its findings through
     * it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so verification runs and inspection runs execute one after another, never
     * at the same time.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Cleared by ShieldEntryActivity before each verification run; volatile so the executor thread
     * and the main thread see the same value.
     */
    public volatile boolean verified;
    public long lastToastTime;
    public Activity gameActivity;
    public Window gameWindow;
    public Window.Callback originalCallback;
    public Window.Callback proxyCallback;
    public ScheduledFuture<?> inspectionTask;
    /**
     * Incremented only by detachGame; a task compares its captured copy against it to know whether
     * its attachment is still current.
     */
    public long generation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once here so every activity in the process reports its lifecycle to this
        // object.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String className = activity.getClass().getName();
        // Any activity other than these two class names is ignored.
        if (!className.equals("com.Tq.CQ2ClientAndroid.CQ2ClientActivity")
            && !className.equals("com.prilebex.mobile.GameActivity")) {
            return;
        }
        if (!verified) {
            // Without verification, the game activity is replaced by the recovery activity and
            // finished.
            activity.startActivity(new Intent().setClassName(this, "com.prilebex.mobile.RecoveryActivity"));
            activity.finish();
            return;
        }
        // Detaching first keeps a repeated resume from wrapping the proxy in another proxy or
        // leaving a second inspection task scheduled.
        detachGame();
        gameActivity = activity;
        gameWindow = activity.getWindow();
        originalCallback = gameWindow.getCallback();
        // A fresh TouchState per attachment means gesture flags never carry over from a previous
        // window.
        TouchState touchState = new TouchState();
        proxyCallback = (Window.Callback) Proxy.newProxyInstance(
            Window.Callback.class.getClassLoader(),
            new Class<?>[]{Window.Callback.class},
            new TouchFilter(this, touchState, originalCallback));
        gameWindow.setCallback(proxyCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) WindowHelper.hideOverlays(gameWindow);
        // The value is captured now; a later detachGame increments the field, so this task's copy
        // no longer matches.
        long activeGeneration = generation;
        // The first run starts at once, and each later run starts 5 seconds after the previous run
        // ends (fixed delay, not fixed rate).
        inspectionTask = executor.scheduleWithFixedDelay(new InspectionTask(this, activeGeneration), 0L, 5L, TimeUnit.SECONDS);
        Log.i("PrilebexShield", "game attached; signature/inventory enforced; obscured gestures enforced");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == gameActivity) detachGame();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == gameActivity) detachGame();
    }

    /**
     * Can be called when nothing is attached; the null checks then skip the cancel and the
     * restore.
     */
    public void detachGame() {
        generation++;
        if (inspectionTask != null) {
            // Passing false lets a run already in progress finish rather than interrupting it.
            inspectionTask.cancel(false);
            inspectionTask = null;
        }
        // The original callback is restored only if our proxy is still installed, so a callback
        // set later by other code is left in place.
        if (gameWindow != null && gameWindow.getCallback() == proxyCallback) {
            gameWindow.setCallback(originalCallback);
        }
        gameWindow = null;
        proxyCallback = null;
        originalCallback = null;
        gameActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
