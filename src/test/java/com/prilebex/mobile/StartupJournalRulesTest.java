/*
 * Calls RecoveryState's journal methods directly against temporary folders. begin issues a ticket
 * tied to a version, and calls with the current ticket and version are expected to take effect,
 * while calls with a stale ticket change nothing or throw. Other tests check that a journal too
 * large or not a regular file is refused. They also check that owner identity (pid, process start,
 * boot id) is validated both when written and when read back, and that ProcessIdentity.parse finds
 * the start ticks in a process stat line.
 */
package com.prilebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the startup journal (RecoveryState) and of the owner's process identity. */
@RunWith(RobolectricTestRunner.class)
public class StartupJournalRulesTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ticketsBelongToOneVersionAndStaleOnesChangeNothing() throws Exception {
        File files = folder.newFolder();
        // A second begin for the same version replaces the first ticket, which leaves old stale.
        String old = RecoveryState.begin(files, 267);
        String ticket = RecoveryState.begin(files, 267);
        assertTrue(RecoveryState.authorized(files, 267, ticket));
        assertFalse(RecoveryState.authorized(files, 268, ticket));
        // An upper-cased copy must not authorize, so ticket matching is exact.
        assertFalse(RecoveryState.authorized(files, 267, ticket.toUpperCase()));
        assertFalse(RecoveryState.pending(files, 268));
        // Snapshot of the journal, used to show that owner and healthy with the stale ticket leave
        // its bytes identical.
        byte[] before = Files.readAllBytes(journal(files).toPath());
        RecoveryState.owner(files, 267, old, 42, "100", "count:1");
        RecoveryState.healthy(files, 267, old);
        assertEquals(new String(before), new String(Files.readAllBytes(journal(files).toPath())));
        // Unlike owner and healthy, arm throws on a stale ticket rather than ignoring it.
        assertEquals("Startup ticket changed",
                assertThrows(IOException.class, () -> RecoveryState.arm(files, 267, old)).getMessage());
        // The stale calls also left the pending phase in place. Only healthy with the current
        // ticket clears it.
        assertTrue(RecoveryState.pending(files, 267));
        RecoveryState.healthy(files, 267, ticket);
        assertFalse(RecoveryState.pending(files, 267));
    }

    @Test
    public void journalThatIsOversizedOrNotAFileIsRefused() throws Exception {
        File files = folder.newFolder();
        // Valid keys padded with a 2048-character comment line, so only the size can make this
        // journal invalid.
        Files.write(journal(files).toPath(), ("version=267\nphase=pending\n#" + "x".repeat(2048)).getBytes());
        File directory = folder.newFolder();
        // A directory at the journal's path must fail with the same message as the oversized file.
        journal(directory).mkdir();
        for (File place : new File[] {files, directory}) {
            assertEquals("Invalid startup journal",
                    assertThrows(IOException.class, () -> RecoveryState.pending(place, 267)).getMessage());
        }
    }

    @Test
    public void ownerIdentityIsCheckedWhenRecordedAndWhenRead() throws Exception {
        File files = folder.newFolder();
        String ticket = RecoveryState.begin(files, 267);
        // Each row breaks one field: pid 0, a start that is not plain decimal digits, a boot id
        // with different case and separator, and a null start.
        Object[][] invalid = {{0, "100", "count:1"}, {42, "1e3", "count:1"}, {42, "100", "Count 1"}, {42, null, "count:1"}};
        for (Object[] identity : invalid) {
            assertThrows(IOException.class, () -> RecoveryState.owner(files, 267, ticket,
                    (Integer) identity[0], (String) identity[1], (String) identity[2]));
        }
        List<String> asked = new ArrayList<>();
        // Records every query, so the final assertion can show the live-process check ran once,
        // for the valid owner.
        RecoveryState.LiveProcess alive = (pid, start, boot) -> asked.add(pid + " " + start + " " + boot);
        assertFalse("no owner recorded", RecoveryState.ownerAlive(files, 267, alive));
        RecoveryState.owner(files, 267, ticket, 42, "100", "count:1");
        assertTrue(RecoveryState.ownerAlive(files, 267, alive));
        // The owner was recorded for 267, so asking about 268 reports no owner.
        assertFalse(RecoveryState.ownerAlive(files, 268, alive));
        // A hand-written journal with the colon escaped by a backslash. The leading zero in 042 is
        // the only defect.
        Files.write(journal(files).toPath(), ("version=267\nticket=" + ticket
                + "\nphase=pending\npid=042\nprocessStart=100\nboot=count\\:1\n").getBytes());
        assertFalse("a malformed pid", RecoveryState.ownerAlive(files, 267, alive));
        // Only the valid owner reached the callback. The reads with no owner, the wrong version
        // and the malformed pid all returned before asking.
        assertEquals(List.of("42 100 count:1"), asked);
    }

    @Test
    public void processIdentityReadsTheStartTicksAfterTheCommandName() throws Exception {
        // In the layout of a Linux /proc stat line, these are the fields after the state. 987654
        // lands in field 22, the process start time.
        String tail = " 1 1 1 0 -1 4194560 10 0 0 0 5 6 0 0 20 0 1 0 987654 1000 10";
        // The command name itself contains spaces and parentheses. Reading fields from after the
        // last closing parenthesis gives the right value; splitting after the first one would not.
        assertEquals("987654", ProcessIdentity.parse("42 (a) b (c)) S" + tail, 42));
        String[][] invalid = {
            {"43 (game) S" + tail, "Invalid process identity"},
            {"42 (game) S 1 1 1", "Invalid process start ticks"},
            {"42 (game) Z" + tail, "Game process exited"},
        };
        for (String[] stat : invalid) {
            assertEquals(stat[1], assertThrows(IOException.class, () -> ProcessIdentity.parse(stat[0], 42)).getMessage());
        }
    }

    private static File journal(File files) {
        // Fixed journal file name inside the folder passed to RecoveryState.
        return new File(files, "prilebex-startup-journal-v1");
    }
}
