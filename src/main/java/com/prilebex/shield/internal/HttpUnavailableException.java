/*
 * An I/O failure whose message carries the HTTP status code returned by the resource host.
 */
package com.prilebex.shield.internal;

import java.io.IOException;

public final class HttpUnavailableException extends IOException {
    public HttpUnavailableException(int code) {
        super("Resource host temporarily unavailable: HTTP " + code);
    }
}
