package com.prilebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prilebex.shield.ShieldEntryActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {
    @Test
    public void gateOpensAndEntersGameWhenFeedIsUnreachable() throws Exception {
        RecoveryActivity gate = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        assertTrue(gate.updateScreen().version.getText().toString().endsWith("267"));
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the game is entered", started);
        assertEquals(ShieldEntryActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("com.prilebex.mobile.STARTUP_TICKET"));
    }
}
