/*
 * Installs resources from a content URI. The stream is written to the controller's cache file,
 * verified against the controller's manifest and reported to its callback, and the controller's
 * install step runs only after that write returns.
 */
package com.prilebex.shield.internal;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public final class UriResourceTask implements ResourceAction {
    public final ResourceController owner;
    public final Uri uri;

    public UriResourceTask(ResourceController owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public final void perform() throws IOException, InterruptedException, NoSuchAlgorithmException {
        ResourceController owner = this.owner;
        InputStream input = owner.activity.getContentResolver().openInputStream(uri);
        // A content provider may return null instead of a stream, so null is turned into an
        // IOException before anything is written.
        if (input == null) {
            throw new IOException("Unable to open resource file");
        }
        GameResourceInstaller.writeVerifiedResource(input, owner.cacheFile, owner.manifest, owner.callback);
        ResourceController.install(owner);
    }
}
