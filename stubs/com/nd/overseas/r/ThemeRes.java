// Stand-in for the sign-in SDK's themed resource ids: with no theme, the app's plain layout from the aapt-generated R.
package com.nd.overseas.r;

public final class ThemeRes {
    private ThemeRes() {
    }

    public static final class layout {
        public static final int nd_dialog_account_login = com.oddysseyco.mobile.R.layout.nd_dialog_account_login;
    }
}
