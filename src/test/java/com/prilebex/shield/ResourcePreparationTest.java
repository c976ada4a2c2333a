/*
 * Drives the entry activity through resource preparation from each source: a local download host,
 * a user-picked document, a pack already in the app's external files folder, and a corrupted
 * download. Each test opens the activity with a fresh preparation ticket and resumes past the
 * integrity check. It then polls the main looper, alongside real time for background work, until
 * the game activity starts or the "Game resources" dialog appears. Success is judged by the ticket
 * handed to the game and by two known files unpacked into the storage folder. `ResourceHost` is
 * stopped after every test so no host outlives its test.
 */
package com.prilebex.shield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.prilebex.mobile.GameActivity;
import com.prilebex.mobile.RecoveryState;
import com.prilebex.shield.internal.GameResourceInstaller;
import com.prilebex.shield.internal.ResourceController;
import com.prilebex.shield.internal.ResourceManifest;
import com.prilebex.shield.internal.VerificationTask;
import com.prilebex.standin.ResourceHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Resource preparation from each source, begun behind the integrity check as its success would. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePreparationTest {
    /**
     * Intent extra key under which the same ticket is passed to the entry activity and expected
     * again on the game intent.
     */
    private static final String TICKET = RecoveryState.TICKET;
    private final ShieldApplication application = (ShieldApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by `open()` on every entry, so `assertGameStarted` always compares against the most
     * recent launch's ticket.
     */
    private String ticket;

    /**
     * Runs after every test, including failed ones, so a host started in one test is not still
     * serving in the next.
     */
    @After
    public void stopHost() {
        ResourceHost.stop();
    }

    /**
     * Path is relative to the working directory, so these tests expect to run from the module root
     * where `stubs/` lives.
     */
    private static byte[] pack() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/northwind-resources.zip"));
    }

    /**
     * Installed resources and the receipt and version markers are all read from this folder under
     * the app's external files directory.
     */
    private File storage() {
        return new File(application.getExternalFilesDir(null), ".ConquerOnline");
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Opens the entry activity with a startup ticket and continues where a passed check would. */
    private ShieldEntryActivity enter() throws Exception {
        ShieldEntryActivity entry = open();
        new VerificationTask(new VerificationTask(application, entry, 3), null, 2).run();
        return entry;
    }

    private ShieldEntryActivity open() throws Exception {
        // 267 is the same number the tests later expect in `VersionCode.dat` and
        // `PrilebexResourceVersion.dat` after a successful install.
        ticket = RecoveryState.beginPreparation(application.getFilesDir(), 267);
        Intent launch = new Intent(application, ShieldEntryActivity.class).putExtra(TICKET, ticket);
        // `setup()` carries the activity through create, start and resume before any preparation
        // step is run.
        return Robolectric.buildActivity(ShieldEntryActivity.class, launch).setup().get();
    }

    /**
     * Advances the main looper's clock by 100 ms so posted UI work runs, then sleeps 50 ms of real
     * time so background downloads and installs can progress. 300 steps therefore allow at least
     * 15 seconds of real waiting.
     */
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    /**
     * `getNextStartedActivity` consumes started intents one by one, so intents without a component
     * are skipped until an explicit launch shows up. On timeout, the messages of every shown alert
     * dialog are joined with '|' so the failure shows why preparation stopped.
     */
    private Intent awaitGame() throws Exception {
        for (int i = 0; i < 300; i++) {
            step();
            Intent started = shadowOf(application).getNextStartedActivity();
            if (started != null && started.getComponent() != null) return started;
        }
        StringBuilder shown = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog) shown.append(shadowOf((AlertDialog) dialog).getMessage()).append('|');
        throw new AssertionError("the game was not started: " + shown);
    }

    /**
     * The title is compared with `contentEquals` because the shadow returns a `CharSequence`. Only
     * a dialog still showing counts, so a dismissed earlier dialog cannot satisfy the wait.
     */
    private static AlertDialog awaitResourceDialog() throws Exception {
        for (int i = 0; i < 300; i++) {
            step();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && "Game resources".contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        throw new AssertionError("no resource dialog");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Two known files from the pack, each containing its own resource path plus a newline, prove
     * that the pack was unpacked into storage rather than the game merely being launched.
     */
    private void assertGameStarted() throws Exception {
        Intent game = awaitGame();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(ticket, game.getStringExtra(TICKET));
        assertEquals("ConquerRes/map/pack/arena.dmap\n", text(new File(storage(), "map/pack/arena.dmap")));
        assertEquals("ConquerRes/ini/Shop.dat\n", text(new File(storage(), "ini/Shop.dat")));
    }

    @Test
    public void freshInstallDownloadsInstallsAndHandsOverThenSecondLaunchSkipsTheHost() throws Exception {
        ResourceHost.start(pack(), true);
        enter();
        assertGameStarted();
        // The shipped asset index must be copied byte for byte into `filesDir`. The receipt in
        // storage holds the lowercase-hex SHA-256 of exactly those bytes.
        byte[] index = Files.readAllBytes(Paths.get("src/main/assets/prilebex-resource-delivery.tsv"));
        assertArrayEquals(index, Files.readAllBytes(new File(application.getFilesDir(), "prilebex-resource-index.tsv").toPath()));
        assertEquals(GameResourceInstaller.toHex(MessageDigest.getInstance("SHA-256").digest(index)),
                text(new File(storage(), ".prilebex-delivery-receipt")));
        assertEquals("267", text(new File(storage(), "VersionCode.dat")));
        assertEquals("267", text(new File(storage(), "PrilebexResourceVersion.dat")));

        // With the host stopped, the second launch can only reach the game through the receipt and
        // the files already installed.
        ResourceHost.stop();
        enter();
        assertGameStarted();
    }

    @Test
    public void hostDownOffersTheDialogWhoseDownloadRetriesAndWhoseCloseFinishes() throws Exception {
        // No host is running here, so preparation ends in the dialog whose message begins with
        // "Connect".
        ShieldEntryActivity entry = enter();
        AlertDialog dialog = awaitResourceDialog();
        assertTrue(message(dialog), message(dialog).startsWith("Connect"));
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Choose resource file", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // `idle()` runs the work posted by the click before `isFinishing` is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());

        enter();
        dialog = awaitResourceDialog();
        // The host is started only after the dialog is up, so the game can start only if the
        // Download button retries the fetch.
        ResourceHost.start(pack(), true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertGameStarted();
    }

    @Test
    public void chosenFileInstallsAndACancelledPickShowsTheDialogAgain() throws Exception {
        ShieldEntryActivity entry = enter();
        awaitResourceDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        // Request code 902 and `ACTION_OPEN_DOCUMENT` identify the document picker the Choose
        // button launches.
        assertEquals(902, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Clears the recorded dialogs so the next wait can only succeed on a dialog shown after
        // the cancelled pick.
        ShadowDialog.reset();
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        awaitResourceDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Uri picked = Uri.parse("content://documents/NorthwindResources.zip");
        // The registered stream can be read only once, so the picked URI must be consumed exactly
        // once by the install.
        shadowOf(application.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pack()));
        pick = shadowOf(entry).getNextStartedActivityForResult();
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertGameStarted();
    }

    @Test
    public void packInExternalFilesFolderIsCopiedAndInstalled() throws Exception {
        // No host is started, so the game can start only from the pack copied out of this file.
        Files.write(new File(application.getExternalFilesDir(null), "PrilebexCoResources.odr").toPath(), pack());
        enter();
        assertGameStarted();
    }

    @Test
    public void wrongPackBytesEndInTheDialogAndInstallNothing() throws Exception {
        byte[] wrong = pack();
        // Flipping the lowest bit of the middle byte keeps the length unchanged, so the refusal
        // must come from content verification.
        wrong[wrong.length / 2] ^= 1;
        ResourceHost.start(wrong, true);
        enter();
        assertTrue(message(awaitResourceDialog()).startsWith("Downloaded resource pack verification failed"));
        assertFalse(new File(storage(), ".prilebex-delivery-receipt").exists());
        assertFalse(new File(storage(), "map/pack/arena.dmap").exists());
    }

    @Test
    public void largePackTakesRangesAndFallsBackWhenRangeIsIgnoredWithProgressOnScreen() throws Exception {
        // 8 MiB plus 1000 bytes (8,389,608 bytes), filled deterministically from seed 7, served
        // through a manifest built directly rather than parsed.
        byte[] large = new byte[8 * 1024 * 1024 + 1000];
        new Random(7).nextBytes(large);
        ResourceManifest manifest = new ResourceManifest(267,
                GameResourceInstaller.toHex(MessageDigest.getInstance("SHA-256").digest(large)),
                large.length, "https://downloads.northwind.example" + ResourceHost.PATH, "", "",
                Collections.emptyList(), 0L);
        ShieldEntryActivity entry = open();
        // Its callback carries download progress into the entry activity's views, which are
        // checked after `step()`.
        ResourceController controller = new ResourceController(entry, null);
        File ranged = new File(application.getCacheDir(), "ranged.odr");
        ResourceHost.start(large, true);
        GameResourceInstaller.fetchResource(ranged, manifest, controller.callback);
        // One worker (a single core) takes the single download by design.
        assertEquals(GameResourceInstaller.workerThreadCount() < 2 ? 0 : 128, ResourceHost.partialResponses.get());
        assertArrayEquals(large, Files.readAllBytes(ranged.toPath()));
        step();
        // 8,389,608 / 1,048,576 ≈ 8.001, so both the done and the total sizes display as "8.0".
        assertEquals("100%", entry.ui.percentView.getText().toString());
        assertEquals("8.0 / 8.0 MB", entry.ui.sizeView.getText().toString());
        assertTrue(entry.ui.sizeView.isShown() && entry.ui.titleView.isShown());
        assertEquals("Downloading\u2026", entry.ui.checkButton.getText().toString());

        File single = new File(application.getCacheDir(), "single.odr");
        // The host now ignores ranges and answers with the whole body. The fetch must still
        // produce the exact bytes, with no partial responses served.
        ResourceHost.start(large, false);
        GameResourceInstaller.fetchResource(single, manifest, controller.callback);
        assertArrayEquals(large, Files.readAllBytes(single.toPath()));
        assertEquals(0, ResourceHost.partialResponses.get());
    }
}
