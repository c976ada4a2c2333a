/*
 * Supplies resource streams from the app's bundled assets by prefixing each requested name with
 * the ConquerRes asset folder, read through the owning controller's activity.
 */
package com.prilebex.shield.internal;

import java.io.IOException;
import java.io.InputStream;

public final class AssetResourceOpener implements ResourceOpener {
    public final ResourceController owner;

    public AssetResourceOpener(ResourceController owner) {
        this.owner = owner;
    }

    @Override
    public final InputStream open(String name) throws IOException {
        return owner.activity.getAssets().open("ConquerRes/" + name);
    }
}
