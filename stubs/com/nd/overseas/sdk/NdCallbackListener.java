// Stand-in for the sign-in SDK's result callback; this build only ever reports a cancel or no sign-in.
package com.nd.overseas.sdk;

public interface NdCallbackListener<T> {
    /** The user closed the login dialog. */
    int CODE_CANCELLED = 1;
    /** A login was asked for, but there is no sign-in service behind this build. */
    int CODE_SIGN_IN_UNAVAILABLE = 2;

    void callback(int code, T result);
}
