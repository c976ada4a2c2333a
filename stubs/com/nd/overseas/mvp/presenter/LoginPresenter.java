// Stand-in for the sign-in SDK's login presenter; drives the dialog but signs nobody in.
package com.nd.overseas.mvp.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.nd.overseas.internal.SdkCore;
import com.nd.overseas.mvp.adapter.LoginHistoryAdapter;
import com.nd.overseas.mvp.presenter.ipresenter.ILoginPresenter;
import com.nd.overseas.mvp.view.iview.ILoginView;
import com.nd.overseas.sdk.NdCallbackListener;
import com.nd.overseas.sdk.NdUserInfo;
import com.nd.overseas.third.login.entity.OffsetProgressListener;
import com.nd.overseas.third.login.entity.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no sign-in service behind this build: every login path reports
 * CODE_SIGN_IN_UNAVAILABLE to the listener with no user, and there is never a login history.
 */
public class LoginPresenter implements ILoginPresenter {
    private final ILoginView view;
    private final NdCallbackListener<NdUserInfo> listener;

    public LoginPresenter(ILoginView view, NdCallbackListener<NdUserInfo> listener) {
        this.view = view;
        this.listener = listener;
    }

    /** Fills the account field with the given account; with none there is no saved account to fill. */
    @Override
    public void initLoginAccount(String specialLoginAccount) {
        if (!TextUtils.isEmpty(specialLoginAccount)) {
            view.setUserName(specialLoginAccount);
        }
    }

    /** The third-party platforms this build offers, in this order. */
    @Override
    public void loadThirdLoginList() {
        view.showThirdLoginList(thirdLoginList());
    }

    @Override
    public void showThirdLogin() {
        view.showThirdLoginList(thirdLoginList());
    }

    /** No account has ever signed in here, so the history is always empty. */
    @Override
    public void refreshLoginHistory() {
        view.setHistoryAdapter(new LoginHistoryAdapter(view.getActivityContext(), new ArrayList<String>()));
        view.setNoLoginHistory(View.VISIBLE);
    }

    @Override
    public void login() {
        if (TextUtils.isEmpty(view.getUserName()) || TextUtils.isEmpty(view.getPassword())) {
            toast("Enter your account and password.");
            return;
        }
        signInUnavailable("account");
    }

    @Override
    public void guestLogin() {
        signInUnavailable("guest");
    }

    @Override
    public void findGuestLogin() {
        signInUnavailable("guest");
    }

    @Override
    public void fastRegister() {
        signInUnavailable("fast register");
    }

    @Override
    public void thirdPartyLogin(OffsetProgressListener info) {
        if (info == null) {
            return;
        }
        signInUnavailable(info.getLabel());
    }

    /** Opens the forget-password page in whatever app handles the link, or says where it is. */
    @Override
    public void forgetPassword() {
        String url = SdkCore.getInstance().getAppInfo().getForgetPwdUrl();
        Activity activity = view.getActivityContext();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            toast("Open " + url + " in a browser to reset your password.");
        }
    }

    /** Closes the dialog and tells the listener the login was cancelled. */
    @Override
    public void onBack() {
        view.closeDialog();
        if (listener != null) {
            listener.callback(NdCallbackListener.CODE_CANCELLED, null);
        }
    }

    private static List<OffsetProgressListener> thirdLoginList() {
        List<OffsetProgressListener> list = new ArrayList<>();
        list.add(new OffsetProgressListener(Platform.GOOGLE, "Google", 0));
        list.add(new OffsetProgressListener(Platform.FACEBOOK, "Facebook", 0));
        list.add(new OffsetProgressListener(Platform.VK, "VK", 0));
        return list;
    }

    private void signInUnavailable(String how) {
        toast("Sign-in (" + how + ") is not available in this build.");
        if (listener != null) {
            listener.callback(NdCallbackListener.CODE_SIGN_IN_UNAVAILABLE, null);
        }
    }

    private void toast(String text) {
        Toast.makeText(view.getActivityContext(), text, Toast.LENGTH_SHORT).show();
    }
}
