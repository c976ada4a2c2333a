package com.prilebex.start;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's Android leaves Os.rename a no-op; Android renames for real, replacing the target in
 * one step (rename(2)). Registered for every test and the start in robolectric.properties.
 */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }
}
