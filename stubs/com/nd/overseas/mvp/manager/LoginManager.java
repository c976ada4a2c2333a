// Stand-in for the sign-in SDK's login manager: opens the account login dialog.
package com.nd.overseas.mvp.manager;

import android.app.Activity;

import com.nd.overseas.mvp.view.LoginDialog;
import com.nd.overseas.sdk.NdCallbackListener;
import com.nd.overseas.sdk.NdUserInfo;

public final class LoginManager {
    private LoginManager() {
    }

    /** autoLogin is ignored: this build has no saved session to log in with. */
    public static LoginDialog showAccountLogin(Activity activity, boolean autoLogin,
            NdCallbackListener<NdUserInfo> listener) {
        LoginDialog dialog = new LoginDialog(activity, listener, null);
        dialog.show();
        return dialog;
    }
}
