// Stand-in for the sign-in SDK's login presenter interface: what the dialog calls.
package com.nd.overseas.mvp.presenter.ipresenter;

import com.nd.overseas.third.login.entity.OffsetProgressListener;

public interface ILoginPresenter {
    void initLoginAccount(String specialLoginAccount);

    void loadThirdLoginList();

    void refreshLoginHistory();

    void login();

    void guestLogin();

    void findGuestLogin();

    void fastRegister();

    void showThirdLogin();

    void thirdPartyLogin(OffsetProgressListener info);

    void forgetPassword();

    void onBack();
}
