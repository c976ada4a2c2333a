// Stand-in for the sign-in SDK's base dialog: a plain Dialog over the activity.
package com.nd.overseas.mvp.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

public abstract class BaseDialog extends Dialog {
    private final Activity activityContext;

    /** The dialog body; subclasses that listen to taps on it set it. */
    protected View mRootView;

    public BaseDialog(Activity activityContext) {
        super(activityContext);
        this.activityContext = activityContext;
        // The layouts carry their own title row.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the back key or the dialog's own views close it, so every close goes through onBack or closeDialog.
        setCanceledOnTouchOutside(false);
    }

    public Activity getActivityContext() {
        return activityContext;
    }

    public void closeDialog() {
        dismiss();
    }

    /** The back key; the default just closes the dialog. */
    public void onBack() {
        closeDialog();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        onBack();
    }
}
