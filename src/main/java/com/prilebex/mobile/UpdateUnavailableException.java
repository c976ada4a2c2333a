/*
 * Checked IOException signalling that an update cannot be obtained, with an optional underlying
 * cause.
 */
package com.prilebex.mobile;

import java.io.IOException;

public final class UpdateUnavailableException extends IOException {
    public UpdateUnavailableException(String message) { super(message); }
    public UpdateUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
