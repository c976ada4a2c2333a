// Stand-in for the sign-in SDK's core singleton: default app settings and no session.
package com.nd.overseas.internal;

import com.nd.overseas.sdk.NdAppInfo;

public final class SdkCore {
    private static final SdkCore INSTANCE = new SdkCore();

    private final NdAppInfo appInfo = new NdAppInfo();

    private SdkCore() {
    }

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public NdAppInfo getAppInfo() {
        return appInfo;
    }

    /** Nobody is ever signed in here. */
    public Object getLoginSession() {
        return null;
    }

    public boolean isU3dChannelSupported() {
        return false;
    }

    /** A tap on the dialog body closes an open history list. */
    public boolean isDialogMainClickable() {
        return true;
    }
}
