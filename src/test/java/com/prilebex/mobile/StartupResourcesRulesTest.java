/*
 * Drives StartupResources.refresh and StartupMallResources.refresh with a stream supplier and a
 * move callback provided by the test, so failures can be raised at chosen points. Each refresh
 * installs "new <name>" for every name. The tests then edit the backup inventory, fail a move
 * partway, rewrite a file between two refreshes, and check the case-alias lookup and the read
 * limits. Both installers are expected to share the inventory format and the error messages, so
 * most cases loop over both.
 */
package com.prilebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules both resource installers rest on; each case runs for StartupResources and StartupMallResources. */
@RunWith(RobolectricTestRunner.class)
public class StartupResourcesRulesTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lets a test replace the installer's file move with one that fails, checks content, or moves
     * normally. refresh passes it on as move::move.
     */
    private interface Move { void move(File source, File target) throws Exception; }

    @Test
    public void inventoryThatNoLongerMatchesStopsTheInstallBeforeAnythingMoves() throws Exception {
        for (boolean mall : new boolean[] {false, true}) {
            String[] names = names(mall);
            File root = folder.newFolder();
            // A first refresh whose every move fails still leaves a backup directory and inventory
            // behind. The cases below then edit that inventory.
            assertThrows(IOException.class, () -> refresh(mall, root, (source, target) -> { throw new IOException(); }));
            File inventory = new File(backup(root), "original.sha256");
            List<String> lines = Files.readAllLines(inventory.toPath());
            // A valid hash line for content that was never in the live file.
            String gone = StartupResources.hex(StartupResources.hash(bytes("gone"))) + "  " + names[0];
            String[][] cases = {
                {"Invalid original resource inventory", null},
                {"Unexpected original resource entry", "absent  " + names[1]},
                {"Invalid original resource hash", "ABSENT  " + names[0]},
                // An original was recorded, its backup is gone and the live file no longer holds it.
                {"Original resource backup is unavailable", gone},
            };
            for (String[] item : cases) {
                List<String> edited = new ArrayList<>(lines);
                // Each case starts from the untouched inventory, so only one defect is present at
                // a time.
                if (item[1] == null) edited.remove(edited.size() - 1); else edited.set(0, item[1]);
                Files.write(inventory.toPath(), edited);
                assertEquals(item[0], assertThrows(IOException.class, () -> refresh(mall, root,
                        (source, target) -> Files.move(source.toPath(), target.toPath()))).getMessage());
                // Every case must fail with its message and leave names[0] uninstalled, so the
                // inventory check runs before the first move.
                assertFalse(new File(root, ".ConquerOnline/" + names[0]).exists());
            }
        }
    }

    @Test
    public void failedMoveRollsBackEveryMovedFileAndKeepsAFailedRestoreSuppressed() throws Exception {
        for (boolean mall : new boolean[] {false, true}) {
            String[] names = names(mall);
            File root = folder.newFolder();
            File live = new File(root, ".ConquerOnline");
            // names[0] and names[2] have earlier copies; names[1] and names[3] have none.
            write(new File(live, names[0]), "old 0");
            write(new File(live, names[2]), "old 2");
            // An array holds the counter because a lambda cannot assign a local variable.
            int[] installs = {0};
            IOException error = assertThrows(IOException.class, () -> refresh(mall, root, (source, target) -> {
                    // Text starting with "old" marks a move back from the backup (a restore).
                    // Bundle content starts with "new".
                    boolean restore = Files.readString(source.toPath()).startsWith("old");
                    // The fourth move of bundle content fails. The assertions below show that this
                    // is names[3]: it never appears, while names[0] to names[2] had to be rolled
                    // back.
                    if (!restore && ++installs[0] == 4) throw new IOException("disk full");
                    // Names may include a folder, so only the last path part is compared. Refusing
                    // names[2]'s restore checks that rollback keeps going after a failed step.
                    if (restore && target.getName().equals(new File(names[2]).getName())) {
                        throw new IOException("restore refused");
                    }
                    Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }));
            assertEquals("disk full", error.getMessage());
            // The refused restore is attached to the original error instead of replacing it.
            assertEquals(1, error.getSuppressed().length);
            assertEquals("restore refused", error.getSuppressed()[0].getMessage());
            // Rolled back: names[0] gets its old text and names[1], absent before, is deleted.
            // names[2] keeps the new text because its restore was refused.
            assertEquals("old 0", Files.readString(new File(live, names[0]).toPath()));
            assertFalse("absent before, deleted", new File(live, names[1]).exists());
            assertEquals("new " + names[2], Files.readString(new File(live, names[2]).toPath()));
            assertFalse(new File(live, names[3]).exists());
        }
    }

    @Test
    public void fileThatMatchedTheBundleWhenRecordedIsBackedUpFromTheBundleAfterAGameUpdate() throws Exception {
        for (boolean mall : new boolean[] {false, true}) {
            String[] names = names(mall);
            File root = folder.newFolder();
            File live = new File(root, ".ConquerOnline/" + names[0]);
            // The live file already equals the bundled bytes when the first refresh records it.
            write(live, "new " + names[0]);
            Move move = (source, target) -> Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            refresh(mall, root, move);
            // Overwrites the file between starts, as an update of the game itself would.
            write(live, "game update");
            refresh(mall, root, move);
            assertEquals("new " + names[0], Files.readString(live.toPath()));
            // The backup holds the bundled text, not the overwriting text. Because the inventory
            // recorded bytes equal to the bundle, the bundle is expected to supply the backup.
            assertEquals("new " + names[0], Files.readString(new File(backup(root), names[0]).toPath()));
        }
    }

    @Test
    public void caseAliasResolvesAgainstStoredNamesAndRefusesAmbiguity() throws Exception {
        File directory = folder.newFolder("ini");
        // Android's shared storage matches names without regard to case.
        File asked = new File(directory, "shop.dat") {
            @Override public boolean exists() { return true; }
        };
        write(new File(directory, "Shop.dat"), "a");
        // With one other spelling on disk, the lookup returns that stored name.
        assertEquals(new File(directory, "Shop.dat"), StartupResources.existingSpelling(asked));
        write(new File(directory, "SHOP.DAT"), "b");
        // Two spellings that differ only by case cannot be told apart, so the lookup refuses.
        assertEquals("Ambiguous resource alias",
                assertThrows(IOException.class, () -> StartupResources.existingSpelling(asked)).getMessage());
        write(new File(directory, "shop.dat"), "c");
        // Once the exact spelling exists, it wins over the aliases.
        assertEquals(new File(directory, "shop.dat"), StartupResources.existingSpelling(asked));
    }

    @Test
    public void readsStopAtTheirLimitsAndEmptyResourcesAreRefused() throws Exception {
        // A stream of exactly LIMIT bytes is accepted, so the limit is inclusive. With a null
        // destination and the flag set, transfer returns 32 bytes.
        assertEquals(32, StartupResources.transfer(stream(StartupResources.LIMIT), null, true).length);
        assertEquals(StartupResources.LIMIT, StartupResources.read(stream(StartupResources.LIMIT)).length);
        assertEquals(StartupMallResources.LIMIT, StartupMallResources.read(stream(StartupMallResources.LIMIT)).length);
        // One message covers all three over-limit reads, including the shop reader's own LIMIT.
        String over = "Progression resource exceeds limit";
        assertEquals(over, assertThrows(IOException.class,
                () -> StartupResources.transfer(stream(StartupResources.LIMIT + 1), null, false)).getMessage());
        assertEquals(over, assertThrows(IOException.class,
                () -> StartupResources.read(stream(StartupResources.LIMIT + 1))).getMessage());
        assertEquals(over, assertThrows(IOException.class,
                () -> StartupMallResources.read(stream(StartupMallResources.LIMIT + 1))).getMessage());
        // With the flag set, as in the first line, a zero-length stream is refused.
        assertEquals("Empty progression resource", assertThrows(IOException.class,
                () -> StartupResources.transfer(stream(0), null, true)).getMessage());
    }

    private static String[] names(boolean mall) {
        return mall ? StartupMallResources.NAMES : StartupResources.NAMES;
    }

    /** Installs "new <name>" for every name, moving with move. */
    private static void refresh(boolean mall, File root, Move move) throws Exception {
        // The supplier opens a new stream for each name, so every file receives "new " plus its
        // own name.
        if (mall) StartupMallResources.refresh(root, name -> stream("new " + name), move::move);
        else StartupResources.refresh(root, name -> stream("new " + name), move::move);
    }

    private static File backup(File root) {
        // Returns the first backup directory found; each test root holds the output of a single
        // installer.
        for (File directory : root.listFiles()) {
            if (directory.getName().startsWith("prilebex-startup-resource-backup-")) return directory;
        }
        throw new AssertionError("no backup directory");
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(bytes(text));
    }

    private static InputStream stream(int size) {
        // LIMIT-sized test input of zero bytes, where only the length matters.
        return new ByteArrayInputStream(new byte[size]);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(text));
    }
}
