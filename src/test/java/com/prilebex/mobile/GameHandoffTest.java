/*
 * Robolectric tests for the handoff from ShieldEntryActivity to GameActivity and the RecoveryState
 * startup journal kept in the app's files directory. A ticket from beginPreparation or begin
 * travels as an intent extra, the entry runs its deferred handoff step, and the game must present
 * the current ticket before it starts. The tests follow the journal's pending flag through its
 * states. It is set at handoff, and it survives a configuration change. It is cleared after enough
 * focused time or a finishing destroy. They also check how the recovery gate judges a pending
 * journal whose recorded owner process still appears to be running. device() prepares the process
 * id, boot count, overlay permission and verified flag, and starts an UpdateBridge that stopBridge
 * stops after each test.
 */
package com.prilebex.mobile;

import static com.prilebex.mobile.UpdateFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.prilebex.shield.ShieldApplication;
import com.prilebex.shield.ShieldEntryActivity;
import com.prilebex.shield.internal.DeferredTask;
import com.prilebex.standin.UpdateBridge;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowProcess;

/** Handoff from the shield's entry to the game and the startup journal it keeps. */
@RunWith(RobolectricTestRunner.class)
public class GameHandoffTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final File files = application.getFilesDir();
    private UpdateBridge bridge;

    @Before
    public void device() throws Exception {
        // Android gives the game its real process id and a boot counter.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // This count surfaces later as the boot value "count:4" that the owner checks compare
        // against.
        Settings.Global.putInt(application.getContentResolver(), "boot_count", 4);
        // A normal permission of the manifest, granted at install.
        shadowOf(application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // The integrity check passed (it never can in this build).
        ((ShieldApplication) application).verified = true;
        // A fresh bridge per test, stopped in stopBridge, so no test sees another's bridge.
        bridge = UpdateBridge.start();
    }

    @After
    public void stopBridge() {
        bridge.stop();
    }

    @Test
    public void readyResourcesHandTheTicketToTheGameWhichTurnsHealthy() throws Exception {
        // beginPreparation returns the ticket for version 267 that the entry must carry.
        String ticket = RecoveryState.beginPreparation(files, 267);
        ShieldEntryActivity entry = entry(ticket);
        // Runs the entry's handoff step directly instead of waiting for it to be scheduled.
        new DeferredTask(entry, 2).run();
        // After the handoff the journal is armed, the entry finishes, and the next activity is the
        // game, carrying the invite extra 7 from the entry's intent.
        assertTrue("armed", RecoveryState.pending(files, 267));
        assertTrue(entry.isFinishing());
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("invite", 0));

        ActivityController<GameActivity> game = startGame(next);
        int me = (int) ProcessHandle.current().pid();
        String ticks = ProcessIdentity.startTicks(me);
        // The predicate receives the recorded pid, start ticks and boot value and accepts only
        // this process, its own start ticks and boot count 4.
        assertTrue("owner recorded", RecoveryState.ownerAlive(files, 267,
                (pid, start, boot) -> pid == me && start.equals(ticks) && boot.equals("count:4")));
        game.windowFocusChanged(true);
        // Focus starts the health timer: at 29 seconds the journal is still pending, and by 31
        // seconds it is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(RecoveryState.pending(files, 267));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("healthy", RecoveryState.pending(files, 267));
    }

    @Test
    public void supersededOrUnreadableHandoffDoesNotStartTheGame() throws Exception {
        String old = RecoveryState.beginPreparation(files, 267);
        // A second preparation supersedes the first ticket, so an entry that still carries the old
        // ticket must finish quietly, with no game start and no dialog.
        RecoveryState.beginPreparation(files, 267);
        ShieldEntryActivity superseded = entry(old);
        new DeferredTask(superseded, 2).run();
        assertTrue(superseded.isFinishing());
        assertNull(shadowOf(application).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A journal that can't be read is a failed handoff: the blocked dialog.
        new File(files, "prilebex-startup-journal-v1").delete();
        // A directory where the journal file belongs cannot be read as a journal, so this handoff
        // fails, the entry stays open and shows the integrity message.
        new File(files, "prilebex-startup-journal-v1").mkdir();
        ShieldEntryActivity failing = entry(old);
        new DeferredTask(failing, 2).run();
        assertFalse(failing.isFinishing());
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals("The game files or signature could not be verified. Reinstall the official build.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gameRefusesALaunchWithoutTheCurrentTicketBeforeTheEngineStarts() throws Exception {
        String old = RecoveryState.begin(files, 267);
        // begin twice makes the first ticket stale; both a missing ticket and the stale one must
        // fail in create() with a SecurityException.
        RecoveryState.begin(files, 267);
        for (Intent launch : new Intent[] {gameIntent(null), gameIntent(old)}) {
            assertEquals("Launch through the recovery screen", assertThrows(SecurityException.class,
                    () -> Robolectric.buildActivity(GameActivity.class, launch).create()).getMessage());
        }
        File live = new File(application.getExternalFilesDir(null), ".ConquerOnline");
        // The engine's working directory under external files must not exist, proving the refusal
        // came before the engine started.
        assertFalse("the engine did not start", live.exists());
    }

    @Test
    public void finishingDestroyIsHealthyButAConfigurationChangeLeavesTheJournal() throws Exception {
        String ticket = RecoveryState.begin(files, 267);
        ActivityController<GameActivity> game = startGame(gameIntent(ticket));
        game.windowFocusChanged(true);
        // A configuration change recreates the activity without finishing it, so the journal stays
        // pending.
        game.configurationChange(new android.content.res.Configuration(application.getResources().getConfiguration()));
        assertTrue(RecoveryState.pending(files, 267));
        // finish() before destroy marks the teardown as deliberate, which clears the journal.
        game.get().finish();
        game.pause().stop().destroy();
        assertFalse("healthy", RecoveryState.pending(files, 267));
    }

    @Test
    public void gateTreatsAPendingJournalAsInterruptedOnlyWhenItsOwnerIsGone() throws Exception {
        String ticket = RecoveryState.begin(files, 267);
        int pid = (int) ProcessHandle.current().pid();
        // Records this process as the owner, with its real start ticks and the boot value that
        // device() set up.
        RecoveryState.owner(files, 267, ticket, pid, ProcessIdentity.startTicks(pid), "count:4");
        ActivityManager manager = application.getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(application.getPackageName(), pid, null);
        process.uid = android.os.Process.myUid();
        // ActivityManager now reports a running process with this pid and uid.
        shadowOf(manager).setProcesses(Collections.singletonList(process));

        // With no app task holding GameActivity, the gate still reports an interrupted startup
        // even though the owner's process is listed.
        RecoveryActivity dead = Robolectric.buildActivity(RecoveryActivity.class).setup().windowFocusChanged(true).get();
        await("interrupted", () -> dead.updateScreen().status.getText().toString()
                .startsWith("The previous startup was interrupted."));

        // The game's task still holds GameActivity: the startup is running, not interrupted.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent().setClassName(application, GameActivity.class.getName());
        info.numActivities = 1;
        // A task whose base intent is GameActivity with one activity in it makes the startup look
        // alive, so the next gate enters the game instead.
        shadowOf(task).setTaskInfo(info);
        shadowOf(manager).setAppTasks(Collections.singletonList(task));
        Robolectric.buildActivity(RecoveryActivity.class).setup().windowFocusChanged(true);
        await("game entered", () -> {
            Intent started = shadowOf(application).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(ShieldEntryActivity.class.getName());
        });
    }

    /**
     * Builds the entry without running its lifecycle, so only the test's DeferredTask performs the
     * handoff.
     */
    private ShieldEntryActivity entry(String ticket) {
        // The entry activity at the handoff: its integrity check is behind it.
        Intent intent = new Intent().setClassName(application, ShieldEntryActivity.class.getName())
                .putExtra(RecoveryState.TICKET, ticket).putExtra("invite", 7);
        return Robolectric.buildActivity(ShieldEntryActivity.class, intent).get();
    }

    private Intent gameIntent(String ticket) {
        // A null ticket still puts the key in the extras, but with no value.
        return new Intent().setClassName(application, GameActivity.class.getName()).putExtra(RecoveryState.TICKET, ticket);
    }

    /**
     * setup() runs the full lifecycle, then await polls until StartupUpdate.activity is cleared.
     */
    private static ActivityController<GameActivity> startGame(Intent intent) throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        await("startup update finished", () -> StartupUpdate.activity == null);
        return game;
    }
}
