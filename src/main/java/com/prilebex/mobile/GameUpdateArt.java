package com.prilebex.mobile;

import com.prilebex.shield.internal.GameResourceInstaller;

/** Reads the update screen's bundled art and fonts from the class path, which an APK also carries. */
final class GameUpdateArt {
    private GameUpdateArt() {}

    static byte[] read(String name) {
        return GameResourceInstaller.readAsset(name);
    }
}
