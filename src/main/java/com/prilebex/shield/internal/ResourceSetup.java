/*
 * Drives resource preparation on the background thread and also serves as the installer's asset
 * opener and progress listener. perform tries sources in order: an authorized receipt, a complete
 * install from bundled assets plus a matching predecessor, a pack already in the cache file, a
 * pack file in external app storage, and finally a download. When none applies it posts
 * DeferredTask kind 0 to show the resource dialog. Each path that completes posts the ready
 * callback through DeferredTask kind 1, and every path except install also rewrites the stored
 * index itself.
 */
package com.prilebex.shield.internal;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Prepares game resources, opens bundled resources and reports preparation progress.
 */
public final class ResourceSetup implements ProgressListener, ResourceAction, ResourceOpener {
    public final ResourceController controller;

    public ResourceSetup(ResourceController controller) {
        this.controller = controller;
    }

    @Override
    public InputStream open(String name) throws IOException {
        // Names resolve inside a fixed asset subfolder.
        return controller.activity.getAssets().open("ConquerRes/" + name);
    }

    @Override
    public void onProgress(String name, long current, long total) {
        // Example: if the last post was at 1000 ms, a call at 1200 ms is dropped unless current
        // equals total, and a call at 1300 ms is posted and becomes the new reference time.
        long now = SystemClock.elapsedRealtime();
        // Throttle UI updates, but always deliver the final one
        if (now - controller.lastProgressTime < 250 && current != total)
            return;
        controller.lastProgressTime = now;
        controller.activity.runOnUiThread(new ProgressUpdateTask(this, current, total));
    }

    @Override
    public void perform() throws IOException, InterruptedException, NoSuchAlgorithmException {
        // A receipt that is already authorized for this manifest and version code skips all
        // installation work.
        if (GameResourceInstaller.isReceiptAuthorized(controller.dataDir, controller.manifest, controller.versionCode)) {
            GameResourceInstaller.ensureAuthorized(controller.dataDir, controller.manifest, controller.versionCode);
            controller.writeIndex();
            controller.activity.runOnUiThread(new DeferredTask(controller, 1));
            return;
        }
        // Uses parseIndex rather than the constructor's parseIndexHeader, so from here on the
        // manifest comes from the full parse and carries its download size.
        ResourceManifest parsedManifest = GameResourceInstaller.parseIndex(controller.deliveryData);
        String url = "https://downloads.northwind.example/light/android-shared/releases/914/NorthwindResources-f06e6c48d5b46deb07bd1858572ce50dae409e52f6e21405e5f4622ec9e85158.zip";
        GameResourceInstaller.requireHttpsUrl(url);
        controller.manifest = new ResourceManifest(parsedManifest.formatVersion,
                parsedManifest.checksum,
                parsedManifest.size,
                url,
                parsedManifest.digest,
                parsedManifest.baseDigest,
                parsedManifest.entries,
                parsedManifest.downloadSize);
        ResourceManifest predecessorManifest = null;
        // An empty baseDigest means no predecessor is looked up.
        if (!controller.manifest.baseDigest.isEmpty()) {
            File indexFile = new File(controller.activity.getFilesDir(), "prilebex-resource-index.tsv");
            if (indexFile.isFile()) {
                try (InputStream inputStream = new FileInputStream(indexFile)) {
                    predecessorManifest = GameResourceInstaller.parseIndex(
                            GameResourceInstaller.readBoundedBytes(inputStream, 8388608));
                }
            }
            // Fall back to the predecessor index bundled with the app
            if (predecessorManifest == null || !predecessorManifest.digest.equals(controller.manifest.baseDigest)) {
                try (InputStream inputStream = controller.activity.getAssets().open("prilebex-resource-predecessor.tsv")) {
                    predecessorManifest = GameResourceInstaller.parseIndex(
                            GameResourceInstaller.readBoundedBytes(inputStream, 8388608));
                    // A bundled index with a different digest is discarded, leaving predecessor
                    // null.
                    if (!predecessorManifest.digest.equals(controller.manifest.baseDigest))
                        predecessorManifest = null;
                } catch (FileNotFoundException missing) {
                    // A missing bundled asset also leaves no predecessor.
                    predecessorManifest = null;
                }
            }
        }
        controller.predecessor = predecessorManifest;
        // When isResourceComplete accepts the data directory, installs with no pack file, reading
        // through AssetResourceOpener. The check is repeated inside the lock so that installation
        // relies on the state seen under it.
        if (GameResourceInstaller.isResourceComplete(controller.dataDir,
                controller.manifest,
                controller.predecessor,
                controller.versionCode)) {
            ResourceManifest updaterManifest = controller.manifest;
            ResourceManifest updaterPredecessor = controller.predecessor;
            int versionCode = controller.versionCode;
            AssetResourceOpener resourceOpener = new AssetResourceOpener(controller);
            ResourceSetup callback = controller.callback;
            synchronized (GameResourceInstaller.class) {
                if (!GameResourceInstaller.isResourceComplete(controller.dataDir,
                        updaterManifest,
                        updaterPredecessor,
                        versionCode)) {
                    throw new IOException("Authenticated bundled-only predecessor required");
                }
                GameResourceInstaller.installResources(controller.dataDir,
                        null,
                        updaterManifest,
                        updaterPredecessor,
                        versionCode,
                        resourceOpener,
                        callback,
                        null);
            }
            controller.writeIndex();
            controller.activity.runOnUiThread(new DeferredTask(controller, 1));
            return;
        }
        // Install verifies an existing cache file's digest and throws IOException if it does not
        // match the manifest.
        if (controller.cacheFile.isFile()) {
            ResourceController.install(controller);
            return;
        }
        File externalDir = controller.activity.getExternalFilesDir(null);
        File resourceFile = externalDir == null ? null : new File(externalDir,
                "PrilebexCoResources.odr");
        if (resourceFile != null && resourceFile.isFile()) {
            // Copies the pack file from external app storage into the cache file through
            // writeVerifiedResource, then installs from there.
            GameResourceInstaller.writeVerifiedResource(new FileInputStream(resourceFile),
                    controller.cacheFile,
                    controller.manifest,
                    controller.callback);
            ResourceController.install(controller);
            return;
        }
        if (!controller.manifest.url.isEmpty()) {
            controller.verifiedPack = GameResourceInstaller.fetchResource(controller.cacheFile,
                    controller.manifest,
                    controller.callback);
            ResourceController.install(controller);
            return;
        }
        // No source was found, so the dialog is shown for the user to choose a file or close.
        controller.activity.runOnUiThread(new DeferredTask(this, 0));
    }
}
