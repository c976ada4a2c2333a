/*
 * Checks a signed release feed for a newer build of the running app, rebuilds that build from a
 * binary patch against the installed package, and hands it to the platform package installer. The
 * entry points start, check and beforeGame each run run() off the UI thread, and a static flag
 * lets only one check run at a time. All UI work is posted to the activity's UI thread. run()
 * first settles any install session remembered in shared preferences, then reads the release
 * through readRelease, downloads and applies a patch into a cache directory, and compares package
 * name, version and signer. It then waits for install permission if needed and writes the package
 * into a new installer session, whose id is saved before any bytes go in.
 */
package com.prilebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeClientUpdate {
    /**
     * The release envelope is fetched from here through connection(), which rejects anything that
     * is not https.
     */
    static final String FEED =
            "https://updates.brightleaf.example/light/android-shared/player/latest.json";
    /**
     * Preferences file holding the pending session id ("session"), the versionCode the install
     * started from ("installBaseVersion") and the last install status fields;
     * restartPendingInstall clears the same keys.
     */
    static final String PREFS = "prilebex-native-update";
    /**
     * Process-wide guard: check and beforeGame claim it with compareAndSet and release it in
     * finally, so an overlapping call returns at once, silently from check and with an error from
     * beforeGame.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();
    private final Activity activity;
    private Dialog progressDialog;
    /**
     * Assigned on the UI thread by showProgress, either to the host activity's screen or to one
     * built for the dialog; it is null until that posted task runs.
     */
    private UpdateScreen progress;
    /**
     * Volatile because dialog listeners set it on the UI thread while the worker thread reads it
     * in checkCancelled and check.
     */
    private volatile boolean cancelled;

    private NativeClientUpdate(Activity activity) { this.activity = activity; }

    /**
     * Abandons the remembered installer session if it still exists, clears its confirmation
     * record, and removes the session and last-status keys so the next run starts a fresh install.
     * A session owned by another package throws before the preferences change, and a false result
     * from the synchronous commit becomes an IOException.
     */
    static void restartPendingInstall(Activity activity) throws IOException {
        SharedPreferences prefs =
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // -1 means no session is remembered; any id of 0 or more is treated as real.
        int id = prefs.getInt("session", -1);
        if (id >= 0) {
            PackageInstaller installer =
                activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionInfo session = installer.getSessionInfo(id);
            if (session != null) {
                if (!activity.getPackageName().equals(session.getAppPackageName()))
                    throw new IOException("The pending installation does not "
                        + "belong to this game");
                installer.abandonSession(id);
            }
            // Runs even when getSessionInfo returned null, so confirmation state for a session
            // that is already gone is dropped too.
            NativeUpdateResult.clearConfirmation(id);
        }
        if (!prefs.edit()
                .remove("session")
                .remove("lastInstallStatus")
                .remove("lastInstallMessage")
                .commit())
            throw new IOException("Cannot save installation retry state");
    }

    /**
     * Fire-and-forget check on a new thread; the Retry button in failure goes through here.
     */
    public static void start(Activity activity) {
        new Thread(() -> check(activity), "BrightleafNativeUpdate").start();
    }

    /**
     * Called once on the UI thread with whether an install was handed off or is pending, and with
     * any exception run threw.
     */
    public interface StartupResult {
        void complete(boolean restartRequired, Exception recoveryError);
    }

    /**
     * Unlike check, this reports the outcome to the caller instead of showing the failure dialog.
     * If another check holds the flag, it completes at once on the calling thread with restart
     * false and an error.
     */
    public static void beforeGame(Activity activity, StartupResult result) {
        if (!ACTIVE.compareAndSet(false, true)) {
            result.complete(false, new IOException("An update check is already running"));
            return;
        }
        new Thread(() -> {
            boolean restart = false;
            Exception recoveryError = null;
            NativeClientUpdate update = new NativeClientUpdate(activity);
            try {
                restart = update.run();
            } catch (Exception error) {
                recoveryError = error;
                Log.w("BrightleafNativeUpdate", "Startup update unavailable", error);
            } finally {
                // The progress window and the flag are released before the callback is posted, so
                // the callback can start another check.
                update.closeProgress();
                ACTIVE.set(false);
            }
            // Copied into final locals because the lambda cannot capture the reassigned variables.
            final boolean restartRequired = restart;
            final Exception problem = recoveryError;
            activity.runOnUiThread(() -> result.complete(restartRequired, problem));
        }, "BrightleafRecoveryUpdate").start();
    }

    /**
     * Runs on the calling thread and blocks on network access and permission polling, which is why
     * start places it on a worker thread.
     */
    public static void check(Activity activity) {
        if (!ACTIVE.compareAndSet(false, true)) return;
        NativeClientUpdate update = new NativeClientUpdate(activity);
        try {
            update.run();
        } catch (Exception error) {
            Log.w("BrightleafNativeUpdate", "Update not installed; existing game preserved", error);
            // When the user has cancelled, no dialog is shown and only the log entry remains.
            if (!update.cancelled) update.failure(error);
        } finally {
            update.closeProgress();
            ACTIVE.set(false);
        }
    }

    /**
     * Shows the installed versionCode and the error text, with a Retry that starts a new worker;
     * nothing is shown once the activity is finishing or destroyed.
     */
    private void failure(Exception error) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Stays 0 if the package lookup fails, so the title then shows version 0.
            int current = 0;
            try {
                current = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {}
            String reason = error.getMessage();
            // An exception without a message falls back to its simple class name; for example, a
            // bare IOException shows "IOException".
            if (reason == null || reason.length() == 0) reason = error.getClass().getSimpleName();
            new AlertDialog.Builder(activity)
                .setTitle("Brightleaf update — version " + current)
                .setMessage("The update could not finish: " + reason + "\nYour installed game is unchanged.")
                .setPositiveButton("Retry", (dialog, which) -> NativeClientUpdate.start(activity))
                .setNegativeButton("Later", null)
                .show();
        });
    }
    private void message(String text) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed())
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * When the activity implements UpdateScreen.Host, its own screen is reused and no dialog is
     * created. In that case progressDialog stays null, and the cancel wiring and the hidden Retry
     * button apply only to the dialog path.
     */
    private void showProgress() {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (activity instanceof UpdateScreen.Host) {
                progress = ((UpdateScreen.Host) activity).updateScreen();
            } else {
                progress = new UpdateScreen(activity);
                progress.retry.setVisibility(android.view.View.GONE);
                progressDialog = new Dialog(activity,
                    android.R.style.Theme_Material_NoActionBar);
                progressDialog.setContentView(progress.root);
                // Both the back press and the close button set cancelled; the worker acts on it at
                // its next checkCancelled.
                progressDialog.setOnCancelListener(d -> cancelled = true);
                progress.close.setOnClickListener(v -> {
                    cancelled = true;
                    progressDialog.dismiss();
                });
                progressDialog.show();
                // Stretches the dialog window to fill the screen in both directions.
                progressDialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            }
            progress.preparing();
        });
    }
    /**
     * Skipped while progress is still null, for example when showProgress's posted task has not
     * yet run.
     */
    private void percent(long written, long size) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed() && progress != null)
                progress.downloading(written, size);
        });
    }

    /**
     * Only the dialog path is dismissed; a host's own screen is left as is. This can run twice,
     * from run and from an entry point's finally, and the isShowing check turns the second call
     * into a no-op.
     */
    private void closeProgress() {
        activity.runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.w("BrightleafNativeUpdate", "Update window already closed", e);
                }
            }
        });
    }
    private void stage(boolean installing) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // A hosting activity supplies its own screen; otherwise the dialog's screen is used.
            UpdateScreen screen = activity instanceof UpdateScreen.Host
                ? ((UpdateScreen.Host) activity).updateScreen() : progress;
            if (screen != null) {
                if (installing) screen.installing(); else screen.preparing();
            }
        });
    }

    /**
     * Polled between steps and per copied chunk; a finishing or destroyed activity counts as a
     * cancellation.
     */
    private void checkCancelled() throws IOException {
        if (cancelled || activity.isFinishing() || activity.isDestroyed())
            throw new InterruptedIOException("Update cancelled");
    }

    /**
     * Accepts only https URIs with a host and no user info or fragment, returns the parsed URI,
     * and otherwise throws SecurityException.
     */
    private static URI signedUrl(String value) throws Exception {
        URI uri = new URI(value);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getFragment() != null) {
            throw new SecurityException("Invalid signed update URL");
        }
        return uri;
    }

    /**
     * Walks the cause chain, and any TLS, security or protocol error along it makes the result
     * false so those stay hard failures. Otherwise only the top-level error's own type is tested.
     * Example: a bare SocketTimeoutException gives true; a SocketException caused by an
     * SSLException gives false.
     */
    static boolean unavailableNetwork(IOException error) {
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof SSLException || cause instanceof SecurityException
                    || cause instanceof ProtocolException)
                return false;
            // A cause pointing to itself ends the walk instead of looping forever.
            if (cause.getCause() == cause) return false;
            cause = cause.getCause();
        }
        return error instanceof UnknownHostException
                || error instanceof SocketTimeoutException
                || error instanceof SocketException;
    }

    /**
     * Returns an open connection whose status is 200, and the caller must disconnect it. Statuses
     * that unavailableStatus accepts and network failures become UpdateUnavailableException, and
     * every failure disconnects before rethrowing.
     */
    private static HttpURLConnection connection(String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) signedUrl(value).toURL().openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(5000);
        // Redirects are not followed, so any 3xx reply falls into the unexpected-response error
        // and only the host checked by signedUrl is read.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Asks for an uncompressed body.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            try {
                int status = connection.getResponseCode();
                if (unavailableStatus(status)) {
                    throw new UpdateUnavailableException("Update service temporarily unavailable "
                            + "(HTTP " + status + ")");
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Unexpected update HTTP response: " + status);
                }
                return connection;
            } catch (IOException error) {
                if (unavailableNetwork(error))
                    throw new UpdateUnavailableException("Cannot reach the update service", error);
                throw error;
            }
        } catch (Throwable error) {
            connection.disconnect();
            throw error;
        }
    }

    /**
     * Reads to the end of the stream but throws as soon as the total would pass maximum; exactly
     * maximum bytes is allowed. Example: with maximum 65536 and 64000 already buffered, a read of
     * 4096 exceeds the remaining 1536 and throws.
     */
    private static byte[] bounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (;;) {
            int read = input.read(buffer);
            if (read == -1) return output.toByteArray();
            if (read > maximum - output.size()) throw new IOException("Oversized update metadata");
            output.write(buffer, 0, read);
        }
    }

    /**
     * Requires a size from 1 byte to 2 GiB and a lowercase 64-hex digest, then passes the transfer
     * to ResumableUpdateDownload with a cancel and progress adapter.
     */
    private void download(JSONObject descriptor, File output) throws Exception {
        long size = descriptor.getLong("size");
        String sha256 = descriptor.getString("sha256");
        if (size <= 0 || size > 2L * 1024L * 1024L * 1024L
                || !sha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Invalid download identity");
        }
        ResumableUpdateDownload.download(descriptor.getString("url"), size, sha256, output,
                new ResumableUpdateDownload.Progress() {
            // Last reported whole percent; starting at -1 makes the first callback always post.
            private long last = -1;
            @Override
            public void checkCancelled() throws IOException {
                NativeClientUpdate.this.checkCancelled();
            }
            @Override
            public void update(long done, long total) {
                // Posts at most once per whole-percent change. Example: with total 2,000,000, done
                // 1,019,999 gives 50 and done 1,020,000 gives 51, which posts.
                long percent = done * 100L / total;
                if (percent != last) {
                    NativeClientUpdate.this.percent(done, total);
                    last = percent;
                }
            }
        });
    }

    /**
     * Fetches an envelope of at most 64 KiB and base64-decodes its payload and signature. It loads
     * an RSA public key from an app asset (at most 4096 bytes), checks the payload with
     * UpdateCore.authenticate, and only then parses and validates the release fields. Any rule
     * break throws SecurityException.
     */
    static JSONObject readRelease(Context context) throws Exception {
        byte[] response;
        HttpURLConnection connection = connection(FEED);
        try {
            try (InputStream input = connection.getInputStream()) { response = bounded(input, 65536); }
        } catch (IOException error) {
            if (unavailableNetwork(error))
                throw new UpdateUnavailableException("The update connection was interrupted", error);
            throw error;
        } finally {
            connection.disconnect();
        }
        JSONObject envelope = new JSONObject(new String(response, "UTF-8"));
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        PublicKey key;
        try (InputStream input = context.getAssets().open("prilebex-update-key.der");) {
            byte[] encoded = bounded(input, 4096);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        }
        // The payload is parsed only after this call, so release fields are read only from bytes
        // that went through it.
        UpdateCore.authenticate(payload, signature, key);
        JSONObject release = new JSONObject(new String(payload, "UTF-8"));
        String installed = context.getPackageName();
        long version = release.getLong("version");
        long size = release.getLong("size");
        String sha256 = release.getString("sha256");
        // The release must have schema 1, this app's package, scope absent or "integrated", a
        // version from 1 to 2,100,000,000, a size from 1 byte to 2 GiB, a lowercase hex SHA-256
        // and a 40-hex commit.
        if (release.getInt("schema") != 1 || !installed.equals(release.getString("package"))
                || !"integrated".equals(release.optString("scope", "integrated"))
                || version <= 0 || version > 2_100_000_000L
                || size <= 0 || size > 2L * 1024L * 1024L * 1024L
                || !sha256.matches("[0-9a-f]{64}")
                || !release.getString("commit").matches("[0-9a-f]{40}")) {
            throw new SecurityException("Invalid signed release");
        }
        // At most 16 patches, each with an older positive base version, the expected format tag,
        // hex digests, a size no larger than the full package, and an accepted URL.
        if (release.has("deltas")) {
            JSONArray deltas = release.getJSONArray("deltas");
            if (deltas.length() > 16) throw new SecurityException("Too many patches");
            for (int i = 0; i < deltas.length(); i++) {
                JSONObject delta = deltas.getJSONObject(i);
                long base = delta.getLong("baseVersion");
                long deltaSize = delta.getLong("size");
                if (base <= 0 || base >= version || !"BXP1".equals(delta.getString("format"))
                        || !delta.getString("baseSha256").matches("[0-9a-f]{64}")
                        || deltaSize <= 0 || deltaSize > size
                        || !delta.getString("sha256").matches("[0-9a-f]{64}")) {
                    throw new SecurityException("Invalid signed patch");
                }
                // The return value is discarded; the call is made only so a bad URL throws.
                signedUrl(delta.getString("url"));
            }
        }
        return release;
    }

    /**
     * Returns true when a session was committed or an existing sealed one is still pending, and
     * false when the installed version is current; any other outcome throws.
     */
    private boolean run() throws Exception {
        String packageName = activity.getPackageName();
        PackageManager packages = activity.getPackageManager();
        PackageInfo current = packages.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        SharedPreferences preferences =
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        int sessionId = preferences.getInt("session", -1);
        if (sessionId >= 0) {
            PackageInstaller installer = packages.getPackageInstaller();
            PackageInstaller.SessionInfo existing = installer.getSessionInfo(sessionId);
            if (existing != null && !packageName.equals(existing.getAppPackageName()))
                throw new SecurityException("The pending installation does not belong to this game");
            // A session that still exists and is sealed on API 26+ is left alone and reported as a
            // pending restart; otherwise it is abandoned and its id forgotten so a fresh install
            // follows.
            if (waitForExistingSession(
                    Build.VERSION.SDK_INT, existing != null, existing != null && existing.isSealed()))
                return true;
            if (existing != null) installer.abandonSession(sessionId);
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit().remove("session").commit();
        }
        JSONObject release = readRelease(activity);
        long version = release.getLong("version");
        long size = release.getLong("size");
        String sha256 = release.getString("sha256");
        Log.i("BrightleafNativeUpdate", "Verified shared release " + version
                + "; installed " + current.versionCode);
        File cacheDir = new File(activity.getCacheDir(), "prilebex-signed-updates");
        // For an equal or older release, the cache is cleared with no active digest, so every
        // matching cache file is eligible for deletion.
        if (version <= current.versionCode) {
            clearObsoleteCache(cacheDir, null);
            message("Brightleaf version " + current.versionCode + " is up to date.");
            return false;
        }
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException("Update cache unavailable");
        // Keeps files for the target digest and removes those of other releases.
        clearObsoleteCache(cacheDir, sha256);
        File apkFile = new File(cacheDir, sha256 + ".apk");
        // A cached package is reused only when it exists, has the exact size and hashes to the
        // release digest; otherwise it is rebuilt from a patch.
        if (!apkFile.isFile() || apkFile.length() != size || !UpdateCore.sha256(apkFile).equals(sha256)) {
            File installedApk = new File(activity.getApplicationInfo().sourceDir);
            // The installed package's hash and its versionCode together select the patch.
            String baseSha = UpdateCore.sha256(installedApk);
            JSONArray deltas = release.optJSONArray("deltas");
            JSONObject selected = null;
            if (deltas != null) {
                if (deltas.length() > 16) throw new SecurityException("Too many patches");
                for (int i = 0; i < deltas.length(); i++) {
                    JSONObject candidate = deltas.getJSONObject(i);
                    if (candidate.getLong("baseVersion") == current.versionCode
                            && baseSha.equals(candidate.getString("baseSha256"))) {
                        // A second match, or a match with another format tag, aborts instead of
                        // choosing between them.
                        if (selected != null || !"BXP1".equals(candidate.getString("format")))
                            throw new SecurityException("Ambiguous patch identity");
                        selected = candidate;
                    }
                }
            }
            // There is no full-download path, so without a matching patch the update is reported
            // unavailable.
            if (selected == null) {
                throw new UpdateUnavailableException("A small patch for this installed version is not available yet");
            }
            long deltaSize = selected.getLong("size");
            if (deltaSize <= 0 || deltaSize > size
                    || cacheDir.getUsableSpace() < 2 * size + deltaSize + 10L * 1024L * 1024L) {
                throw new IOException("Not enough free storage for update");
            }
            showProgress();
            File deltaFile = new File(cacheDir, sha256 + ".delta");
            File reconstructed = new File(cacheDir, sha256 + ".rebuilt");
            try {
                download(selected, deltaFile);
                checkCancelled();
                // A leftover reconstruction is removed before applyDelta writes a new one.
                if (reconstructed.exists() && !reconstructed.delete()) throw new IOException("Old reconstruction busy");
                stage(false);
                UpdateCore.applyDelta(installedApk, deltaFile, reconstructed, baseSha, sha256, size);
                if (apkFile.exists() && !apkFile.delete()) throw new IOException("Old update busy");
                // The rebuilt file takes the final name only after applyDelta returns, so this
                // path never leaves partial output under the .apk name.
                if (!reconstructed.renameTo(apkFile)) throw new IOException("Cannot complete reconstruction");
            } finally {
                // Runs on success and failure alike; after a successful rename the rebuilt file no
                // longer exists, so its delete does nothing.
                deltaFile.delete();
                reconstructed.delete();
            }
        }
        checkCancelled();
        stage(false);
        // The archive must name this package and carry versionCode equal to the release version,
        // and its single signing certificate must equal the installed one byte for byte.
        PackageInfo candidate = packages.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (candidate == null || !packageName.equals(candidate.packageName)
                || candidate.versionCode != version || current.signatures == null
                || candidate.signatures == null || current.signatures.length != 1
                || candidate.signatures.length != 1
                || !MessageDigest.isEqual(current.signatures[0].toByteArray(), candidate.signatures[0].toByteArray())) {
            throw new SecurityException("APK package, version or signer differs");
        }
        // The progress dialog is dismissed before the permission prompt is posted.
        closeProgress();
        if (!packages.canRequestPackageInstalls()) {
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    cancelled = true;
                    return;
                }
                new AlertDialog.Builder(activity)
                    .setTitle("Install Brightleaf update")
                    .setMessage("Allow Brightleaf to install the verified game update, then return to the game.")
                    .setPositiveButton("Open settings", (d, w) -> activity.startActivity(
                        new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Later", (d, w) -> cancelled = true)
                    .setOnCancelListener(d -> cancelled = true)
                    .show();
            });
            // Polls every 250 ms for up to 2 minutes while the user visits settings. Choosing
            // Later, backing out, or the activity closing sets cancelled, which ends the wait
            // through checkCancelled.
            long deadline = SystemClock.elapsedRealtime() + 120_000L;
            while (!packages.canRequestPackageInstalls()) {
                checkCancelled();
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new InterruptedIOException("Install permission was not granted");
                }
                Thread.sleep(250);
            }
        }
        checkCancelled();
        stage(true);
        PackageInstaller installer = packages.getPackageInstaller();
        // Unsealed sessions of this package from earlier attempts are abandoned; sealed ones are
        // kept.
        for (PackageInstaller.SessionInfo old : installer.getMySessions()) {
            if (packageName.equals(old.getAppPackageName()) && !old.isSealed())
                installer.abandonSession(old.getSessionId());
        }
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(packageName);
        parameters.setSize(size);
        // On API 31+ the install always asks the user to confirm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        // The id and the current versionCode are stored before any bytes are written, so an
        // interrupted run leaves a record for run and restartPendingInstall. If the save fails,
        // the new session is abandoned.
        sessionId = installer.createSession(parameters);
        if (!activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit()
                .putInt("session", sessionId)
                .putInt("installBaseVersion", current.versionCode)
                .remove("lastInstallStatus")
                .remove("lastInstallMessage")
                .commit()) {
            installer.abandonSession(sessionId);
            throw new IOException("Cannot save installation recovery state");
        }
        boolean completed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apkFile)) {
                // Writes a single entry, base.apk, with its declared length set to the release
                // size.
                try (OutputStream output = session.openWrite("base.apk", 0, size)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (;;) {
                        int read = input.read(buffer);
                        if (read == -1) break;
                        // Cancellation is checked once per 64 KiB chunk; the exception reaches the
                        // finally, which abandons the session.
                        checkCancelled();
                        output.write(buffer, 0, read);
                    }
                    // Flushes the written bytes to storage before the stream closes.
                    session.fsync(output);
                }
            }
            // The installer reports to NativeUpdateResult. The sessionId request code keeps one
            // PendingIntent per session, and FLAG_MUTABLE on API 31+ lets the installer add its
            // status extras.
            Intent result = new Intent(activity, NativeUpdateResult.class)
                .setAction(packageName + ".UPDATE_RESULT");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(activity, sessionId, result, flags).getIntentSender());
            // The session is kept only once commit returns; any earlier exception abandons it and
            // clears the saved id.
            completed = true;
        } finally {
            if (!completed) {
                installer.abandonSession(sessionId);
                activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit().remove("session").commit();
            }
        }
        return true;
    }

    /**
     * Deletes cache files named by a 64-hex digest with a known suffix, except those of
     * activeSha256, while null makes every matching file eligible. Each file must be a direct
     * child after canonicalization and is deleted only while holding an exclusive lock on its
     * "<digest>.delta.lock" file, and a busy lock skips it. The lock files do not match the
     * pattern, so they are never deleted here.
     */
    private static void clearObsoleteCache(File directory, String activeSha256) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) return;
        String root = directory.getCanonicalPath();
        for (File file : files) {
            String name = file.getName();
            if (!name.matches("[0-9a-f]{64}\\.((apk|delta|rebuilt)(\\.download)?|"
                    + "delta\\.part(\\.identity(\\.tmp)?)?)")) continue;
            if (activeSha256 != null && name.startsWith(activeSha256 + ".")) continue;
            // Skips entries whose canonical path leaves the directory, such as links pointing
            // elsewhere.
            if (!root.equals(file.getCanonicalFile().getParent())) continue;
            File lockFile = new File(directory, name.substring(0, 64) + ".delta.lock");
            if (java.nio.file.Files.isSymbolicLink(lockFile.toPath())
                    || !root.equals(lockFile.getCanonicalFile().getParent())) {
                continue;
            }
            // Opening in "rw" mode creates the lock file if it is missing.
            try (java.io.RandomAccessFile opened = new java.io.RandomAccessFile(lockFile, "rw")) {
                java.nio.channels.FileLock lock;
                try {
                    lock = opened.getChannel().tryLock();
                } catch (java.nio.channels.OverlappingFileLockException locked) {
                    continue;
                }
                if (lock == null) continue;
                try {
                    file.delete();
                } finally {
                    lock.release();
                }
            }
        }
    }

    /**
     * True when the last recorded attempt from this base version reported a non-success status and
     * no session is pending. Example: version 42, base 42 and a failure status with session -1
     * give true; the same with session 7 gives false.
     */
    static boolean rejectedForVersion(int version, int installBaseVersion, boolean hasInstallStatus,
            int installStatus, int session) {
        return installBaseVersion == version && hasInstallStatus
                && installStatus != PackageInstaller.STATUS_SUCCESS && session < 0;
    }

    /**
     * 404, 408, 429 and all 5xx codes count as temporary; connection turns any other non-200 code
     * into a hard error. Example: 503 gives true and 403 gives false.
     */
    static boolean unavailableStatus(int status) {
        return status == 404 || status == 408 || status == 429
                || status >= 500 && status <= 599;
    }

    /**
     * True only when the session exists, is sealed, and sdk is at least API 26.
     */
    static boolean waitForExistingSession(int sdk, boolean exists, boolean sealed) {
        return exists && sdk >= Build.VERSION_CODES.O && sealed;
    }
}
