/*
 * Gates game startup behind an update check and repairs an interrupted previous launch. check()
 * runs NativeClientUpdate.beforeGame, re-reads the startup marker through RecoveryState, and turns
 * the result into a RecoveryPolicy action: launch the game, wait for a tap, or wait for an Android
 * package installer session. A main-thread Handler drives two pollers, recheck for periodic update
 * checks and installStatus for the installer session, both reading the shared
 * "prilebex-native-update" preferences. The lifecycle methods pause and restart these pollers, and
 * the boolean flags decide which of them may run and whether launchGame() proceeds.
 */
package com.prilebex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

public final class RecoveryActivity extends Activity implements UpdateScreen.Host {

    /**
     * Bound to the main looper, so both pollers and the deferred launch run on the UI thread and
     * can touch the views directly.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private TextView status, details;
    private Button retry, play;
    /**
     * checking is set while beforeGame is in flight, waitingInstall while an installer session is
     * being watched, and installRejected once the session has ended without success.
     * startupVerified is the only flag that lets launchGame() proceed. launchedGame tells onResume
     * that the user is coming back from the game.
     */
    private boolean checking, waitingInstall, installRejected, startupVerified, destroyed, recovery, launchedGame,
            startupStateAvailable;
    private UpdateScreen screen;
    private int version;
    /**
     * True on a fresh start or a new intent, so a clean check enters the game at once. It is false
     * after a state restore or a return from the game, which turns ENTER_GAME into READY_TO_PLAY
     * and prevents a launch loop.
     */
    private boolean autoEnter = true;
    /**
     * elapsedRealtime taken when a check completes; installStatus turns it into the elapsed
     * milliseconds that InstallPromptPolicy uses to decide whether retry is enabled.
     */
    private long installWaitStarted;
    /**
     * Session id whose confirmation was already opened, or -1 for none, so each committed session
     * gets at most one automatic prompt.
     */
    private int autoPromptSession = -1;
    @Override
    public UpdateScreen updateScreen() { return screen; }
    private final Runnable recheck = new Runnable() {
        @Override
        public void run() {
            // If work is in progress, the periodic check stops until onResume or a later check
            // schedules it again. Without window focus it waits and tries again.
            if (destroyed || checking || waitingInstall || installRejected) return;
            if (hasWindowFocus()) check(); else timer.postDelayed(this, 1000);
        }
    };
    private final Runnable installStatus = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !waitingInstall) return;
            int sessionValue = getSharedPreferences("prilebex-native-update", MODE_PRIVATE)
                    .getInt("session", -1);
            // A negative session means no installer session is pending, so the outcome comes from
            // lastInstallStatus, which counts as STATUS_FAILURE if it was never recorded.
            if (sessionValue < 0) {
                screen.idle(false);
                waitingInstall = false;
                recovery = true;
                autoEnter = false;
                installRejected = true;
                retry.setEnabled(true);
                play.setVisibility(View.GONE);
                retry.setText(text("Retry update", "إعادة محاولة التحديث", "Reintentar actualización"));
                screen.installerAction();
                SharedPreferences nativeState = getSharedPreferences("prilebex-native-update", MODE_PRIVATE);
                int last = nativeState.getInt("lastInstallStatus",
                        PackageInstaller.STATUS_FAILURE);
                // On success installRejected is cleared but retry stays disabled, so the message
                // to reopen the app is the only way forward.
                if (last == PackageInstaller.STATUS_SUCCESS) {
                    installRejected = false;
                    status.setText(text(
                            "The repair was installed. Reopen the app to start the updated version.",
                            "تم تثبيت الإصلاح. افتح التطبيق مجددًا لتشغيل النسخة المحدّثة.",
                            "La reparación se instaló. Vuelve a abrir la aplicación para iniciar la versión actualizada."));
                    play.setVisibility(View.GONE);
                    retry.setEnabled(false);
                    details.setText("");
                    return;
                }
                // A storage failure gets its own message; every other code falls into the generic
                // "not installed" text.
                status.setText(last == PackageInstaller.STATUS_FAILURE_STORAGE
                        ? text("Android needs more free storage to install the repair. Free some space, then retry.",
                        "يحتاج أندرويد مساحة إضافية لتثبيت الإصلاح. وفّر مساحة ثم أعد المحاولة.",
                        "Android necesita más espacio para instalar la reparación. Libera espacio y reintenta.")
                        : text("Android did not install the repair. Your game data is preserved. You can retry when ready.",
                        "لم يثبّت أندرويد الإصلاح. بيانات اللعبة محفوظة. يمكنك إعادة المحاولة عندما تكون جاهزًا.",
                        "Android no instaló la reparación. Tus datos están guardados. Puedes reintentar cuando quieras."));
                // Shows the raw PackageInstaller status code and message, for example "Android: 1"
                // followed by the stored text.
                details.setText("Android: " + last + "\n"
                        + nativeState.getString("lastInstallMessage", ""));
                return;
            }
            int session = getSharedPreferences("prilebex-native-update", MODE_PRIVATE)
                    .getInt("session", -1);
            Intent confirmation = NativeUpdateResult.confirmationFor(session);
            long elapsed = SystemClock.elapsedRealtime() - installWaitStarted;
            // Retry is enabled at once when a confirmation intent exists; otherwise
            // InstallPromptPolicy decides from the elapsed wait time.
            boolean retryEnabled = InstallPromptPolicy.retryEnabled(confirmation != null, elapsed);
            retry.setEnabled(retryEnabled);
            retry.setText(text(confirmation != null ? "Continue update" : "Retry update",
                    confirmation != null ? "متابعة التحديث" : "إعادة محاولة التحديث",
                    confirmation != null
                            ? "Continuar actualización"
                            : "Reintentar actualización"));
            if (retryEnabled) {
                screen.installerAction();
            }
            // Passes whether this session was already prompted and whether the window has focus,
            // so that InstallPromptPolicy decides if the confirmation opens by itself.
            if (InstallPromptPolicy.autoOpen(confirmation != null,
                    session == autoPromptSession, hasWindowFocus())) {
                autoPromptSession = session;
                openInstallConfirmation();
            }
            // Polling pauses without focus. onResume or regained focus posts it again.
            if (hasWindowFocus()) timer.postDelayed(this, 500);
        }
    };

    /**
     * Counts as incomplete only when a pending marker exists for this version and the process that
     * owns it is not alive, judged through the boot identity. Any IOException propagates to the
     * caller.
     */
    private boolean incompleteStartup() throws IOException {
        return RecoveryState.pending(getFilesDir(), version)
                && !RecoveryState.ownerAlive(getFilesDir(), version,
                new AndroidGameProcess(this, BootIdentity.read(this)));
    }

    /**
     * Any failure leaves startupStateAvailable false and forces recovery to true; check() then
     * passes startupUnknown to the policy instead of trusting a stale value.
     */
    private void refreshStartupState() {
        startupStateAvailable = false;
        try { recovery = incompleteStartup(); startupStateAvailable = true; }
        catch (Exception ignored) { recovery = true; }
    }

    /**
     * The theme must be set before super.onCreate. The version has to be read before the first
     * check(), because refreshStartupState and rejectedForVersion both depend on it. If reading
     * the package info fails, recovery is true and the startup state stays unavailable.
     */
    @Override protected void onCreate(Bundle saved) {
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(saved);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screen = new UpdateScreen(this);
        status = screen.status;
        details = screen.details;
        retry = screen.retry;
        play = screen.play;
        Button close = screen.close;
        getWindow().setStatusBarColor(0xff0b111b);
        getWindow().setNavigationBarColor(0xff0b111b);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an install is pending, an existing confirmation is reopened first. Only if
                // there is none is the install restarted, and a restart error stops the click
                // without running a new check.
                if (waitingInstall) {
                    // Recover an existing confirmation before starting another install.
                    if (openInstallConfirmation()) return;
                    try {
                        NativeClientUpdate.restartPendingInstall(RecoveryActivity.this);
                    } catch (Exception e) {
                        details.setText(e.getMessage());
                        return;
                    }
                    waitingInstall = false;
                    // Allow one automatic prompt for the newly committed session.
                    autoPromptSession = -1;
                }
                // commit() writes synchronously, so the check() that follows already sees no
                // lastInstallStatus (contains is false and the status defaults to STATUS_SUCCESS)
                // when it calls rejectedForVersion.
                getSharedPreferences("prilebex-native-update", MODE_PRIVATE).edit()
                        .remove("lastInstallStatus").remove("lastInstallMessage").commit();
                check();
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { launchGame(); }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        setContentView(screen.root);
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            screen.version.setText(text("Installed version: ", "النسخة المثبتة: ", "Versión instalada: ")
                    + version);
            refreshStartupState();
        } catch (Exception e) { recovery = true; }
        // A restored instance never auto-enters, so a configuration change cannot start the game a
        // second time.
        if (saved != null) autoEnter = false;
        check();
    }

    /**
     * Returns true only when the stored confirmation intent was actually started. If starting it
     * fails, the intent is cleared so later polls stop offering it, and the user is told to retry.
     */
    private boolean openInstallConfirmation() {
        int session = getSharedPreferences("prilebex-native-update", MODE_PRIVATE)
                .getInt("session", -1);
        Intent confirm = NativeUpdateResult.confirmationFor(session);
        if (confirm == null) return false;
        try {
            // Recorded before startActivity so the next installStatus poll does not open the same
            // session again.
            autoPromptSession = session;
            startActivity(confirm);
            return true;
        } catch (Exception e) {
            NativeUpdateResult.clearConfirmation(session);
            details.setText(text("Android could not open installation. Tap Retry update.",
                    "تعذّر فتح التثبيت. اضغط إعادة محاولة التحديث.",
                    "Android no pudo abrir la instalación. Pulsa Reintentar actualización."));
            return false;
        }
    }

    /**
     * Returns early while a check is running or the activity is closing. If rejectedForVersion
     * reports a rejected install for this version, the network check is skipped and installStatus
     * runs synchronously to show the result.
     */
    private void check() {
        if (checking || destroyed || isFinishing()) return;
        SharedPreferences sp = getSharedPreferences(
                "prilebex-native-update", MODE_PRIVATE);
        if (NativeClientUpdate.rejectedForVersion(version,
                sp.getInt("installBaseVersion", -1),
                sp.contains("lastInstallStatus"),
                sp.getInt("lastInstallStatus", PackageInstaller.STATUS_SUCCESS),
                sp.getInt("session", -1))) {
            waitingInstall = true;
            installStatus.run();
            return;
        }
        screen.busy(0, text("CHECKING", "جارٍ الفحص", "REVISANDO"));
        installRejected = false;
        details.setText("");
        startupVerified = false;
        // Removes any queued recheck so that only one timer-driven check exists; completion
        // schedules the next one.
        timer.removeCallbacks(recheck);
        checking = true;
        retry.setEnabled(false);
        retry.setText(text("Check for updates", "فحص التحديثات", "Buscar actualizaciones"));
        play.setVisibility(View.GONE);
        status.setText(text("Checking for updates before starting the game…",
                "جارٍ فحص التحديثات قبل تشغيل اللعبة…",
                "Buscando actualizaciones antes de iniciar el juego…"));
        NativeClientUpdate.beforeGame(this, new NativeClientUpdate.StartupResult() {
            @Override public void complete(final boolean installing, final Exception error) {
                if (destroyed || isFinishing()) return;
                checking = false;
                waitingInstall = installing;
                // Stamped even when nothing is installing; installStatus only reads it while
                // waitingInstall is true.
                installWaitStarted = SystemClock.elapsedRealtime();
                retry.setEnabled(!installing);
                boolean unavailable = error instanceof UpdateUnavailableException;
                // Re-read after the check because the update flow may have changed the recovery
                // marker since onCreate.
                refreshStartupState();
                // An unavailable update only overrides "unknown" if the state was read. For
                // example, UpdateUnavailableException with the state read, no recovery and
                // autoEnter true skips RETRY_CHECK and yields ENTER_GAME.
                RecoveryPolicy.Action action = RecoveryPolicy.afterCheck(recovery, installing,
                        error != null || !startupStateAvailable, autoEnter,
                        unavailable && startupStateAvailable);
                // RETRY_CHECK and WAIT_INSTALL leave startupVerified false, so a stray tap or
                // resume action cannot launch the game.
                startupVerified = action == RecoveryPolicy.Action.ENTER_GAME
                        || action == RecoveryPolicy.Action.READY_TO_PLAY
                        || action == RecoveryPolicy.Action.READY_TO_RETRY;
                if (action == RecoveryPolicy.Action.WAIT_INSTALL) {
                    screen.installing();
                    status.setText(text("Your game update is ready. Confirm Android’s installation request. If it does not appear, tap Continue update or Retry update.",
                            "تحديث اللعبة جاهز. أكّد طلب التثبيت من أندرويد. لو لم يظهر، اضغط متابعة التحديث أو إعادة المحاولة.",
                            "La actualización está lista. Confirma la instalación de Android. Si no aparece, pulsa Continuar actualización o Reintentar actualización."));
                    timer.postDelayed(installStatus, 500);
                    return;
                }
                screen.idle(startupVerified);
                if (action == RecoveryPolicy.Action.ENTER_GAME) {
                    launchGame();
                    return;
                }
                // For RETRY_CHECK this chooses between a network error and an unreadable startup
                // state; the READY_* branches below replace the text.
                status.setText(action == RecoveryPolicy.Action.READY_TO_PLAY
                        ? text("Your game is up to date.", "اللعبة محدّثة.",
                        "Tu juego está actualizado.")
                        : error != null
                        ? text("Waiting for a verified update connection. Retrying automatically…",
                        "في انتظار الاتصال بخادم التحديث الآمن… ستتم إعادة المحاولة تلقائيًا.",
                        "Esperando conexión de actualización verificada. Reintentando automáticamente…")
                        : text("Startup state could not be read. Close and reopen the app to retry.",
                        "تعذّرت قراءة حالة التشغيل. اقفل اللعبة وافتحها لإعادة المحاولة.",
                        "No se pudo leer el estado de inicio. Cierra y abre la aplicación para reintentar."));
                play.setVisibility(View.GONE);
                if (action == RecoveryPolicy.Action.READY_TO_RETRY) {
                    status.setText(text("The previous startup was interrupted. Tap the loading bar to try again. Your data is kept.",
                            "التشغيل السابق اتقطع. المس شريط التحميل للمحاولة تاني. بياناتك محفوظة.",
                            "El inicio anterior se interrumpió. Toca la barra para reintentar. Tus datos se conservan."));
                    screen.resumeAction(new Runnable() { @Override public void run() { launchGame(); }});
                }
                if (action == RecoveryPolicy.Action.READY_TO_PLAY) {
                    status.setText(unavailable
                            ? text("The update is temporarily unavailable. Tap to start the installed version.",
                            "التحديث غير متاح مؤقتًا. المس لتشغيل النسخة المثبتة.",
                            "La actualización no está disponible temporalmente. Toca para iniciar la versión instalada.")
                            : text("Update check complete. Tap to continue.",
                            "اكتمل فحص التحديثات. المس للمتابعة.",
                            "Comprobación de actualizaciones completa. Toca para continuar."));
                    screen.resumeAction(new Runnable() { @Override public void run() { launchGame(); }});
                }
                // The next automatic check is timed by AutomaticCheckPolicy, depending on whether
                // this check failed.
                timer.postDelayed(recheck, AutomaticCheckPolicy.delayMillis(error != null));
            }
        });
    }

    /**
     * Runs only after a verified check, with no install pending or rejected. It forwards the
     * original intent's extras, action and data to the entry activity, along with the ticket from
     * RecoveryState.beginPreparation.
     */
    private void launchGame() {
        if (checking || waitingInstall || installRejected || !startupVerified || destroyed) return;
        try {
            String ticket = RecoveryState.beginPreparation(getFilesDir(), version);
            Intent launch = new Intent().setClassName(getPackageName(),
                    "com.prilebex.shield.ShieldEntryActivity");
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (getIntent().getExtras() != null) launch.putExtras(getIntent().getExtras());
            launch.setAction(getIntent().getAction());
            launch.setData(getIntent().getData());
            launch.putExtra("com.prilebex.mobile.STARTUP_TICKET", ticket);
            timer.removeCallbacks(recheck);
            startupVerified = false;
            launchedGame = true;
            // Recovery is assumed until onResume re-reads the marker; a successful launch does not
            // prove that the game started cleanly.
            recovery = true;
            startActivity(launch);
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            launchedGame = false;
            startupVerified = false;
            recovery = true;
            status.setText(text("The game could not start. Checking again shortly.",
                    "تعذّر تشغيل اللعبة. هنعيد الفحص بعد قليل.",
                    "No se pudo iniciar el juego. Se comprobará de nuevo en breve."));
            retry.setEnabled(true);
            play.setVisibility(View.GONE);
            timer.postDelayed(recheck, 10000);
        }
    }

    /**
     * After a return from the game, the startup state is re-read and a check runs with autoEnter
     * off. Otherwise the poller that matches the current state is restarted.
     */
    @Override protected void onResume() {
        super.onResume();
        if (launchedGame) {
            launchedGame = false;
            autoEnter = false;
            refreshStartupState();
            check();
            return;
        }
        if (waitingInstall) timer.postDelayed(installStatus, 500);
        else if (status != null && !checking && !waitingInstall && !installRejected)
            timer.postDelayed(recheck, 30000);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A shade or system dialog takes focus without pausing; polling goes on when it closes.
        if (!hasFocus || !waitingInstall || destroyed) return;
        timer.removeCallbacks(installStatus);
        timer.postDelayed(installStatus, 500);
    }

    /**
     * A new launch intent replaces the stored one, which launchGame forwards, and allows
     * auto-entry again.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        launchedGame = false;
        autoEnter = true;
        refreshStartupState();
        if (!checking && !waitingInstall) check();
    }

    /**
     * Both pollers stop while paused; onResume or a regained focus posts them again.
     */
    @Override protected void onPause() {
        super.onPause();
        timer.removeCallbacks(recheck);
        timer.removeCallbacks(installStatus);
    }

    /**
     * destroyed is set first so that a late beforeGame callback or a poll already running returns
     * without touching views.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        timer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Picks the Arabic or Spanish string by the default locale's language code; every other
     * language falls back to English.
     */
    private String text(String en, String ar, String es) {
        String language = Locale.getDefault().getLanguage();
        return language.equals("ar") ? ar : language.equals("es") ? es : en;
    }
}
