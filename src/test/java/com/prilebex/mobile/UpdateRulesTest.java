/*
 * Tests the update pieces one rule at a time. It covers RecoveryPolicy's next action,
 * InstallPromptPolicy's auto-open and retry gating, and which install results, HTTP statuses and
 * network errors count as rejected or unavailable. It also covers the signed release checks, the
 * BXP1 delta format, resumable downloads, and NativeUpdateResult's session matching. Network cases
 * use UpdateFixture and UpdateHost; delta cases build patches by hand with delta, ops and little.
 */
package com.prilebex.mobile;

import static com.prilebex.mobile.RecoveryPolicy.Action.ENTER_GAME;
import static com.prilebex.mobile.RecoveryPolicy.Action.READY_TO_PLAY;
import static com.prilebex.mobile.RecoveryPolicy.Action.READY_TO_RETRY;
import static com.prilebex.mobile.RecoveryPolicy.Action.RETRY_CHECK;
import static com.prilebex.mobile.RecoveryPolicy.Action.WAIT_INSTALL;
import static com.prilebex.mobile.UpdateFixture.PACKAGE;
import static com.prilebex.mobile.UpdateFixture.SIGNER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import com.prilebex.standin.UpdateHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Progress that never cancels and ignores updates, for downloads that need no UI.
     */
    private static final ResumableUpdateDownload.Progress QUIET = new ResumableUpdateDownload.Progress() {
        @Override public void checkCancelled() { }
        @Override public void update(long downloaded, long total) { }
    };

    @Test
    public void recoveryPolicyPrecedence() {
        // Read as a precedence table. When the first flag is false, ENTER_GAME wins whatever
        // follows. When it is true, a true second flag gives WAIT_INSTALL. Otherwise RETRY_CHECK
        // needs the third flag true and the fifth false; any other case is READY_TO_RETRY.
        assertEquals(WAIT_INSTALL, RecoveryPolicy.afterCheck(true, true, true, true, false));
        assertEquals(RETRY_CHECK, RecoveryPolicy.afterCheck(true, false, true, true, false));
        assertEquals(READY_TO_RETRY, RecoveryPolicy.afterCheck(true, false, true, true, true));
        assertEquals(READY_TO_RETRY, RecoveryPolicy.afterCheck(true, false, false, true, false));
        assertEquals(ENTER_GAME, RecoveryPolicy.afterCheck(false, false, true, true, true));
        assertEquals(ENTER_GAME, RecoveryPolicy.afterCheck(false, false, false));
        // The four-argument form with all flags false yields READY_TO_PLAY, not the ENTER_GAME of
        // the three-argument form.
        assertEquals(READY_TO_PLAY, RecoveryPolicy.afterCheck(false, false, false, false));
    }

    @Test
    public void installPromptOpensOnceWithFocusAndRetryWaitsFiveSeconds() {
        // Auto-open needs the first and third flags true and the second false. Retry is allowed at
        // once when its first flag is true, otherwise from exactly 5,000 ms, with 4,999 refused.
        assertTrue(InstallPromptPolicy.autoOpen(true, false, true));
        assertFalse(InstallPromptPolicy.autoOpen(false, false, true));
        assertFalse(InstallPromptPolicy.autoOpen(true, true, true));
        assertFalse(InstallPromptPolicy.autoOpen(true, false, false));
        assertTrue(InstallPromptPolicy.retryEnabled(true, 0));
        assertFalse(InstallPromptPolicy.retryEnabled(false, 4_999));
        assertTrue(InstallPromptPolicy.retryEnabled(false, 5_000));
    }

    @Test
    public void installRejectedOnlyForAFailedInstallOfThisVersionWithNoSession() {
        // Rejected only when both versions match, the flag is true, the status is STATUS_FAILURE
        // and the session is -1. Every other row changes just one of these.
        assertTrue(NativeClientUpdate.rejectedForVersion(267, 267, true, PackageInstaller.STATUS_FAILURE, -1));
        assertFalse(NativeClientUpdate.rejectedForVersion(267, 266, true, PackageInstaller.STATUS_FAILURE, -1));
        assertFalse(NativeClientUpdate.rejectedForVersion(267, 267, false, PackageInstaller.STATUS_FAILURE, -1));
        assertFalse(NativeClientUpdate.rejectedForVersion(267, 267, true, PackageInstaller.STATUS_SUCCESS, -1));
        assertFalse(NativeClientUpdate.rejectedForVersion(267, 267, true, PackageInstaller.STATUS_FAILURE, 4));
    }

    @Test
    public void temporaryStatusesAndNetworkFailuresCountAsUnavailable() {
        // 404, 408, 429 and the 5xx range count as temporary. 400, 403 and 416 do not, and neither
        // does 600.
        for (int status : new int[] {404, 408, 429, 500, 503, 599})
            assertTrue(String.valueOf(status), NativeClientUpdate.unavailableStatus(status));
        for (int status : new int[] {200, 400, 403, 416, 600})
            assertFalse(String.valueOf(status), NativeClientUpdate.unavailableStatus(status));
        // An unknown host, a timeout and a refused connection count as unavailable; a plain
        // IOException does not. A cause of TLS handshake or protocol failure also blocks it, even
        // when the outer type, as with the UnknownHostException, is one that counts.
        assertTrue(NativeClientUpdate.unavailableNetwork(new UnknownHostException()));
        assertTrue(NativeClientUpdate.unavailableNetwork(new SocketTimeoutException()));
        assertTrue(NativeClientUpdate.unavailableNetwork(new ConnectException()));
        assertFalse(NativeClientUpdate.unavailableNetwork(new IOException()));
        assertFalse(NativeClientUpdate.unavailableNetwork(
                (IOException) new SocketException().initCause(new SSLHandshakeException("bad certificate"))));
        assertFalse(NativeClientUpdate.unavailableNetwork(
                (IOException) new UnknownHostException().initCause(new ProtocolException())));
    }

    @Test
    public void signedFeedWithAWrongFieldIsRefused() throws Exception {
        UpdateFixture fixture = new UpdateFixture();
        UpdateHost host = fixture.publish(268, PACKAGE, SIGNER);
        try {
            // A release without the scope entry is still read, as version 268.
            host.editRelease(release -> release.replace("\"scope\":\"integrated\",", ""));
            assertEquals(268, NativeClientUpdate.readRelease(fixture.app).getLong("version"));
            List<UnaryOperator<String>> edits = Arrays.asList(
                    release -> release.replace("\"schema\":1", "\"schema\":2"),
                    release -> release.replace(PACKAGE, "com.example.other"),
                    release -> release.replace("\"integrated\"", "\"partial\""),
                    release -> release.replace("\"version\":268", "\"version\":0"),
                    release -> release.replace("\"commit\":\"", "\"commit\":\"0"),
                    release -> release.replace("\"baseVersion\":267", "\"baseVersion\":268"),
                    release -> release.replace("BXP1", "BXP2"),
                    release -> release.replace("\"url\":\"https:", "\"url\":\"http:"));
            for (UnaryOperator<String> edit : edits) {
                host.editRelease(edit);
                try {
                    NativeClientUpdate.readRelease(fixture.app);
                    // The message applies the edit to a small sample, so a failure shows which
                    // edit slipped through.
                    fail("accepted " + edit.apply("{\"schema\":1,\"version\":268}"));
                } catch (SecurityException expected) {
                }
            }
        } finally {
            fixture.stop();
        }
    }

    @Test
    public void patchApplyRefusesBadMagicWrongBaseOverlongOutputAndTrailingBytes() throws Exception {
        File dir = Files.createTempDirectory("bxp1").toFile();
        // Base is the bytes 0 to 99. Target is its first 50 bytes followed by the ASCII "NEW!", 54
        // bytes in all, which matches the size 54 that apply passes.
        byte[] base = new byte[100];
        for (int i = 0; i < base.length; i++) base[i] = (byte) i;
        byte[] target = new byte[54];
        System.arraycopy(base, 0, target, 0, 50);
        System.arraycopy("NEW!".getBytes(StandardCharsets.US_ASCII), 0, target, 50, 4);
        File baseline = new File(dir, "base.apk");
        Files.write(baseline.toPath(), base);
        String baseSha = UpdateCore.hex(sha(base)), targetSha = UpdateCore.hex(sha(target));
        byte[] ops = ops("NEW!", 0);
        File output = new File(dir, "out.apk");
        // A well-formed patch must rebuild the target exactly before the refusals are tried.
        apply(baseline, delta("BXP1", sha(base), sha(target), ops), output, baseSha, targetSha);
        assertArrayEquals(target, Files.readAllBytes(output.toPath()));
        assertTrue(output.delete());
        // The refusals are: the wrong magic; the target's hash in the base slot; a literal one
        // byte longer, giving 55 bytes; and one stray byte after the end op.
        String[][] refusals = {
            {"BXP2", "base", "ops"}, {"BXP1", "target", "ops"}, {"BXP1", "base", "long"}, {"BXP1", "base", "trailing"}};
        for (String[] refusal : refusals) {
            byte[] body = refusal[2].equals("ops") ? ops : refusal[2].equals("long")
                    ? ops("NEW!!", 0) : ops("NEW!", 1);
            try {
                apply(baseline, delta(refusal[0], refusal[1].equals("base") ? sha(base) : sha(target), sha(target), body),
                        output, baseSha, targetSha);
                fail("applied " + String.join(" ", refusal));
            } catch (IOException | SecurityException expected) {
                // A refused patch leaves no output file behind.
                assertFalse(output.exists());
            }
        }
    }

    @Test
    public void downloadResumesAfterAShortBodyRestartsOnANewIdentityAndDropsARefusedRange() throws Exception {
        UpdateFixture fixture = new UpdateFixture();
        UpdateHost host = fixture.publish(268, PACKAGE, SIGNER);
        try {
            byte[] patch = host.patchBytes();
            String sha = UpdateCore.hex(sha(patch));
            // The download is named by the patch's SHA-256. Its partial bytes are kept beside it
            // with a .part suffix.
            File target = new File(fixture.app.getCacheDir(), sha + ".delta");
            File part = new File(target.getPath() + ".part");
            // The host cuts the body after 300 bytes. The download throws
            // UpdateUnavailableException and leaves exactly those bytes in .part.
            host.cutPatchAfter(300);
            shortBody(host.patchUrl(), patch.length, sha, target);
            assertEquals(300, part.length());
            host.cutPatchAfter(-1);
            ResumableUpdateDownload.download(host.patchUrl(), patch.length, sha, target, QUIET);
            assertArrayEquals(patch, Files.readAllBytes(target.toPath()));
            // The first request had no Range header; the resume asked for bytes=300- and completed
            // the file.
            assertEquals(Arrays.asList("", "bytes=300-"), host.patchRanges);

            assertTrue(target.delete());
            host.cutPatchAfter(300);
            shortBody(host.patchUrl(), patch.length, sha, target);
            host.cutPatchAfter(-1);
            // A different URL (here only a query string) counts as a new identity, so the saved
            // part is dropped. Entry 3 follows the earlier full, resumed and cut requests, and
            // carries no Range.
            ResumableUpdateDownload.download(host.patchUrl() + "?mirror=2", patch.length, sha, target, QUIET);
            assertEquals("", host.patchRanges.get(3));
            assertArrayEquals(patch, Files.readAllBytes(target.toPath()));

            // The host's patch is shorter than the signed size: the saved bytes can't be resumed.
            File longer = new File(fixture.app.getCacheDir(), "longer.delta");
            File longerPart = new File(longer.getPath() + ".part");
            // The whole patch is served, but it is still 100 bytes short of the claimed size, so
            // all of it is left in .part.
            host.cutPatchAfter(Long.MAX_VALUE);
            shortBody(host.patchUrl(), patch.length + 100, sha, longer);
            assertEquals(patch.length, longerPart.length());
            host.cutPatchAfter(-1);
            try {
                // The resume range starts at the host's end, which the host refuses.
                ResumableUpdateDownload.download(host.patchUrl(), patch.length + 100, sha, longer, QUIET);
                fail("resumed past the host's end");
            } catch (UpdateUnavailableException wrong) {
                // UpdateUnavailableException is caught first so it fails the test instead of
                // passing as the expected IOException.
                throw wrong;
            } catch (IOException expected) {
                // After the refused range the saved part is deleted rather than kept for another
                // try.
                assertFalse(longerPart.exists());
            }
        } finally {
            fixture.stop();
        }
    }

    @Test
    public void installResultCountsOnlyForTheRecordedSession() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(NativeClientUpdate.PREFS, 0);
        // Records session 5 as the one in flight.
        prefs.edit().putInt("session", 5).commit();
        NativeUpdateResult receiver = new NativeUpdateResult();
        // A result for another session and an intent with no extras leave the stored state
        // untouched.
        receiver.onReceive(app, result(6, PackageInstaller.STATUS_FAILURE, "other"));
        receiver.onReceive(app, new Intent());
        assertEquals(5, prefs.getInt("session", -1));
        assertFalse(prefs.contains("lastInstallStatus"));

        // Pending user action for the recorded session keeps it open and stores the confirmation
        // for session 5 only. Clearing session 6 does not remove it.
        receiver.onReceive(app, result(5, PackageInstaller.STATUS_PENDING_USER_ACTION, "")
                .putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        assertEquals(5, prefs.getInt("session", -1));
        assertNull(NativeUpdateResult.confirmationFor(6));
        NativeUpdateResult.clearConfirmation(6);
        assertEquals("confirm", NativeUpdateResult.confirmationFor(5).getAction());

        char[] message = new char[600];
        Arrays.fill(message, 'm');
        // A 600-character message is stored cut to 512. The failure also resets the session to -1,
        // drops the confirmation and shows a toast.
        receiver.onReceive(app, result(5, PackageInstaller.STATUS_FAILURE, new String(message)));
        assertEquals(-1, prefs.getInt("session", -1));
        assertEquals(PackageInstaller.STATUS_FAILURE, prefs.getInt("lastInstallStatus", 0));
        assertEquals(512, prefs.getString("lastInstallMessage", "").length());
        assertNull(NativeUpdateResult.confirmationFor(5));
        assertEquals("Update was not installed. Your current game was preserved.", ShadowToast.getTextOfLatestToast());
    }

    private static Intent result(int session, int status, String message) {
        return new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    private static void shortBody(String url, long size, String sha, File target) throws IOException {
        // download must stop with UpdateUnavailableException; finishing normally fails the test.
        try {
            ResumableUpdateDownload.download(url, size, sha, target, QUIET);
            fail("a short body completed");
        } catch (UpdateUnavailableException expected) {
        }
    }

    private static void apply(File baseline, byte[] delta, File output, String baseSha, String targetSha)
            throws Exception {
        File file = new File(baseline.getParentFile(), "patch.bxp1");
        Files.write(file.toPath(), delta);
        // The final 54 is the expected output size, the length of target.
        UpdateCore.applyDelta(baseline, file, output, baseSha, targetSha, 54);
    }

    /**
     * Layout: 4 ASCII magic bytes, the 32-byte base SHA-256, the 32-byte target SHA-256, the
     * length 54 as 8 little-endian bytes, then the ops.
     */
    private static byte[] delta(String magic, byte[] base, byte[] target, byte[] ops) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(magic.getBytes(StandardCharsets.US_ASCII));
        out.write(base);
        out.write(target);
        out.write(little(54));
        out.write(ops);
        return out.toByteArray();
    }

    /** Copies the baseline's first 50 bytes, adds 'literal', ends, then 'trailing' extra bytes. */
    private static byte[] ops(String literal, int trailing) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(little(0));
        out.write(little(50));
        out.write(2);
        out.write(little(literal.length()));
        out.write(literal.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        out.write(new byte[trailing]);
        return out.toByteArray();
    }

    private static byte[] little(long value) {
        byte[] bytes = new byte[8];
        // Byte i holds bits 8i to 8i+7, so 54 (hex 36) encodes as 36 followed by seven zero bytes.
        for (int i = 0; i < 8; i++) bytes[i] = (byte) (value >>> (8 * i));
        return bytes;
    }

    private static byte[] sha(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
