/*
 * Holds the state of one resource preparation session for the entry activity: the bundled delivery
 * index, the manifest built from it, the cache file for the pack and the status view. Construction
 * reads and parses the bundled index and fixes the target paths. startPreparation then runs a
 * ResourceAction on a new thread. install verifies the cached pack, installs it under the
 * GameResourceInstaller class lock, rewrites the stored index, deletes the pack and posts the
 * ready callback to the UI thread. showDialog is the fallback screen offering pick, download,
 * retry or close.
 */
package com.prilebex.shield.internal;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.prilebex.shield.ShieldEntryActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public final class ResourceController {
    public final ShieldEntryActivity activity;
    public final Runnable onReady;
    public final byte[] deliveryData;
    public final File dataDir;
    public final File cacheFile;
    public final TextView statusView;
    /**
     * One progress and opener callback shared by the whole session; installs and downloads report
     * progress through it.
     */
    public final ResourceSetup callback = new ResourceSetup(this);

    /**
     * ResourceSetup.perform replaces this with a manifest re-parsed from the same delivery bytes.
     */
    public ResourceManifest manifest;
    /**
     * Stays null unless ResourceSetup.perform finds an index whose digest equals
     * manifest.baseDigest.
     */
    public ResourceManifest predecessor;

    public final int versionCode;
    /**
     * Guarded by this object's monitor. startPreparation sets it, and the worker in
     * VerificationTask clears it when the action ends, so only one preparation thread runs at a
     * time.
     */
    public boolean busy;
    /**
     * Only ResourceSetup.onProgress reads and writes this, to throttle progress posts.
     */
    public long lastProgressTime;
    /**
     * Fingerprint of a pack already checked against the manifest; install computes one when this
     * is null.
     */
    public FileFingerprint verifiedPack;

    public ResourceController(final ShieldEntryActivity activity, final DeferredTask onReady)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        this.activity = activity;
        this.onReady = onReady;
        InputStream inputStream = activity.getAssets()
                .open("prilebex-resource-delivery.tsv");
        try {
            // The read is bounded to 8 MiB. The raw bytes are kept because writeIndex later stores
            // them unchanged as the on-device index.
            deliveryData = GameResourceInstaller.readBoundedBytes(inputStream, 8 * 1024 * 1024);
            ResourceManifest delivery =
                    GameResourceInstaller.parseIndexHeader(deliveryData);
            String url = "https://downloads.northwind.example/light/android-shared/releases/914/NorthwindResources-f06e6c48d5b46deb07bd1858572ce50dae409e52f6e21405e5f4622ec9e85158.zip";
            GameResourceInstaller.requireHttpsUrl(url);
            // Keeps the parsed header fields but uses the fixed HTTPS URL and a download size of
            // 0.
            manifest = new ResourceManifest(delivery.formatVersion,
                    delivery.checksum,
                    delivery.size,
                    url,
                    delivery.digest,
                    delivery.baseDigest,
                    delivery.entries,
                    0L);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
        versionCode = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0)
                .versionCode;
        File external = activity.getExternalFilesDir(null);
        // Falls back to internal storage when external app storage is unavailable.
        File parent = external == null ? activity.getFilesDir() : external;
        dataDir = new File(parent, ".ConquerOnline");
        File cacheDir = activity.getCacheDir();
        // Uses the first 16 checksum characters, for example
        // "prilebex-resources-0123456789abcdef.odr". A checksum shorter than 16 characters throws.
        String cacheName = "prilebex-resources-"
                + manifest.checksum.substring(0, 16)
                + ".odr";
        cacheFile = new File(cacheDir, cacheName);
        statusView = activity.ui.statusView;
    }

    public boolean isActive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void install(ResourceController controller)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        if (controller.verifiedPack == null) {
            if (!GameResourceInstaller.hasMatchingDigest(
                    controller.cacheFile, controller.manifest.checksum, controller.manifest.size)) {
                throw new IOException("Resource pack verification failed");
            }
            controller.verifiedPack = new FileFingerprint(controller.cacheFile,
                    controller.manifest);
        }
        File dataDir = controller.dataDir;
        File pack = controller.cacheFile;
        ResourceManifest manifest = controller.manifest;
        ResourceManifest predecessor = controller.predecessor;
        int versionCode = controller.versionCode;
        // A fresh ResourceSetup serves as the asset opener, while the session callback receives
        // progress.
        ResourceOpener opener = new ResourceSetup(controller);
        ResourceSetup callback = controller.callback;
        FileFingerprint installedPack = controller.verifiedPack;
        // Rechecks, inside the same lock as the other installer work, that the cached file still
        // matches the manifest right before installing.
        synchronized (GameResourceInstaller.class) {
            if (installedPack == null
                    || !installedPack.matches(pack, manifest)) {
                throw new IOException("Verified resource pack required");
            }
            GameResourceInstaller.installResources(dataDir,
                    pack,
                    manifest,
                    predecessor,
                    versionCode,
                    opener,
                    callback,
                    installedPack);
        }
        controller.writeIndex();
        // If deletion fails and the file still exists, deletion is retried at JVM exit. A leftover
        // pack would send the next ResourceSetup.perform down the cache-file path.
        if (!controller.cacheFile.delete() && controller.cacheFile.exists())
            controller.cacheFile.deleteOnExit();
        // Kind 1 runs onReady on the UI thread only if the activity is still active.
        controller.activity.runOnUiThread(new DeferredTask(controller, 1));
    }

    public void writeIndex() throws IOException, NoSuchAlgorithmException {
        File index = new File(activity.getFilesDir(), "prilebex-resource-index.tsv");
        // Skips the write when the stored index already has the expected digest and length, so
        // repeated runs leave the file alone.
        if (GameResourceInstaller.hasMatchingDigest(index,
                manifest.digest,
                deliveryData.length)) {
            return;
        }
        // Writes to a sibling .new file and then moves it into place with replaceFile, so a failed
        // verified write leaves the existing index untouched.
        File temporary = new File(index.getPath() + ".new");
        InputStream inputStream = new ByteArrayInputStream(deliveryData);
        try {
            GameResourceInstaller.writeVerifiedStream(inputStream,
                    temporary,
                    manifest.digest,
                    deliveryData.length,
                    true);
        } finally {
            inputStream.close();
        }
        GameResourceInstaller.replaceFile(temporary, index);
    }

    public synchronized void startPreparation(ResourceAction action)
    {
        // A second call made while busy is dropped, not queued.
        if (busy)
            return;
        busy = true;
        new Thread(new VerificationTask(this, action, 1), "NorthwindResources").start();
    }

    public void showDialog(String message)
    {
        if (!isActive())
            return;
        statusView.setText("Northwind Games BETA\nGame resources required");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Game resources")
                .setMessage((message == null ? "" : message + "\n\n")
                        + "Prepare game resources before playing. Keep at least 3 GB free. Your saved data will be kept.")
                .setCancelable(false)
                .setNeutralButton("Close", new DialogClickListener(this, 1))
                .setNegativeButton("Choose resource file", new DialogClickListener(this, 0));
        // Download appears whenever the manifest has a URL. Otherwise Retry appears only if a
        // cached pack exists, and with neither the dialog offers only Close and Choose.
        if (!manifest.url.isEmpty()) {
            builder.setPositiveButton("Download", new DialogClickListener(this, 2));
        } else if (cacheFile.isFile()) {
            builder.setPositiveButton("Retry preparation", new DialogClickListener(this, 3));
        }
        builder.show();
    }
}
