/*
 * Runs the work behind the Download and Retry buttons on the preparation thread. Kind 0 fetches
 * the pack into the controller's cache file, keeps the returned fingerprint and installs. Any
 * other kind installs from whatever cache file already exists. The controller is reached through
 * the listener's target, so the listener must be a DialogClickListener built with a
 * ResourceController.
 */
package com.prilebex.shield.internal;

import android.content.DialogInterface;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Resource work started from a setup dialog button.
 */
public final class ResourceActionTask implements ResourceAction {
    public final int kind;
    public final DialogInterface.OnClickListener listener;

    public ResourceActionTask(DialogInterface.OnClickListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void perform() throws IOException, InterruptedException, NoSuchAlgorithmException {
        switch (this.kind) {
            case 0: {
                final DialogClickListener clickListener = ((DialogClickListener) this.listener);
                final ResourceController controller = ((ResourceController) clickListener.target);
                // Setting verifiedPack before install lets install skip hashing the cache file
                // again.
                controller.verifiedPack = GameResourceInstaller.fetchResource(controller.cacheFile,
                        controller.manifest,
                        controller.callback);
                ResourceController.install(controller);
                break;
            }
            default: {
                // With verifiedPack still null, install checks the cache file's digest and throws
                // IOException on a mismatch.
                ResourceController.install((ResourceController) ((DialogClickListener) this.listener).target);
                break;
            }
        }
    }
}
