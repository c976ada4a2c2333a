// Stand-in for the sign-in SDK's resource ids: the app's real ids from the aapt-generated R.
package com.nd.overseas.r;

public final class Res {
    private Res() {
    }

    public static final class drawable {
        public static final int nd_icon_nd_official_logo = com.oddysseyco.mobile.R.drawable.nd_icon_nd_official_logo;
    }

    public static final class id {
        public static final int iv_login_item_icon = com.oddysseyco.mobile.R.id.iv_login_item_icon;
        public static final int nd_dialog_main = com.oddysseyco.mobile.R.id.nd_dialog_main;
        public static final int nd_et_login_account = com.oddysseyco.mobile.R.id.nd_et_login_account;
        public static final int nd_et_login_password = com.oddysseyco.mobile.R.id.nd_et_login_password;
        public static final int nd_forget_pwd = com.oddysseyco.mobile.R.id.nd_forget_pwd;
        public static final int nd_iv_dialog_close = com.oddysseyco.mobile.R.id.nd_iv_dialog_close;
        public static final int nd_iv_logo = com.oddysseyco.mobile.R.id.nd_iv_logo;
        public static final int nd_iv_pull_down = com.oddysseyco.mobile.R.id.nd_iv_pull_down;
        public static final int nd_layout_buttons = com.oddysseyco.mobile.R.id.nd_layout_buttons;
        public static final int nd_layout_login_history = com.oddysseyco.mobile.R.id.nd_layout_login_history;
        public static final int nd_ll_fb = com.oddysseyco.mobile.R.id.nd_ll_fb;
        public static final int nd_ll_google = com.oddysseyco.mobile.R.id.nd_ll_google;
        public static final int nd_ll_vk = com.oddysseyco.mobile.R.id.nd_ll_vk;
        public static final int nd_login_third_login = com.oddysseyco.mobile.R.id.nd_login_third_login;
        public static final int nd_login_third_login_button = com.oddysseyco.mobile.R.id.nd_login_third_login_button;
        public static final int nd_login_third_party_button = com.oddysseyco.mobile.R.id.nd_login_third_party_button;
        public static final int nd_login_tv_version = com.oddysseyco.mobile.R.id.nd_login_tv_version;
        public static final int nd_lv_login_history = com.oddysseyco.mobile.R.id.nd_lv_login_history;
        public static final int nd_other_account_login = com.oddysseyco.mobile.R.id.nd_other_account_login;
        public static final int nd_tv_confirm_btn_confirm = com.oddysseyco.mobile.R.id.nd_tv_confirm_btn_confirm;
        public static final int nd_tv_dialog_title = com.oddysseyco.mobile.R.id.nd_tv_dialog_title;
        public static final int nd_tv_fast_register_link = com.oddysseyco.mobile.R.id.nd_tv_fast_register_link;
        public static final int nd_tv_fast_register_link_button = com.oddysseyco.mobile.R.id.nd_tv_fast_register_link_button;
        public static final int nd_tv_guest_link = com.oddysseyco.mobile.R.id.nd_tv_guest_link;
        public static final int nd_tv_guest_link_button = com.oddysseyco.mobile.R.id.nd_tv_guest_link_button;
        public static final int nd_tv_login_history_no_content = com.oddysseyco.mobile.R.id.nd_tv_login_history_no_content;
        public static final int nd_user_login = com.oddysseyco.mobile.R.id.nd_user_login;
        public static final int tv_login_item_label = com.oddysseyco.mobile.R.id.tv_login_item_label;
    }

    public static final class layout {
        public static final int nd_bottom_item_third_login = com.oddysseyco.mobile.R.layout.nd_bottom_item_third_login;
    }

    public static final class string {
        public static final int nd_id_login_title = com.oddysseyco.mobile.R.string.nd_id_login_title;
    }
}
