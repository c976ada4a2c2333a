// Stand-in for the sign-in SDK's app settings, with plain defaults.
package com.nd.overseas.sdk;

public class NdAppInfo {
    /** Empty: no theme, so the dialog uses the unthemed *_button ids. */
    private final String theme = "";
    private final boolean showOfficialLogo = true;
    private final boolean showFastLogin = true;
    private final boolean showGuestLogin = true;
    private final boolean showThirdLogin = true;
    private final boolean showThirdLoginItems = false;
    private final boolean showLoginCloseIcon = false;
    private final boolean showFastLoginList = false;
    private final boolean copU3dXMTChannel = false;
    private final String forgetPwdUrl = "https://accounts.example/light/forgot-password";
    private final MainLoginType mainLoginType = MainLoginType.ACCOUNT;

    public String getTheme() {
        return theme;
    }

    public boolean isShowOfficialLogo() {
        return showOfficialLogo;
    }

    public boolean isShowFastLogin() {
        return showFastLogin;
    }

    public boolean isShowGuestLogin() {
        return showGuestLogin;
    }

    public boolean isShowThirdLogin() {
        return showThirdLogin;
    }

    public boolean isShowThirdLoginItems() {
        return showThirdLoginItems;
    }

    public boolean isShowLoginCloseIcon() {
        return showLoginCloseIcon;
    }

    public boolean isShowFastLoginList() {
        return showFastLoginList;
    }

    public boolean isCopU3dXMTChannel() {
        return copU3dXMTChannel;
    }

    public String getForgetPwdUrl() {
        return forgetPwdUrl;
    }

    public MainLoginType getMainLoginType() {
        return mainLoginType;
    }
}
