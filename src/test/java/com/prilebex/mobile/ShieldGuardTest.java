/*
 * Robolectric tests for ShieldApplication's guard over GameActivity. An unverified game is
 * finished and replaced by RecoveryActivity. A verified game's window callback is wrapped in a
 * proxy that drops obscured touches and shows at most one toast per 3 seconds, and pausing puts
 * the activity's own callback back. An enabled accessibility service that can perform gestures is
 * found at resume and by later checks; this blocks the game, clears verified and kills the
 * process. ShieldBlockedActivity shows one message per reason. device() sets the pid and grants
 * the overlay permission, and it starts an UpdateBridge that stopBridge stops.
 */
package com.prilebex.mobile;

import static com.prilebex.mobile.UpdateFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;

import com.prilebex.shield.ShieldApplication;
import com.prilebex.shield.ShieldBlockedActivity;
import com.prilebex.standin.UpdateBridge;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The shield's guard over the running game. */
@RunWith(RobolectricTestRunner.class)
public class ShieldGuardTest {
    private final ShieldApplication application = (ShieldApplication) RuntimeEnvironment.getApplication();
    private UpdateBridge bridge;

    @Before
    public void device() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS);
        bridge = UpdateBridge.start();
    }

    @After
    public void stopBridge() {
        bridge.stop();
    }

    @Test
    public void guardReplacesAnUnverifiedGameAndFiltersObscuredTouches() throws Exception {
        Intent launch = new Intent().setClassName(application, GameActivity.class.getName())
                .putExtra(RecoveryState.TICKET, RecoveryState.begin(application.getFilesDir(), 267));
        ActivityController<GameActivity> unverified = start(launch);
        // verified is not set yet, so the game finishes itself and hands control to
        // RecoveryActivity.
        assertTrue(unverified.get().isFinishing());
        assertEquals(RecoveryActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        application.verified = true;
        ActivityController<GameActivity> game = start(launch);
        Window.Callback callback = game.get().getWindow().getCallback();
        // A dynamic proxy stands between the window and the activity and sees every event first.
        assertTrue(Proxy.isProxyClass(callback.getClass()));
        List<Integer> received = new ArrayList<>();
        ((android.view.ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0).setOnTouchListener((View view, MotionEvent event) -> {
            received.add(event.getActionMasked());
            return true;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // An obscured DOWN is consumed but never delivered, and it raises the first toast.
        assertTrue(callback.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, true)));
        assertEquals(Collections.emptyList(), received);
        assertEquals("Close floating windows to control the game.", ShadowToast.getTextOfLatestToast());
        callback.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, false));
        callback.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, false));
        callback.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, true));
        callback.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, false));
        // Trace: the clear UP ends the dropped gesture unseen; the clear DOWN is delivered; the
        // obscured MOVE reaches the view as CANCEL; the later clear MOVE is dropped because the
        // gesture was cancelled.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), received);
        // The obscured MOVE came within 3 seconds of the first toast, so the count stays at one.
        assertEquals("one toast in 3 s", 1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // After 3.1 seconds the window has passed, so a new obscured DOWN shows a second toast.
        callback.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, true));
        assertEquals(2, ShadowToast.shownToastCount());

        game.pause();
        // Pausing unwraps the callback, restoring the activity itself.
        assertSame(game.get(), game.get().getWindow().getCallback());
    }

    @Test
    public void inspectionAtOnceAndEveryFiveSecondsBlocksTheGameAndEndsTheProcess() throws Exception {
        application.verified = true;
        Intent launch = new Intent().setClassName(application, GameActivity.class.getName())
                .putExtra(RecoveryState.TICKET, RecoveryState.begin(application.getFilesDir(), 267));
        // An automated touch service, already on when the game resumes.
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        // setCapabilities is not public, so reflection gives the service the capability to perform
        // gestures.
        ReflectionHelpers.callInstanceMethod(service, "setCapabilities",
                ClassParameter.from(int.class, AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES));
        ShadowAccessibilityManager accessibility =
                shadowOf((AccessibilityManager) application.getSystemService(Context.ACCESSIBILITY_SERVICE));
        accessibility.setEnabledAccessibilityServiceList(Collections.singletonList(service));
        // Resume is held back so its time can be taken just before it runs.
        ActivityController<GameActivity> first =
                Robolectric.buildActivity(GameActivity.class, launch).create().start().postCreate(null);
        Instant resumed = Instant.now();
        first.resume();
        await("blocked", () -> first.get().isFinishing());
        // The executor keeps real time: the first inspection runs at once, not after 5 s.
        assertTrue("found at once", Duration.between(resumed, Instant.now()).getSeconds() < 4);
        Intent blocked = shadowOf(application).getNextStartedActivity();
        assertEquals(ShieldBlockedActivity.class.getName(), blocked.getComponent().getClassName());
        // The blocked screen receives the reason key, verified is cleared, and ShadowProcess
        // records the kill of this pid.
        assertEquals("automated-touch-service", blocked.getStringExtra("reason"));
        assertFalse(application.verified);
        assertTrue(ShadowProcess.wasKilled((int) ProcessHandle.current().pid()));

        // Turned on while the game runs: a later inspection finds it.
        accessibility.setEnabledAccessibilityServiceList(Collections.emptyList());
        application.verified = true;
        GameActivity game = start(launch).get();
        accessibility.setEnabledAccessibilityServiceList(Collections.singletonList(service));
        await("blocked while running", game::isFinishing);
        assertFalse(application.verified);
    }

    @Test
    public void blockedScreenTellsTheReason() {
        // Pairs of reason key and the exact message the blocked screen must show for it.
        String[][] cases = {
            {"debugger", "Disconnect the debugger, then reopen the game."},
            {"runtime-module", "A code injection module was detected inside the game. Close it, then reopen the game."},
            {"automated-touch-service",
                "Turn off automated touch services in Android Accessibility settings, then reopen the game."},
            {"integrity", "The game files or signature could not be verified. Reinstall the official build."},
        };
        for (String[] reason : cases) {
            Robolectric.buildActivity(ShieldBlockedActivity.class,
                    new Intent(application, ShieldBlockedActivity.class).putExtra("reason", reason[0])).setup();
            // Each setup shows a new alert, so the latest alert belongs to the current reason.
            assertEquals(reason[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    private static ActivityController<GameActivity> start(Intent launch) throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, launch).setup();
        // Waits until StartupUpdate.activity is cleared, so no startup work is still running when
        // the test goes on.
        await("startup update finished", () -> StartupUpdate.activity == null);
        return game;
    }

    /**
     * Builds a single-pointer touchscreen event at (100, 300) with the given action, marked
     * obscured on request.
     */
    private static MotionEvent touch(int action, boolean obscured) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 100;
        at.y = 300;
        // Android's input system flags a touch that passed through another window.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, obscured ? MotionEvent.FLAG_WINDOW_IS_OBSCURED : 0);
    }
}
