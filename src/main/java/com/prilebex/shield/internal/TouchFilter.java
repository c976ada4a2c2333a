/*
 * Invocation handler behind the proxy Window.Callback that ShieldApplication installs. Every
 * callback method is forwarded to the game's original callback, except touch events flagged as
 * coming through an obscuring window (partially obscured also counts on Android 10 and later).
 * Once any event of a gesture is obscured, the rest of that gesture is swallowed until UP or
 * CANCEL. If the game already received the DOWN, it is sent a synthetic CANCEL so it does not act
 * on half a gesture. TouchState carries the flags between calls.
 */
package com.prilebex.shield.internal;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.prilebex.shield.ShieldApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TouchFilter implements InvocationHandler {
    public final ShieldApplication application;
    public final TouchState touchState;
    public final Window.Callback original;

    public TouchFilter(ShieldApplication application, TouchState touchState, Window.Callback original) {
        this.application = application;
        this.touchState = touchState;
        this.original = original;
    }

    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // args is checked for null because methods called with no arguments arrive with null args.
        if (method.getName().equals("dispatchTouchEvent") && args != null && args[0] instanceof MotionEvent) {
            MotionEvent event = (MotionEvent) args[0];
            int action = event.getActionMasked();
            boolean obscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0);
            // A new DOWN starts a fresh gesture, dropping whatever state the previous gesture
            // left.
            if (action == MotionEvent.ACTION_DOWN) {
                touchState.gestureBlocked = false;
                touchState.touchDown = false;
            }
            // 0 passes the event on, 1 swallows it, 2 also cancels the gesture the game already received
            int decision;
            if (obscured || touchState.gestureBlocked) {
                // Trace: a clean DOWN passes and sets touchDown; an obscured MOVE then gives 2
                // (the game gets CANCEL); later MOVEs give 1 because touchDown is now false.
                decision = touchState.touchDown ? 2 : 1;
                touchState.touchDown = false;
                touchState.gestureBlocked = true;
            } else {
                if (action == MotionEvent.ACTION_DOWN) touchState.touchDown = true;
                decision = 0;
            }
            // Runs after the decision, so the UP of a blocked gesture is still swallowed, yet the
            // next gesture starts unblocked.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchState.touchDown = false;
                touchState.gestureBlocked = false;
            }
            if (decision != 0) {
                if (decision == 2) {
                    // A copy is used so the framework's event is not altered, and it is recycled
                    // in finally even if dispatch throws.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    try {
                        original.dispatchTouchEvent(cancel);
                    } finally {
                        cancel.recycle();
                    }
                }
                // Throttles the toast and log to at most once per 3 seconds across all gestures.
                if (SystemClock.uptimeMillis() - application.lastToastTime > 3000L) {
                    application.lastToastTime = SystemClock.uptimeMillis();
                    Toast.makeText(application, "Close floating windows to control the game.", Toast.LENGTH_SHORT).show();
                    Log.i("PrilebexShield", "obscured gesture blocked");
                }
                // Returning true reports the event as handled, so the game never sees it.
                return true;
            }
        }
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException error) {
            // Rethrowing the cause lets callers see the callback's own exception instead of the
            // reflection wrapper.
            throw error.getCause();
        }
    }
}
