/*
 * Robolectric tests for NativeClientUpdate, run against an UpdateFixture that publishes a feed for
 * a given version, package and signer and exposes the UpdateHost's request counters. Inside the
 * recovery gate an update is downloaded and verified, then committed as an install session whose
 * id is kept in shared preferences. The fixture then feeds installer results back: pending user
 * action, failure, and finally success. Other tests check refusals of a forged feed, an altered
 * patch and a foreign APK, and also start() outside the gate, which shows a toast or its own
 * dialogs. A new fixture is created before each test and stopped after it.
 */
package com.prilebex.mobile;

import static com.prilebex.mobile.UpdateFixture.OTHER_SIGNER;
import static com.prilebex.mobile.UpdateFixture.PACKAGE;
import static com.prilebex.mobile.UpdateFixture.SIGNER;
import static com.prilebex.mobile.UpdateFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.prilebex.standin.UpdateHost;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeClientUpdateTest {
    private UpdateFixture fixture;

    @Before
    public void setUp() throws Exception { fixture = new UpdateFixture(); }

    @After
    public void tearDown() { fixture.stop(); }

    @Test
    public void gatePatchesInstalledApkAndFollowsTheInstallSession() throws Exception {
        // Version 268 is published against an installed 267, so an update is due.
        UpdateHost host = fixture.publish(268, PACKAGE, SIGNER);
        ActivityController<RecoveryActivity> controller =
                Robolectric.buildActivity(RecoveryActivity.class).setup().windowFocusChanged(true);
        RecoveryActivity gate = controller.get();
        SharedPreferences prefs = gate.getSharedPreferences(NativeClientUpdate.PREFS, 0);
        UpdateScreen screen = gate.updateScreen();
        // A one-slot array lets the polling lambda remember across polls whether the button ever
        // read "Downloading…"; |= keeps it true once seen.
        boolean[] downloading = new boolean[1];
        await("install session committed", () -> {
            downloading[0] |= screen.retry.getText().toString().equals("Downloading…");
            return screen.status.getText().toString().startsWith("Your game update is ready");
        });
        assertTrue("download progress on the gate screen", downloading[0]);
        // The host recorded no range requests for the patch during this download.
        assertEquals("[]", host.patchRanges.toString());
        int session = prefs.getInt("session", -1);
        assertTrue(session >= 0);
        // The session remembers which installed version the patch was built against.
        assertEquals(267, prefs.getInt("installBaseVersion", 0));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        fixture.installerResult(session, PackageInstaller.STATUS_PENDING_USER_ACTION, "", confirm);
        await("Continue update", () -> screen.retry.getText().toString().equals("Continue update"));
        // Drains earlier started intents so the next read returns only what the click starts.
        while (shadowOf(fixture.app).getNextStartedActivity() != null) { }
        screen.retry.performClick();
        // Clicking "Continue update" starts the installer's confirmation intent that the
        // pending-user-action result carried.
        assertEquals(confirm.getAction(), shadowOf(fixture.app).getNextStartedActivity().getAction());

        // The notification shade takes focus while Android answers, then closes.
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fixture.installerResult(session, PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_ABORTED", null);
        controller.windowFocusChanged(true);
        await("failure", () -> screen.status.getText().toString().startsWith("Android did not install"));
        // The details show the installer status code (STATUS_FAILURE is 1) followed by its
        // message.
        assertEquals("Android: 1\nINSTALL_FAILED_ABORTED", screen.details.getText().toString());
        screen.retry.performClick();
        // Retry must open a new session, so its id differs from the failed one.
        await("a new session", () -> prefs.getInt("session", -1) >= 0 && prefs.getInt("session", -1) != session);

        fixture.installerResult(prefs.getInt("session", -1), PackageInstaller.STATUS_SUCCESS, "", null);
        await("installed", () -> screen.status.getText().toString().startsWith("The repair was installed"));
        // After success there is nothing left to retry, so the button is disabled.
        assertFalse(screen.retry.isEnabled());
    }

    @Test
    public void refusesForgedFeedAlteredPatchAndForeignApk() throws Exception {
        // The installed APK's hash is taken before any attempt, so the last checks can show that
        // no refusal touched it.
        String installedSha = UpdateCore.sha256(fixture.installed);
        // Each case publishes a fresh feed after stopping the last one, so each refusal comes from
        // exactly one fault.
        fixture.publish(268, PACKAGE, SIGNER).signWithOtherKey();
        assertEquals("Invalid update signature", refusal().getMessage());
        fixture.stop();
        fixture.publish(268, PACKAGE, SIGNER).alterPatch();
        assertEquals("Downloaded patch checksum differs", refusal().getMessage());
        fixture.stop();
        fixture.publish(268, "com.example.other", SIGNER);
        assertEquals("APK package, version or signer differs", refusal().getMessage());
        fixture.stop();
        fixture.publish(268, PACKAGE, OTHER_SIGNER);
        assertEquals("APK package, version or signer differs", refusal().getMessage());
        assertEquals(installedSha, UpdateCore.sha256(fixture.installed));
        // No refusal may leave an install session behind.
        assertTrue(fixture.app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /**
     * Runs beforeGame on a bare Activity and waits for its callback to report a problem. It
     * requires a SecurityException and no saved session id.
     */
    private Exception refusal() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Exception> error = new AtomicReference<>();
        NativeClientUpdate.beforeGame(activity, (restart, problem) -> error.set(problem));
        await("refusal", () -> error.get() != null);
        assertTrue(error.get() instanceof SecurityException);
        assertEquals(-1, activity.getSharedPreferences(NativeClientUpdate.PREFS, 0).getInt("session", -1));
        return error.get();
    }

    @Test
    public void saysWhenTheGameIsUpToDate() throws Exception {
        UpdateHost host = fixture.publish(267, PACKAGE, SIGNER);
        NativeClientUpdate.start(Robolectric.buildActivity(Activity.class).setup().get());
        await("up-to-date line", () -> "Brightleaf version 267 is up to date.".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one feed request and no patch ranges when the published version equals the
        // installed one.
        assertEquals(1, host.feedRequests.get());
        assertTrue(host.patchRanges.isEmpty());
    }

    @Test
    public void updateOutsideTheGateShowsItsOwnProgressAndFailureDialog() throws Exception {
        UpdateHost host = fixture.publish(268, PACKAGE, SIGNER);
        // The altered patch makes the download fail, which brings up the failure dialog outside
        // the gate.
        host.alterPatch();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeClientUpdate.start(activity);
        await("failure dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The first dialog shown is the progress dialog, a plain Dialog, and it must be closed by
        // the time the failure appears.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress instanceof AlertDialog);
        assertFalse("progress closed", progress.isShowing());
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        // The failure title names the installed version 267, not the target 268.
        assertEquals("Brightleaf update — version 267", shadowOf(failure).getTitle().toString());
        assertEquals("Later", failure.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button retries the download, so the host records a second patch range
        // request.
        await("retried", () -> host.patchRanges.size() == 2);
    }
}
