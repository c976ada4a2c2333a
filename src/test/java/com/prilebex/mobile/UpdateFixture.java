/*
 * Prepares Robolectric's package manager for update tests and provides polling helpers for
 * background threads. The constructor builds an installed APK of version 267, points both the
 * application's and the package manager's sourceDir at it, and records its signer. publish builds
 * a newer APK and starts UpdateHost with both files. It then registers parsed archive info at the
 * cache path the rebuilt APK is expected to take, named by the new APK's SHA-256. installerResult
 * waits for a committed installer session and delivers a status intent to its receiver. await and
 * idle advance the main looper while other threads run.
 */
package com.prilebex.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;

import com.prilebex.standin.UpdateHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets up what Android would have for an update: the installed APK at sourceDir and its signer, a
 * newer APK published on the stand-in update host, what the package parser reports for the rebuilt
 * APK, and the installer's status broadcast for a committed session.
 */
final class UpdateFixture {
    static final String PACKAGE = "com.oddysseyco.mobile";
    /**
     * Two distinct fixed signatures, so an update can be published under the installed signer or a
     * different one.
     */
    static final Signature SIGNER = new Signature("3082016a30820113a003020102020467616d65");
    static final Signature OTHER_SIGNER = new Signature("3082016a30820113a00302010202046f746872");
    final Application app = RuntimeEnvironment.getApplication();
    final File installed;
    /**
     * Stays null until publish runs; stop checks for that.
     */
    UpdateHost host;

    UpdateFixture() throws Exception {
        // Change 0 keeps the code bytes untouched. This is the baseline that newer versions patch
        // against.
        installed = apk("installed.apk", 267, 0);
        app.getApplicationInfo().sourceDir = installed.getPath();
        // Edits the package manager's own record, so lookups of PACKAGE report this APK path and
        // signer.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        info.applicationInfo.sourceDir = installed.getPath();
        info.signatures = new Signature[] {SIGNER};
        // Lets the app ask to install packages, so the installer path is reachable.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Publishes version 'version' on the stand-in host; the parser reports the rebuilt APK as 'name' signed by 'signer'. */
    UpdateHost publish(int version, String name, Signature signer) throws Exception {
        File next = apk("next-" + version + ".apk", version, 1);
        // The host serves the installed APK as base version 267 and the new APK as version.
        host = UpdateHost.start(PACKAGE, installed, 267, next, version);
        PackageInfo parsed = new PackageInfo();
        parsed.packageName = name;
        parsed.versionCode = version;
        parsed.signatures = new Signature[] {signer};
        // Setting archive info at this exact path makes a parse of the rebuilt file report the
        // given name, version and signer.
        File rebuilt = new File(new File(app.getCacheDir(), "prilebex-signed-updates"),
                UpdateCore.sha256(next) + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(rebuilt.getPath(), parsed);
        return host;
    }

    void stop() {
        if (host != null) host.stop();
    }

    /** A stored zip whose version-independent entries stay byte-identical between versions. */
    private File apk(String name, int version, int change) throws Exception {
        // Placed in the app's data directory, the parent of its files directory.
        File file = new File(app.getFilesDir().getParentFile(), name);
        byte[] code = new byte[160 * 1024];
        // Seed 7 gives the same code bytes on every call, so the two APKs differ only by the edits
        // below.
        new Random(7).nextBytes(code);
        if (change > 0) {
            // The new version inserts 500 bytes and changes 300 others.
            byte[] inserted = new byte[code.length + 500];
            System.arraycopy(code, 0, inserted, 0, 40_000);
            byte[] added = new byte[500];
            new Random(version).nextBytes(added);
            System.arraycopy(added, 0, inserted, 40_000, 500);
            System.arraycopy(code, 40_000, inserted, 40_500, code.length - 40_000);
            for (int i = 90_000; i < 90_300; i++) inserted[i] ^= (byte) version;
            code = inserted;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Level 0 leaves the entry data uncompressed, so the byte edits above appear as nearby
            // edits in the zip file.
            zip.setLevel(Deflater.NO_COMPRESSION);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("package=" + PACKAGE + " versionCode=" + version).getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(code);
            zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
            // Both versions carry the same signer bytes.
            zip.write(SIGNER.toByteArray());
        }
        return file;
    }

    /** Sends what the installer sends to the status receiver the session was committed with. */
    void installerResult(int session, int status, String message, Intent confirmation) throws Exception {
        // A one-element array lets the await lambda hand the receiver out.
        IntentSender[] committed = new IntentSender[1];
        // The session's status receiver is unset until the updater commits it, so this waits for
        // the commit.
        await("session committed", () -> (committed[0] = statusReceiver(session)) != null);
        IntentSender receiver = committed[0];
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        // A confirmation intent is attached only when the caller supplies one, as for a pending
        // user action.
        if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
        receiver.sendIntent(app, 0, result, null, null);
        // Runs the looper so the receiver handles the broadcast before this returns.
        idle(300);
    }

    private IntentSender statusReceiver(int session) {
        // Reads Robolectric's shadow fields by name: the installer's sessions map, then the
        // session's statusReceiver. Returns null while the session is not in the map.
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(
                Shadow.extract(app.getPackageManager().getPackageInstaller()), "sessions");
        PackageInstaller.Session opened = sessions.get(session);
        return opened == null ? null : ReflectionHelpers.getField(Shadow.extract(opened), "statusReceiver");
    }

    static void idle(long millis) throws InterruptedException {
        // Each step advances looper time by 100 ms but sleeps only 50 ms, so 300 ms gives six
        // steps.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds, checking after each 100 ms looper advance and before each 50 ms sleep.
        // That is about 30 seconds of real sleep before failing with what.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for: " + what);
    }
}
