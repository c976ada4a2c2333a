/*
 * Robolectric tests for RecoveryActivity, the gate that runs before the game. With no feed
 * published, the gate still enters the game. It also enters after one request when the feed shows
 * the game is up to date. A refused feed keeps it waiting and rechecking until a server outage
 * lets the game through. A startup journal left pending with no owner makes it wait for a tap.
 * gameEntered() reads the next started activity and accepts it only when it is
 * ShieldEntryActivity, so every test checks entry the same way.
 */
package com.prilebex.mobile;

import static com.prilebex.mobile.UpdateFixture.PACKAGE;
import static com.prilebex.mobile.UpdateFixture.SIGNER;
import static com.prilebex.mobile.UpdateFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.prilebex.shield.ShieldEntryActivity;
import com.prilebex.standin.UpdateHost;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {
    @Test
    public void gateOpensAndEntersGameWhenFeedIsUnreachable() throws Exception {
        // The launching intent's action, data and invite extra must all reach the started entry
        // activity, together with a startup ticket.
        Intent launching = new Intent("com.example.OPEN", Uri.parse("game://invite/7")).putExtra("invite", 7);
        RecoveryActivity gate = Robolectric.buildActivity(RecoveryActivity.class, launching).setup().get();
        assertTrue(gate.updateScreen().version.getText().toString().endsWith("267"));
        // The array carries the intent out of the lambda, because each gameEntered() call consumes
        // the intent it reads.
        Intent[] entered = new Intent[1];
        await("the game is entered", () -> (entered[0] = gameEntered()) != null);
        Intent started = entered[0];
        assertNotNull(started.getStringExtra("com.prilebex.mobile.STARTUP_TICKET"));
        assertEquals("com.example.OPEN", started.getAction());
        assertEquals("game://invite/7", started.getDataString());
        assertEquals(7, started.getIntExtra("invite", 0));
    }

    @Test
    public void upToDateGameIsEntered() throws Exception {
        UpdateFixture fixture = new UpdateFixture();
        UpdateHost host = fixture.publish(267, PACKAGE, SIGNER);
        try {
            Robolectric.buildActivity(RecoveryActivity.class).setup().windowFocusChanged(true);
            await("game entered", () -> gameEntered() != null);
            assertEquals(1, host.feedRequests.get());
        } finally {
            fixture.stop();
        }
    }

    @Test
    public void refusedFeedWaitsAndRechecksWhileOutageEntersGame() throws Exception {
        UpdateFixture fixture = new UpdateFixture();
        UpdateHost host = fixture.publish(268, PACKAGE, SIGNER);
        // A 403 answer means refused: the gate must wait and must not enter the game.
        host.answerFeed(403);
        try {
            RecoveryActivity gate =
                    Robolectric.buildActivity(RecoveryActivity.class).setup().windowFocusChanged(true).get();
            await("waiting", () -> gate.updateScreen().status.getText().toString()
                    .equals("Waiting for a verified update connection. Retrying automatically…"));
            assertNull(gameEntered());
            ArrayList<View> title = new ArrayList<>();
            // Exactly one view holds the phase title, and it must be shown on screen.
            gate.updateScreen().root.findViewsWithText(title, "Waiting for connection", View.FIND_VIEWS_WITH_TEXT);
            assertTrue("the phase title is on screen", title.size() == 1 && title.get(0).isShown());
            host.answerFeed(503);
            // After the feed switches to 503, ten seconds of main-looper time trigger a recheck;
            // the outage lets the game in, making two feed requests in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            await("game entered after the recheck", () -> gameEntered() != null);
            assertEquals(2, host.feedRequests.get());
        } finally {
            fixture.stop();
        }
    }

    @Test
    public void interruptedStartupWaitsForATapOnTheBar() throws Exception {
        // An earlier launch of version 267 left its startup pending, and no game process owns it.
        RecoveryState.begin(RuntimeEnvironment.getApplication().getFilesDir(), 267);
        RecoveryActivity gate =
                Robolectric.buildActivity(RecoveryActivity.class).setup().windowFocusChanged(true).get();
        await("interrupted", () -> gate.updateScreen().status.getText().toString()
                .startsWith("The previous startup was interrupted."));
        assertNull(gameEntered());
        // The tap enters the game at once, so no await is needed before checking.
        gate.updateScreen().status.performClick();
        assertNotNull(gameEntered());
    }

    /**
     * Each call consumes one started intent; any other activity is discarded and the call returns
     * null.
     */
    private static Intent gameEntered() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(ShieldEntryActivity.class.getName())
                ? started : null;
    }
}
