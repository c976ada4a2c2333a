/*
 * Runs the app's launcher screen inside Robolectric and reports what it shows, starting from main,
 * which runs the single test method through JUnit. run may first prepare the package manager from
 * STANDIN_UPDATE, then launches activities one after another as each starts the next. For each
 * activity it advances the main looper in 100 ms steps until another activity is started or the
 * time limit passes, then prints the visible texts through print. The last activity's window and
 * the dialogs still showing are drawn into one PNG.
 */
package com.prilebex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start, with Robolectric as Android: launches the launcher activity named by the
 * manifest, runs the main looper for a while (following each activity it starts), then prints the
 * texts on screen, dialogs included, and writes target/start-screenshot.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Running through JUnit rather than calling run directly lets RobolectricTestRunner build the
     * Android environment first; the exit code is 0 only if the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        // Done before the first activity is built, so the package manager already holds the update
        // state when the launcher's onCreate runs.
        String update = System.getenv("STANDIN_UPDATE");
        if (update != null) installedForUpdate(application, update.split(","));
        Activity activity = null;
        // Long.getLong returns the default of 15 when the start.seconds property is missing or not
        // a number.
        long seconds = Long.getLong("start.seconds", 15);
        // Follows at most four activities, so a chain of screens that keep starting each other
        // still ends.
        for (int hop = 0; intent != null && hop < 4; hop++) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            System.out.println("== " + type.getSimpleName());
            activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            // The limit is wall-clock time per activity: with the default 15 s and about 100 ms of
            // sleep per pass, the loop runs at most about 150 passes.
            long end = System.currentTimeMillis() + seconds * 1000;
            intent = null;
            while (intent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                // Takes the next started intent off the application's queue; a non-null intent
                // ends the wait, and the next hop launches that activity.
                intent = shadowOf(application).getNextStartedActivity();
            }
            print(activity.getWindow().getDecorView());
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size of the last activity's window, and the dialogs are drawn over
        // it.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        // getShownDialogs can list dialogs that were later dismissed, so only those still showing
        // are printed and drawn.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View view = dialog.getWindow().getDecorView();
            System.out.println("-- dialog");
            print(view);
            canvas.save();
            // Centres each dialog on the screenshot: for a 320×470 shot and a 300×200 dialog the
            // offset is (10, 135); save and restore keep one dialog's offset from moving the next.
            canvas.translate((shot.getWidth() - view.getWidth()) / 2f, (shot.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream output = new FileOutputStream("target/start-screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screenshot: target/start-screenshot.png");
    }

    /**
     * STANDIN_UPDATE=installed.apk,new.apk,VERSION names the files the stand-in update host was given:
     * as Android would, the installed APK is at sourceDir with the game's signer, the package parser
     * reports the rebuilt APK as this package at VERSION with the same signer, and installs are allowed.
     */
    private static void installedForUpdate(Application application, String[] files) throws Exception {
        Signature signer = new Signature("3082016a30820113a003020102020467616d65");
        PackageInfo installed = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        // The chained assignment points both the application's own info and the package manager's
        // copy at the installed APK.
        application.getApplicationInfo().sourceDir = installed.applicationInfo.sourceDir = files[0];
        installed.signatures = new Signature[] {signer};
        PackageInfo rebuilt = new PackageInfo();
        rebuilt.packageName = application.getPackageName();
        // files must hold at least three entries, and the third must parse as an int, or this
        // method throws.
        rebuilt.versionCode = Integer.parseInt(files[2]);
        rebuilt.signatures = new Signature[] {signer};
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(files[1])));
        StringBuilder name = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, so a byte of -1
        // becomes "ff" and the SHA-256 name is 64 characters long.
        for (byte value : hash) name.append(String.format("%02x", value & 0xff));
        File cache = new File(application.getCacheDir(), "prilebex-signed-updates");
        // The parser returns the rebuilt info only for this exact path, the new APK's hash under
        // the cache subfolder, so a lookup of any other path finds nothing registered.
        shadowOf(application.getPackageManager()).setPackageArchiveInfo(
                new File(cache, name + ".apk").getPath(), rebuilt);
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their text is printed; empty texts are
        // skipped. Children are visited depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
