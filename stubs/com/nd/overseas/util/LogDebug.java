// Stand-in for the sign-in SDK's debug log: writes to logcat.
package com.nd.overseas.util;

import android.content.Context;
import android.util.Log;

public final class LogDebug {
    private LogDebug() {
    }

    public static void w(String tag, String msg, Context context) {
        Log.w(tag, msg);
    }
}
