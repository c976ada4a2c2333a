/*
 * A separate IOException subtype, message only, so handlers can tell it apart from
 * ResourceException.
 */
package com.prilebex.shield.internal;

import java.io.IOException;

public final class ResourceFormatException extends IOException {
    public ResourceFormatException(String message) {
        super(message);
    }
}
