/*
 * Creates the engine activity under Robolectric and checks what its startup does: install the
 * bundled resources, install the shop resources, and run the update check, which also creates the
 * alert notification channel. Before each test, freshProcess clears StartupUpdate's
 * once-per-process flag through reflection and starts an UpdateBridge. The bridge counts launches,
 * records the package it was asked about, and can be told to answer with an HTTP status. The
 * resource tests plant an earlier copy of the first name and start the engine. They then read the
 * live files, the backup directory's original.sha256 inventory, and the file timestamps across a
 * second start.
 */
package com.prilebex.mobile;

import static com.prilebex.mobile.UpdateFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.os.Looper;

import com.Tq.CQ2ClientAndroid.CQ2ClientActivity;
import com.prilebex.alerts.AlertBootstrap;
import com.prilebex.standin.UpdateBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The three startup hooks as the game engine runs them at its start. */
@RunWith(RobolectricTestRunner.class)
public class StartupHooksTest {
    /**
     * A new bridge for each test, so the launch counts asserted below start from zero.
     */
    private UpdateBridge bridge;

    @Before
    public void freshProcess() throws Exception {
        // StartupUpdate runs once per process; each test is a fresh start of the app's process.
        Field started = StartupUpdate.class.getDeclaredField("started");
        started.setAccessible(true);
        // The null target works because the field is static. Without this reset, every test after
        // the first would find the check already done and never reach the bridge.
        started.setBoolean(null, false);
        bridge = UpdateBridge.start();
    }

    @After
    public void stopBridge() {
        bridge.stop();
    }

    @Test
    public void engineStartInstallsBundledResourcesOnceWithBackups() throws Exception {
        // Runs the shared install checks over the bundled resource list.
        installsOnceKeepingTheReplacedOriginal(StartupResources.NAMES);
    }

    @Test
    public void engineStartInstallsShopResourcesOnceWithBackups() throws Exception {
        installsOnceKeepingTheReplacedOriginal(StartupMallResources.NAMES);
    }

    @Test
    public void engineStartAsksTheBridgeOnceAndCreatesTheAlertChannel() throws Exception {
        // create() runs onCreate. The dialog and the bridge request must already exist when it
        // returns, since the next lines read them without waiting.
        CQ2ClientActivity engine = Robolectric.buildActivity(CQ2ClientActivity.class).create().get();
        Dialog checking = StartupUpdate.dialog;
        assertEquals("Checking shared update...", shadowOf((ProgressDialog) checking).getMessage().toString());
        assertTrue(checking.isShowing());
        // StartupUpdate.activity going back to null marks the check as finished. While waiting,
        // await advances the main looper 100 ms at a time.
        await("startup update finished", () -> StartupUpdate.activity == null);
        assertFalse(checking.isShowing());
        assertEquals(1, bridge.launches.get());
        assertEquals("com.oddysseyco.mobile", bridge.lastPackage);
        assertNotNull(engine.getSystemService(NotificationManager.class)
                .getNotificationChannel(AlertBootstrap.CHANNEL_ID));
        // Advance looper time, sleep in real time for background threads, then drain again. Any
        // delayed fallback dialog would have been posted by the end of this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // ProgressDialog is an AlertDialog, so it stays the latest one only if nothing opened
        // after it.
        assertSame("no fallback update dialog", checking, ShadowAlertDialog.getLatestAlertDialog());

        // A second check in the same process does nothing.
        StartupUpdate.check(engine);
        assertNull(StartupUpdate.activity);
        assertEquals(1, bridge.launches.get());
    }

    @Test
    public void refusedBridgeFallsBackToTheNativeUpdate() throws Exception {
        // A 503 answer makes the bridge refuse, which this test expects to hand startup over to
        // the native update.
        bridge.answer(503);
        Robolectric.buildActivity(CQ2ClientActivity.class).create();
        // The stand-in update host is not running, so the native update ends in its failure dialog.
        await("native update failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                        .startsWith("Brightleaf update"));
        assertNull(StartupUpdate.activity);
        // The bridge is still asked exactly once, so the fallback does not retry it.
        assertEquals(1, bridge.launches.get());
    }

    /**
     * Seeds names[0] with an earlier copy and leaves names[1] absent. The inventory must therefore
     * hold one hash line and one absent line. Each installed file must hold the resource folder
     * prefix, its name and a newline, as the bundled stream provides it.
     */
    private static void installsOnceKeepingTheReplacedOriginal(String[] names) throws Exception {
        // Under Robolectric the external files directory is a writable temporary path, and both
        // starts use it.
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File live = new File(storage, ".ConquerOnline");
        write(new File(live, names[0]), "the game's own copy");
        startEngine();
        for (String name : names) assertEquals(name, "ConquerRes/" + name + "\n", read(new File(live, name)));
        File backup = backupOf(storage, names[0]);
        List<String> inventory = Files.readAllLines(new File(backup, "original.sha256").toPath());
        assertEquals(names.length, inventory.size());
        assertEquals(StartupResources.hex(StartupResources.hash(bytes("the game's own copy"))) + "  " + names[0],
                inventory.get(0));
        assertEquals("absent  " + names[1], inventory.get(1));
        // The backup holds the replaced bytes unchanged, so the original can be put back.
        assertEquals("the game's own copy", read(new File(backup, names[0])));
        // A later start with nothing changed touches nothing.
        long[] stamp = stampAll(storage);
        startEngine();
        assertArrayEquals(stamp, stampAll(storage));
    }

    private static void startEngine() throws Exception {
        Robolectric.buildActivity(CQ2ClientActivity.class).create();
        await("startup update finished", () -> StartupUpdate.activity == null);
    }

    /** The backup directory whose inventory lists name. */
    private static File backupOf(File storage, String name) throws Exception {
        // Matches on the directory prefix and on the first inventory line naming name, because
        // more than one backup directory can sit under the same storage root.
        for (File directory : storage.listFiles()) {
            File inventory = new File(directory, "original.sha256");
            if (directory.getName().startsWith("prilebex-startup-resource-backup-") && inventory.exists()
                    && Files.readAllLines(inventory.toPath()).get(0).endsWith("  " + name)) return directory;
        }
        throw new AssertionError("no backup for " + name);
    }

    /** Sets every file under root to one old time; returns the times read back, in path order. */
    private static long[] stampAll(File root) throws Exception {
        // Sorting gives path order, so the two arrays compare element by element.
        // Try-with-resources closes the directory walk, and the root itself is included.
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
            return walk.sorted().map(java.nio.file.Path::toFile)
                    .peek(file -> file.setLastModified(1_000_000_000_000L)).mapToLong(File::lastModified).toArray();
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // Creates the parent folders first so a file can be seeded before the engine has ever run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(text));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
