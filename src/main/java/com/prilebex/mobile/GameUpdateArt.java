package com.prilebex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Reads the update screen's bundled art and fonts from the class path, which an APK also carries. */
final class GameUpdateArt {
    private GameUpdateArt() {}

    static byte[] read(String name) {
        try (InputStream input = GameUpdateArt.class.getClassLoader().getResourceAsStream(name)) {
            if (input == null) throw new IllegalStateException("Missing update art " + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
