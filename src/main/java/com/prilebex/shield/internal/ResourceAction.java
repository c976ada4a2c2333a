package com.prilebex.shield.internal;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Background resource operation run on the preparation thread.
 */
public interface ResourceAction {
    /**
     * Runs on the preparation thread under the installer class lock. Any exception ends in a
     * dialog.
     */
    void perform() throws IOException, InterruptedException, NoSuchAlgorithmException;
}
