// Stand-in for the sign-in SDK's login view interface: what the presenter calls on the dialog.
package com.nd.overseas.mvp.view.iview;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.EditText;

import com.nd.overseas.mvp.adapter.LoginHistoryAdapter;
import com.nd.overseas.third.login.entity.OffsetProgressListener;

import java.util.List;

public interface ILoginView {
    Activity getActivityContext();

    void closeDialog();

    void onBack();

    void changeLayoutLoginHistoryVisibility(boolean visible);

    void clearPassword();

    String getPassword();

    EditText getPasswordEt();

    String getUserName();

    EditText getUserNameEt();

    void setHistoryAdapter(LoginHistoryAdapter adapter);

    void setHistoryItemClickListener(AdapterView.OnItemClickListener listener);

    void setHistoryListHeight(int height);

    void setLoginEnable(boolean enabled);

    void setNoLoginHistory(int visibility);

    void setPassword(String password);

    void setUserName(String userName);

    void showThirdLoginList(List<OffsetProgressListener> installedList);
}
