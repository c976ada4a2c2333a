/*
 * Shows the login logo with the official icon when the app info's official-logo flag is set and
 * hides it otherwise; a null view is ignored, and the flag is read on each call.
 */
package com.nd.overseas.mvp.view;

import android.view.View;
import android.widget.ImageView;

import com.nd.overseas.internal.SdkCore;
import com.nd.overseas.r.Res;

public final class LoginIconConfig {

    public static void display(ImageView imageView) {
        if (null == imageView) {
            return;
        }

        if (SdkCore.getInstance().getAppInfo().isShowOfficialLogo()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(Res.drawable.nd_icon_nd_official_logo);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
