/*
 * IOException subtype carrying only a message, so any IOException handler also catches it.
 */
package com.prilebex.shield.internal;

import java.io.IOException;

public final class ResourceException extends IOException {
    public ResourceException(String message) {
        super(message);
    }
}
