/*
 * Carries five steps of the startup check and resource flow, chosen by kind, with owner and
 * payload cast per kind. Kind 3 runs the package identity and integrity checks and posts kind 2 to
 * the main handler with the result. Kind 2 either starts resource preparation or shows the blocked
 * dialog. Kind 1 is the preparation worker that runs a ResourceAction and posts kind 0 on failure,
 * and kind 0 shows that failure in the resource dialog. Any other kind acts on a later inspection
 * finding by leaving the game and ending the process. Chained kinds reach earlier state by casting
 * owner back to the VerificationTask that posted them.
 */
package com.prilebex.shield.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.prilebex.shield.ShieldApplication;
import com.prilebex.shield.ShieldBlockedActivity;
import com.prilebex.shield.ShieldEntryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;

public final class VerificationTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public VerificationTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                final Exception failure = ((Exception) this.payload);
                // owner is the kind 1 worker that posted this task, and that worker's owner is the
                // controller.
                final ResourceController controller = ((ResourceController) ((VerificationTask) this.owner).owner);
                if (controller.isActive()) {
                    // IOException messages are shown to the user; any other failure gets a generic
                    // retry text.
                    controller.showDialog(failure instanceof IOException ? failure.getMessage() : "Unable to verify game resources. Please retry.");
                }
                break;
            }
            case 1: {
                final ResourceController controller = ((ResourceController) this.owner);
                try {
                    // Each action holds the installer class lock for its whole run. install and
                    // the asset path take the same lock again, which Java's reentrant monitors
                    // allow.
                    synchronized (GameResourceInstaller.class) {
                        ((ResourceAction) this.payload).perform();
                    }
                } catch (Exception failure) {
                    controller.activity.runOnUiThread(new VerificationTask(this, failure, 0));
                } finally {
                    synchronized (controller) {
                        // Cleared on both success and failure so a dialog button can start a new
                        // run; it takes the same monitor that startPreparation uses.
                        controller.busy = false;
                    }
                }
                break;
            }
            case 2: {
                // The kind 3 task that posted this one carries the entry activity as its payload.
                final ShieldEntryActivity activity = ((ShieldEntryActivity) ((VerificationTask) this.owner).payload);
                final String result = ((String) this.payload);
                // Dropped if the entry activity went away during the check.
                if ((activity.isFinishing()) || (activity.isDestroyed())) {
                    return;
                }
                // A null result means every check passed, so resource preparation starts with the
                // game handoff, DeferredTask kind 2, as its ready callback.
                if (result == null) {
                    try {
                        ResourceController controller = new ResourceController(activity, new DeferredTask(activity, 2));
                        activity.resultDispatcher = controller;
                        controller.startPreparation(new ResourceSetup(controller));
                    } catch (Exception failure) {
                        Log.w("NorthwindRecovery", "Resource preparation rejected", failure);
                        ShieldEntryActivity.showBlockedDialog(activity, "integrity");
                    }
                } else {
                    // A non-null result is the reason key passed to the blocked dialog.
                    ShieldEntryActivity.showBlockedDialog(activity, result);
                }
                break;
            }
            case 3: {
                final ShieldApplication application = ((ShieldApplication) this.owner);
                String result = null;
                long started = SystemClock.elapsedRealtime();
                try {
                    // Reject other package names, other signers and debuggable builds
                    if (!application.getPackageName().equals("com.oddysseyco.mobile"))
                        throw new SecurityException("Package identity");
                    Signature[] signers = application.getPackageManager()
                            .getPackageInfo(application.getPackageName(),
                                    PackageManager.GET_SIGNING_CERTIFICATES)
                            .signingInfo
                            .getApkContentsSigners();
                    // Exactly one signer is accepted, and the hex SHA-256 of its certificate must
                    // equal the fixed value.
                    if (signers == null || signers.length != 1
                            || !GameResourceInstaller.toHex2(MessageDigest.getInstance("SHA-256")
                                    .digest(signers[0].toByteArray())).equals("b71d309a8d95a9c9eb602886c98d00046a7cde87372dc1f797011e7e0b54b62a")) {
                        throw new SecurityException("Signer identity");
                    }
                    if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        throw new SecurityException("Debuggable package");
                    }
                    // The inventory is capped at 256 KiB and the signature at 256 bytes before any
                    // verification reads them.
                    byte[] inventory;
                    InputStream inventoryStream = application.getAssets()
                            .open("prilebex-shield/inventory.tsv");
                    try {
                        inventory = GameResourceInstaller.readBoundedBytes(
                                inventoryStream, 262144);
                    } finally {
                        if (inventoryStream != null)
                            inventoryStream.close();
                    }
                    byte[] signature;
                    InputStream signatureStream = application.getAssets()
                            .open("prilebex-shield/inventory.sig");
                    try {
                        signature = GameResourceInstaller.readBoundedBytes(
                                signatureStream, 256);
                    } finally {
                        if (signatureStream != null)
                            signatureStream.close();
                    }
                    // The embedded key is decoded as an X.509-encoded RSA public key.
                    // parseSignedInventory receives it together with the installed APK path, the
                    // inventory and the signature, and returns the map of expected entries.
                    PublicKey key = KeyFactory.getInstance("RSA")
                            .generatePublic(new X509EncodedKeySpec(
                                    Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0Hk2FqXn9FdDwsX+SdWYC18d9tl7aA2srxLF2fBgo73HCWSOuyuLCL3QxWATkMA7h7EfXeZfA+tBSVkf0XfIpNx18IQRP1XTTepnFgcYtwsnBuWCSVUuuy/pPWvRNiFzhZ9DDFCQ4xuLEAhwMzdGAgTjkCMj4Z6OllgL2c/qu2C09mZO48U7PPOsqLIuGnKGLRU3N4/xIf+MvxmDYtb7bRr/IWYW7Vkr6YwFXWyS1alVcgMvlxz5SxrXDPmPspf8+tpOOpCJL+JyvpuYs7P3TT+4uLEOtlobEy8wdyEwjLZN856d5iPoyuIteHY1EOCRPwXPXTySi+8RRQvu0sLJEwIDAQAB",
                                            Base64.NO_WRAP)));
                    LinkedHashMap expected =
                            GameResourceInstaller.parseSignedInventory(
                                    new File(application.getApplicationInfo().sourceDir),
                                    inventory,
                                    signature,
                                    key);
                    // Native libraries are checked against that map for the current process's 32-
                    // or 64-bit ABI.
                    GameResourceInstaller.verifyNativeLibs(new File(
                            application.getApplicationInfo().nativeLibraryDir),
                            expected,
                            Process.is64Bit());
                    // A non-null detection result becomes the failure reason; otherwise result
                    // stays null and the check passes.
                    result = GameResourceInstaller.detectInstrumentation(application);
                } catch (Exception failure) {
                    // Any exception from the checks, including the SecurityExceptions above,
                    // becomes the single reason integrity, and only the exception class name is
                    // logged.
                    result = "integrity";
                    Log.w("NorthwindShield", "Verification rejected: "
                            + failure.getClass().getSimpleName());
                }
                // The outcome is recorded on the application before the main thread acts on it.
                application.verified = result == null;
                Log.i("NorthwindShield", new StringBuilder()
                        .append("verification=")
                        .append(result == null ? "passed" : result)
                        .append(" elapsedMs=")
                        .append(SystemClock.elapsedRealtime() - started)
                        .toString());
                // Kind 2 receives the result on the main thread through the application's handler.
                application.mainHandler.post(new VerificationTask(this, result, 2));
                break;
            }
            default: {
                final InspectionTask inspection = ((InspectionTask) this.owner);
                final ShieldApplication application = inspection.application;
                // A generation mismatch means this finding comes from an earlier inspection run,
                // so it is ignored.
                if (application.generation != inspection.generation) {
                    break;
                }
                final String reason = ((String) this.payload);
                final Activity game = application.gameActivity;
                // Nothing is done when no game activity is attached.
                if (game == null) {
                    return;
                }
                application.detachGame();
                application.verified = false;
                // The intent is built for the entry activity and then redirected to the blocked
                // activity. NEW_TASK is needed to start from the application context, and
                // CLEAR_TASK replaces the existing task.
                Intent blocked = new Intent(application, ShieldEntryActivity.class)
                        .putExtra("reason", reason)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                blocked.setClass(application, ShieldBlockedActivity.class);
                application.startActivity(blocked);
                game.finishAffinity();
                // The process ends right after the blocked screen is requested and the game's
                // activities are finished.
                Process.killProcess(Process.myPid());
                break;
            }
        }
    }
}
