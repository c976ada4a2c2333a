/*
 * Identifies a process by the start time in /proc/<pid>/stat. A reused pid with another start
 * time, a zombie or dead process, or a different boot identity then fails to match a recorded
 * owner.
 */
package com.prilebex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProcessIdentity implements RecoveryState.LiveProcess {
    private final String boot;

    public ProcessIdentity(String boot) { this.boot = boot; }

    static String parse(String stat, int pid) throws IOException {
        // The command name is in parentheses and may contain spaces or ')', so fields are split
        // after the last ')'. Index 0 is then the state and index 19 the start time.
        int end = stat.lastIndexOf(')');
        if (!stat.startsWith(pid + " (") || end < 0)
            throw new IOException("Invalid process identity");
        String[] fields = stat.substring(end + 1).trim().split("\\s+");
        if (fields.length <= 19 || !fields[19].matches("[0-9]{1,24}"))
            throw new IOException("Invalid process start ticks");
        if (fields[0].equals("Z") || fields[0].equals("X"))
            throw new IOException("Game process exited");
        return fields[19];
    }

    public static String startTicks(int pid) throws IOException {
        try (InputStream input = new FileInputStream("/proc/" + pid + "/stat")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (;;) {
                int read = input.read(buffer);
                if (read == -1) break;
                // A stat file over 2048 bytes is rejected rather than buffered.
                if (output.size() + read > 2048)
                    throw new IOException("Oversized process identity");
                output.write(buffer, 0, read);
            }
            return parse(new String(output.toByteArray(), "UTF-8"), pid);
        }
    }

    @Override public boolean matches(int pid, String start, String bootId) {
        try { return boot != null && boot.equals(bootId)
                && start.equals(startTicks(pid)); }
        catch (IOException exception) { return false; }
    }
}
