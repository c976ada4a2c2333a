/*
 * Unit checks of `GameResourceInstaller`'s static rules: index header and row parsing, resolving
 * resource paths inside a storage folder, receipt and version authorization, ranged segment
 * downloads, digest checks on copied entries, and delta planning against a predecessor index.
 * Helpers build 64-character hex digests, manifests and marker files in a temporary folder. Most
 * expectations are exact exception messages, captured by small wrappers that fail the test if
 * nothing is refused. `ResourceHost` serves bytes for the range tests and is stopped after each
 * test.
 */
package com.prilebex.shield.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilebex.standin.ResourceHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules resource preparation rests on: index, paths, receipts, ranges and delta planning. */
public class GameResourceInstallerTest {
    /**
     * Each is 64 repeated characters, the length of a lowercase SHA-256 hex digest, so A, B and C
     * act as three distinct well-formed digests.
     */
    private static final String A = hex('a');
    private static final String B = hex('b');
    private static final String C = hex('c');
    /**
     * Tab-separated: format name and version 267, then a line with checksum, size 568 and an HTTPS
     * URL. Several tests derive bad variants from it with string replacements.
     */
    private static final String HEADER = "PRILEBEX-RESOURCES-1\t267\n" + A + "\t568\thttps://downloads.northwind.example/p.zip\n";

    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopHost() {
        ResourceHost.stop();
    }

    private static String hex(char c) {
        char[] value = new char[64];
        Arrays.fill(value, c);
        return new String(value);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * `rows` selects full index parsing or header-only parsing. Any input that parses fails the
     * test instead of returning a message.
     */
    private static String refusal(String index, boolean rows) {
        try {
            if (rows) GameResourceInstaller.parseIndex(bytes(index));
            else GameResourceInstaller.parseIndexHeader(bytes(index));
        } catch (Exception refused) {
            return refused.getMessage();
        }
        throw new AssertionError("accepted: " + index);
    }

    /**
     * Argument order matches the other constructor calls here: version, checksum, size, URL, index
     * digest, base digest, entries, then a trailing 0. Checksum A and size 568 are fixed and the
     * URL is empty.
     */
    private static ResourceManifest manifest(int version, String digest, String base, ResourceEntry... entries) {
        return new ResourceManifest(version, A, 568L, "", digest, base, Arrays.asList(entries), 0L);
    }

    private static void marker(File storage, String name, String value) throws IOException {
        storage.mkdirs();
        Files.write(new File(storage, name).toPath(), bytes(value));
    }

    /**
     * Writes the three storage markers: the receipt holding an index digest, the APK version code
     * and the resource revision.
     */
    private static void receipt(File storage, String digest, String version, String revision) throws IOException {
        marker(storage, ".prilebex-delivery-receipt", digest);
        marker(storage, "VersionCode.dat", version);
        marker(storage, "PrilebexResourceVersion.dat", revision);
    }

    @Test
    public void indexHeaderTakesVersion267OnAndRefusesOtherForms() throws Exception {
        ResourceManifest header = GameResourceInstaller.parseIndexHeader(bytes(HEADER));
        assertEquals(267, header.formatVersion);
        assertEquals(A, header.checksum);
        assertEquals(568L, header.size);
        // The header's digest is the SHA-256 of the whole byte array passed in, here the header
        // text alone.
        assertEquals(GameResourceInstaller.toHex(MessageDigest.getInstance("SHA-256").digest(bytes(HEADER))), header.digest);
        assertEquals("", header.baseDigest);
        // Format 2 puts a base digest in the third field of the first line. Format 1 leaves the
        // base digest empty.
        assertEquals(B, GameResourceInstaller.parseIndexHeader(
                bytes("PRILEBEX-RESOURCES-2\t300\t" + B + "\n" + A + "\t1\t\n")).baseDigest);

        assertEquals("Resource version", refusal(HEADER.replace("267", "266"), false));
        // Each refusal below changes one thing: the version below 267, an unknown format number,
        // format 2 without its base digest, uppercase hex, a missing final newline, a plain HTTP
        // URL and a negative length.
        assertEquals("Resource header", refusal(HEADER.replace("-1\t", "-3\t"), false));
        assertEquals("Resource header", refusal("PRILEBEX-RESOURCES-2\t267\n" + A + "\t1\t\n", false));
        assertEquals("Resource header", refusal(HEADER.replace(A, A.toUpperCase()), false));
        assertEquals("Resource index format", refusal(HEADER.trim(), false));
        assertEquals("HTTPS resource URL required", refusal(HEADER.replace("https:", "http:"), false));
        assertEquals("Invalid resource length", refusal(HEADER.replace("\t568\t", "\t-1\t"), false));
    }

    @Test
    public void indexRowsRefuseBadFormsBoundsDuplicatesCaseConflictsAndPackedExecutables() throws Exception {
        ResourceManifest shipped = GameResourceInstaller.parseIndex(
                Files.readAllBytes(Paths.get("src/main/assets/prilebex-resource-delivery.tsv")));
        // The shipped asset index is pinned at 8 entries, the first external and the last not.
        assertEquals(8, shipped.entries.size());
        assertTrue(shipped.entries.get(0).external);
        assertFalse(shipped.entries.get(7).external);
        // Two rows naming the same file in different case, with equal digest and size, are
        // accepted. The download size sums every row: 5 + 5 + 268,435,456 = 268,435,466.
        ResourceManifest aliases = GameResourceInstaller.parseIndex(bytes(HEADER
                + B + "\t5\tP\tini/Shop.dat\n" + B + "\t5\tP\tINI/shop.dat\n" + C + "\t268435456\tB\tlib/libgame.so\n"));
        assertEquals(268435466L, aliases.downloadSize);

        assertEquals("Resource index format", refusal(HEADER, true));
        assertEquals("Resource row", refusal(HEADER + B + "\t5\tX\ta.dat\n", true));
        assertEquals("Resource row", refusal(HEADER + B + "\t5\tP\ta.dat\textra\n", true));
        assertEquals("Resource row", refusal(HEADER + B.substring(1) + "\t5\tP\ta.dat\n", true));
        // 268,435,456 (256 MiB) is accepted above, so one byte more is refused as out of bound.
        assertEquals("Resource bound", refusal(HEADER + B + "\t268435457\tP\ta.dat\n", true));
        assertEquals("Duplicate resource path", refusal(HEADER + B + "\t5\tP\ta.dat\n" + C + "\t5\tB\ta.dat\n", true));
        // Case aliases are refused once size or digest differ; an exact duplicate path is refused
        // even with another kind.
        assertEquals("Conflicting case alias", refusal(HEADER + B + "\t5\tP\ta.dat\n" + B + "\t6\tP\tA.dat\n", true));
        assertEquals("Conflicting case alias", refusal(HEADER + B + "\t5\tP\ta.dat\n" + C + "\t5\tP\tA.DAT\n", true));
        // The extension check ignores case, as the "x.SO" entry shows, and also refuses Lua
        // scripts and compiled Lua.
        for (String executable : new String[] {"x.dex", "lib/x.SO", "x.jar", "x.apk", "script/x.lua", "x.luac"}) {
            assertEquals("Executable resource must remain bundled",
                    refusal(HEADER + B + "\t5\tP\t" + executable + "\n", true));
        }
        assertEquals("Unsafe resource path", refusal(HEADER + B + "\t5\tP\tini/../x.dat\n", true));
    }

    private static String unresolved(File storage, String path) {
        try {
            GameResourceInstaller.resolveResourceFile(storage, path);
        } catch (IOException refused) {
            return refused.getMessage();
        }
        throw new AssertionError("resolved " + path);
    }

    @Test
    public void resourcePathsStayInsideStorageAndOffItsMarkers() throws Exception {
        File storage = folder.newFolder("storage");
        // Refused as malformed: empty, absolute, backslash, drive colon and tab.
        for (String path : new String[] {"", "/etc/x", "a\\b", "c:x", "a\tb"}) {
            assertEquals("Invalid resource path", unresolved(storage, path));
        }
        // Refused as unsafe: empty segments, a trailing slash, dot segments and any escape through
        // "..".
        for (String path : new String[] {"a//b", "a/", "./a", "a/../../b"}) {
            assertEquals("Unsafe resource path", unresolved(storage, path));
        }
        // Marker names are reserved only at the top of storage. A nested name with the same
        // prefix, below, resolves to an ordinary file.
        for (String path : new String[] {".prilebex-delivery-receipt", "VersionCode.dat", "PrilebexResourceVersion.dat"}) {
            assertEquals("Reserved resource path", unresolved(storage, path));
        }
        assertEquals(new File(storage, "ini/.prilebex-x"), GameResourceInstaller.resolveResourceFile(storage, "ini/.prilebex-x"));
        // A link leaving storage is refused as an escape. A link whose target is still inside
        // storage is refused as symbolic.
        Files.createSymbolicLink(new File(storage, "out").toPath(), folder.getRoot().toPath());
        Files.createDirectories(storage.toPath().resolve("real"));
        Files.createSymbolicLink(new File(storage, "inside").toPath(), storage.toPath().resolve("real"));
        assertEquals("Resource path escapes storage", unresolved(storage, "out/x.dat"));
        assertEquals("Symbolic resource path", unresolved(storage, "inside/x.dat"));
    }

    /**
     * Only storage, index and version code are given; the remaining arguments are null.
     */
    private static String installRefusal(File storage, ResourceManifest index, int versionCode) {
        try {
            GameResourceInstaller.installResources(storage, null, index, null, versionCode, null, null, null);
        } catch (Exception refused) {
            return refused.getMessage();
        }
        throw new AssertionError("installed");
    }

    @Test
    public void receiptsAuthorizeTheirIndexWithinVersionsAndDowngradesAreRefused() throws Exception {
        File storage = folder.newFolder("storage");
        ResourceManifest index = manifest(267, B, "", new ResourceEntry(C, 5L, false, "a.dat"));
        receipt(storage, B, "267", "267");
        // A receipt matching the index digest authorizes both the recorded version 267 and the
        // higher APK version 300. A different digest, or an index version above the recorded
        // revision, is not authorized.
        assertTrue(GameResourceInstaller.isReceiptAuthorized(storage, index, 267));
        assertTrue(GameResourceInstaller.isReceiptAuthorized(storage, index, 300));
        assertFalse(GameResourceInstaller.isReceiptAuthorized(storage, manifest(267, C, ""), 267));
        assertFalse(GameResourceInstaller.isReceiptAuthorized(storage, manifest(268, B, ""), 300));
        // Authorizing at 300 rewrites `VersionCode.dat` to 300, which is why 299 is afterwards
        // refused as a downgrade.
        GameResourceInstaller.ensureAuthorized(storage, index, 300);
        assertEquals("300", GameResourceInstaller.readMarkerFile(new File(storage, "VersionCode.dat")));
        assertFalse(GameResourceInstaller.isReceiptAuthorized(storage, index, 299));
        assertEquals("Newer game resources installed; downgrade refused", installRefusal(storage, index, 299));
        assertEquals("Resource receipt does not authorize this APK", refusalOf(() ->
                GameResourceInstaller.ensureAuthorized(storage, index, 299)));

        // Revision 268 on disk refuses a 267 index. A 268 index refuses APK version 267.
        receipt(storage, C, "267", "268");
        assertEquals("Newer resource revision installed; downgrade refused", installRefusal(storage, index, 267));
        assertEquals("Resource revision exceeds APK version", installRefusal(storage, manifest(268, B, ""), 267));
        // With empty version markers and a receipt for another digest, an index with no entries is
        // refused.
        receipt(storage, C, "", "");
        assertEquals("Full signed resource plan required", installRefusal(storage, manifest(267, B, ""), 267));
    }

    /**
     * Like `Runnable` but allowed to throw checked exceptions, so lambdas can call the installer's
     * throwing methods.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static String refusalOf(Call call) {
        try {
            call.run();
        } catch (Exception refused) {
            return refused.getMessage();
        }
        throw new AssertionError("not refused");
    }

    @Test
    public void rangedDownloadRefusesAnotherContentRangeAndAWholeFileAnswer() throws Exception {
        byte[] body = new byte[1000];
        new java.util.Random(3).nextBytes(body);
        String url = "https://downloads.northwind.example" + ResourceHost.PATH;
        ResourceManifest exact = new ResourceManifest(267, A, body.length, url, B, "", Collections.emptyList(), 0L);
        // Claims 128 bytes more than the host serves, so the range the host answers no longer
        // agrees with what this manifest expects.
        ResourceManifest longer = new ResourceManifest(267, A, body.length + 128, url, B, "", Collections.emptyList(), 0L);
        long[] progress = new long[128];
        ProgressListener quiet = (name, done, total) -> { };
        ResourceHost.start(body, true);
        File part = folder.newFile("part");
        // With a 1000-byte manifest, segment 3 of length 8 covers bytes 23 through 30. The two
        // bytes already in the file are kept, the file ends holding all 8, and `progress[3]`
        // records 8.
        Files.write(part.toPath(), Arrays.copyOfRange(body, 23, 25));
        GameResourceInstaller.downloadRangeSegment(part, exact, 3, 8L, progress, quiet);
        assertTrue(Arrays.equals(Arrays.copyOfRange(body, 23, 31), Files.readAllBytes(part.toPath())));
        assertEquals(8L, progress[3]);
        assertEquals("Resource range differs", refusalOf(() ->
                GameResourceInstaller.downloadRangeSegment(folder.newFile(), longer, 3, 8L, progress, quiet)));

        // This host ignores ranges and answers with the whole body. The segment must be refused
        // and nothing written to the file.
        ResourceHost.start(body, false);
        File whole = folder.newFile();
        try {
            GameResourceInstaller.downloadRangeSegment(whole, exact, 3, 8L, progress, quiet);
            fail("a 200 was taken for a range");
        } catch (ResourceException expected) {
            assertEquals(0L, whole.length());
        }
    }

    @Test
    public void copiedResourceThatDiffersFromItsRecordedDigestIsRefused() throws Exception {
        String digest = GameResourceInstaller.toHex(MessageDigest.getInstance("SHA-256").digest(bytes("right")));
        // "right" and "wrong" are both 5 bytes, so the recorded size matches and only the digest
        // can cause the refusal.
        ResourceCopyTask copy = new ResourceCopyTask(new Object[] {new Object()}, new ResourceEntry(digest, 5L, true, "ini/a.dat"),
                folder.newFolder("staging"), false, name -> new ByteArrayInputStream(bytes("wrong")), null);
        assertEquals("Resource content differs", assertThrows(IOException.class, copy::call).getMessage());
    }

    @Test
    public void changedEntriesFollowAnAuthorizedPredecessorOnly() throws Exception {
        File storage = folder.newFolder("storage");
        ResourceEntry kept = new ResourceEntry(A, 5L, false, "kept.dat");
        ResourceEntry changed = new ResourceEntry(C, 5L, false, "changed.dat");
        ResourceEntry resized = new ResourceEntry(A, 6L, false, "resized.dat");
        ResourceEntry added = new ResourceEntry(B, 5L, true, "added.dat");
        // The predecessor has digest B and four entries. Relative to it, `next` keeps one entry,
        // changes one's digest, changes one's size, adds one and drops one.
        ResourceManifest predecessor = manifest(267, B, "", kept, new ResourceEntry(B, 5L, false, "changed.dat"),
                new ResourceEntry(A, 5L, false, "resized.dat"), new ResourceEntry(A, 1L, false, "dropped.dat"));
        ResourceManifest next = manifest(267, C, B, kept, changed, resized, added);

        // Without a receipt for the predecessor, every entry of `next` must be fetched.
        assertEquals(next.entries, GameResourceInstaller.listChangedEntries(storage, next, predecessor, 267));
        receipt(storage, B, "267", "267");
        // Once B is authorized, only entries differing in digest or size and new entries are
        // listed. The kept entry is omitted, and the dropped one, absent from `next`, is never
        // listed.
        assertEquals(Arrays.asList(changed, resized, added),
                GameResourceInstaller.listChangedEntries(storage, next, predecessor, 267));
        ResourceManifest unrelated = manifest(267, C, A, kept, changed);
        // A base digest other than the predecessor's digest, or an APK version below the
        // receipt's, falls back to the full entry list.
        assertEquals(unrelated.entries, GameResourceInstaller.listChangedEntries(storage, unrelated, predecessor, 267));
        assertEquals(next.entries, GameResourceInstaller.listChangedEntries(storage, next, predecessor, 266));
        assertFalse(GameResourceInstaller.isResourceComplete(storage, next, predecessor, 267));
        // Leaving only the kept entry and the external added entry makes the index count as
        // complete.
        assertTrue(GameResourceInstaller.isResourceComplete(storage, manifest(267, C, B, kept, added), predecessor, 267));

        // A recorded revision of 268 refuses planning an index of 267 against a 268 predecessor.
        receipt(storage, B, "268", "268");
        assertEquals("Resource revision downgrade refused", refusalOf(() -> GameResourceInstaller.listChangedEntries(
                storage, next, manifest(268, B, "", kept), 268)));
    }
}
