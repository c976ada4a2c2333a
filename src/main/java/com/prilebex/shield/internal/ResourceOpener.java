/*
 * A single-method interface, so a lambda can supply it; it turns a name into a readable stream or
 * throws IOException.
 */
package com.prilebex.shield.internal;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceOpener {
    InputStream open(String name) throws IOException;
}
