/*
 * Builds the login dialog's account and password form, its login-history dropdown and its
 * registration, guest and social-login entries, then passes user actions to a LoginPresenter.
 * onCreate inflates the layout and runs initView, the input filters, bindEvent, initData and the
 * website-registration setup in that order. initView creates the presenter, which every later step
 * and click handler calls. The presenter drives the view back through the ILoginView methods: it
 * fills the fields, toggles the history list, sets the list's adapter and height, and delivers the
 * installed third-party platforms. Flags on the SDK's app info decide which entries are visible,
 * and the theme string decides whether click handling matches the button ids or the layout ids.
 */
package com.nd.overseas.mvp.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.overseas.internal.SdkCore;
import com.nd.overseas.mvp.adapter.LoginHistoryAdapter;
import com.nd.overseas.mvp.presenter.LoginPresenter;
import com.nd.overseas.mvp.presenter.ipresenter.ILoginPresenter;
import com.nd.overseas.mvp.view.iview.ILoginView;
import com.nd.overseas.r.Res;
import com.nd.overseas.r.ThemeRes;
import com.nd.overseas.sdk.MainLoginType;
import com.nd.overseas.sdk.NdAppInfo;
import com.nd.overseas.sdk.NdCallbackListener;
import com.nd.overseas.sdk.NdUserInfo;
import com.nd.overseas.third.login.entity.Platform;
import com.nd.overseas.third.login.entity.OffsetProgressListener;
import com.nd.overseas.util.ClickGuard;
import com.nd.overseas.util.LogDebug;
import com.nd.overseas.util.SpaceInputFilter;
import com.nd.overseas.mvp.manager.LoginManager;

import java.util.List;

public class LoginDialog extends BaseDialog implements ILoginView, View.OnClickListener {
    /**
     * Login confirm button; its clicks pass the fast-click guard before reaching the presenter's
     * login, and the presenter can enable or disable it through setLoginEnable.
     */
    private Button mBtnLogin;
    /**
     * 帐号登录框
     */
    private EditText mEtLoginAccount;
    
    /**
     * 密码登录框
     */
    private EditText mEtLoginPassword;
    
    /**
     * 历史登录框
     */
    private ListView mLvLoginHistory;
    
    /**
     * 版本号
     */
    private TextView versionTv;
    
    /**
     * 下拉三角
     */
    private View mIvPullDown;
    
    /**
     * 历史帐号列表布局
     */
    private View mLayoutLoginHistory;
    
    /**
     * 历史帐号列表中没有内容显示的
     */
    private View mLoginHistoryNoContent;

    /**
     * 快速注册布局
     */
    private View mLayoutRegister;

    /**
     * Register button variant; like mLayoutRegister, a click on it opens the website registration
     * page.
     */
    private View mButtonRegister;

    
    /**
     * other account登录布局
     */
    private View otherLoginView;
    
    /**
     * 游客登录布局
     */
    private LinearLayout mLayoutGuest;

    /**
     * Guest button variant, matched in onClick only when the app theme string is empty; the layout
     * variant is matched otherwise.
     */
    private LinearLayout mButtonGuest;
    
    /**
     * 第三方登陆布局
     */
    private LinearLayout mLayoutThirdLogin;

    /**
     * Third-login button variant, matched in onClick only when the theme string is empty; a click
     * on it runs the presenter's showThirdLogin.
     */
    private LinearLayout mButtonThirdLogin;
    
    /**
     * 游客登录
     */
    private TextView mFindGuestLogin;
    
    /*facebook登陆布局*/
    private LinearLayout mLayoutFb;
    /**
     * Facebook entry from the installed platform list, set in showThirdLoginList and null until
     * then; onClick passes it as it is to the presenter.
     */
    private OffsetProgressListener mFacebookInfo;
    
    /*google登陆布局*/
    private LinearLayout mLayoutGoogle;
    /**
     * Same as mFacebookInfo, for the Google platform.
     */
    private OffsetProgressListener mGoogleInfo;

    /**
     * Optional VK row; bindEvent and initData check it for null because the layout may not contain
     * it.
     */
    private LinearLayout mLayoutVk;
    /**
     * VK entry set by showThirdLoginList, null until a VK platform is delivered.
     */
    private OffsetProgressListener mVkInfo;
    
    /**
     * Row that receives up to three inflated third-party login items in showThirdLoginList.
     */
    private LinearLayout layoutLoginButtons;
    
    /**
     * Forgot-password link, shown only when the app info has a non-empty forget-password URL.
     */
    private View forgetPwd;
    
    /**
     * Created in initView; every handler calls it, so nothing that uses it may run before
     * initView.
     */
    private ILoginPresenter mPresenter;

    /**
     * Result callback handed to the presenter and, when the user switches to another account, to
     * LoginManager.showAccountLogin.
     */
    private NdCallbackListener<NdUserInfo> listener;

    /**
     * Account handed to the presenter's initLoginAccount in initData.
     */
    private String mSpecialLoginAccount;
    
    /**
     * Stores the callback and the special account only; views are looked up later, in onCreate.
     */
    public LoginDialog(Activity activityContext, NdCallbackListener<NdUserInfo> listener, String specialLoginAccount) {
        super(activityContext);
        this.listener = listener;
        this.mSpecialLoginAccount = specialLoginAccount;
    }
    
    /**
     * 绑定事件
     */
    private void bindEvent() {
        // Optional views are null-checked because the themed layout may lack them; the account,
        // password and login views are used without checks, so every layout must contain them.
        if (null != mIvPullDown) {
            mIvPullDown.setOnClickListener(this);
        }
        if (null != mLayoutRegister) {
            mLayoutRegister.setOnClickListener(this);
        }
        if (null != mButtonRegister) {
            mButtonRegister.setOnClickListener(this);
        }
        if (null != mLayoutGuest) {
            mLayoutGuest.setOnClickListener(this);
        }
        if (null != mButtonGuest) {
            mButtonGuest.setOnClickListener(this);
        }
        if (null != mLayoutThirdLogin) {
            mLayoutThirdLogin.setOnClickListener(this);
        }
        
        if (null != mButtonThirdLogin) {
            mButtonThirdLogin.setOnClickListener(this);
        }

        /*fb*/
        if (null != mLayoutFb) {
            mLayoutFb.setOnClickListener(this);
        }

        /*google*/
        if (null != mLayoutGoogle) {
            mLayoutGoogle.setOnClickListener(this);
        }
        
        if (null != mLayoutVk) {
        	mLayoutVk.setOnClickListener(this);
        }

        if (null != otherLoginView) {
            otherLoginView.setOnClickListener(this);
        }


        mEtLoginAccount.setOnClickListener(this);
        mEtLoginPassword.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
    }
    
    /**
     * 过滤控件的空白符
     */
    private void filterSpaceEditText() {
        // Each field gets a new SpaceInputFilter; setFilters replaces any filters declared in the
        // layout.
        if (mEtLoginAccount != null) {
            mEtLoginAccount.setFilters(new InputFilter[]{new SpaceInputFilter()});
        }
        if (null != mEtLoginPassword) {
            mEtLoginPassword.setFilters(new InputFilter[]{new SpaceInputFilter()});
        }
    }
    
    /**
     * 获取第三方登录条目的View
     */
    private View getThirdLoginItemView(OffsetProgressListener info) {
        // Returns null when info is null; otherwise returns an item inflated without a parent.
        View layoutThirdLogin = null;
        if (null != info) {
            layoutThirdLogin = getActivityContext().getLayoutInflater().inflate(Res.layout.nd_bottom_item_third_login, null);
            if (null !=layoutThirdLogin) {
                // Width 0 with weight 1 makes the items added to layoutLoginButtons share the row
                // equally.
                layoutThirdLogin.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                ImageView icon = layoutThirdLogin.findViewById(Res.id.iv_login_item_icon);
                TextView name = layoutThirdLogin.findViewById(Res.id.tv_login_item_label);
                // A non-positive icon id leaves the icon that the layout sets.
                if (info.getIconResId() > 0) {
                    icon.setImageResource(info.getIconResId());
                }
                name.setText(info.getLabel());
                // The tag is set only for entries that have a platform; the click handlers test
                // the tag, so tapping an entry without a platform does nothing.
                if (info.getPlatform() != null) {
                    layoutThirdLogin.setTag(info);
                }
                // 设置去掉主题的
                if ( TextUtils.isEmpty( SdkCore.getInstance().getAppInfo().getTheme() )) {
                    // With no theme the click target is the inner button, and the presenter
                    // receives the info read back from that button's tag.
                    View thirdLoginButton = layoutThirdLogin.findViewById(Res.id.nd_login_third_party_button);
                    if (info.getPlatform() != null) {
                        thirdLoginButton.setTag(info);
                    }
                    thirdLoginButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {
                                mPresenter.thirdPartyLogin((OffsetProgressListener) thirdLoginButton.getTag());
                            }
                        }
                    } );
                } else {
                    // With a theme the whole item is the click target and carries the info in its
                    // tag.
                    final View itemView = layoutThirdLogin;
                    layoutThirdLogin.setOnClickListener(new View.OnClickListener() {

                        @Override
                         public void onClick(View v) {
                            if (v.getTag() != null) {
                                mPresenter.thirdPartyLogin((OffsetProgressListener) itemView.getTag());
                            }
                        }
                    });
                }

            }
        }

        return layoutThirdLogin;
    }
    
    private void initData() {
        mPresenter.initLoginAccount(mSpecialLoginAccount);
        
        NdAppInfo ndAppInfo = SdkCore.getInstance().getAppInfo();
        // The platform list is loaded only when a fixed social row exists or the app info asks for
        // individual item buttons.
        if (null != mLayoutFb || null != mLayoutGoogle || null != mLayoutVk || (null != ndAppInfo && ndAppInfo.isShowThirdLoginItems())) {
            mPresenter.loadThirdLoginList();
        }
        
        // Attaching the listeners after initLoginAccount means any text the presenter sets there
        // does not run the watcher that clears the password.
        listenerInputChanged();
    }
    
    private void initView() {
        // Runs before the other lookups; it finds the close icon by itself.
        setCloseBtnUI();
        // The presenter must exist before any listener below can fire and before initData runs.
        mPresenter = new LoginPresenter(this, listener);
        mFindGuestLogin = findViewById(Res.id.nd_user_login);
        if (null != mFindGuestLogin) {
            // Draws the find-guest-login link with underlined, anti-aliased text.
            mFindGuestLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            mFindGuestLogin.getPaint().setAntiAlias(true);
            mFindGuestLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.findGuestLogin();
                }
            });
        }
        mLayoutRegister = findViewById(Res.id.nd_tv_fast_register_link);
        mButtonRegister = findViewById(Res.id.nd_tv_fast_register_link_button);
        mLayoutGuest = findViewById(Res.id.nd_tv_guest_link);
        mButtonGuest = findViewById(Res.id.nd_tv_guest_link_button);
        mLayoutThirdLogin =  findViewById(Res.id.nd_login_third_login);
        mButtonThirdLogin = findViewById(Res.id.nd_login_third_login_button);
        mLayoutFb = findViewById(Res.id.nd_ll_fb);
        mLayoutGoogle = findViewById(Res.id.nd_ll_google);
        mLayoutVk = findViewById(Res.id.nd_ll_vk);
        mIvPullDown = findViewById(Res.id.nd_iv_pull_down);
        mBtnLogin = findViewById(Res.id.nd_tv_confirm_btn_confirm);
        mEtLoginAccount = findViewById(Res.id.nd_et_login_account);
        mEtLoginPassword = findViewById(Res.id.nd_et_login_password);
        mLvLoginHistory = findViewById(Res.id.nd_lv_login_history);
        otherLoginView = findViewById(Res.id.nd_other_account_login);

        //如果使用U3D渠道，标题修改为 id 登录
        if (SdkCore.getInstance().isU3dChannelSupported() && SdkCore.getInstance().getAppInfo() != null
                && SdkCore.getInstance().getAppInfo().isCopU3dXMTChannel() ) {
            TextView title = findViewById(Res.id.nd_tv_dialog_title);
            if (null != title) {
                title.setText(Res.string.nd_id_login_title);
            }
        }

        
        mLayoutLoginHistory = findViewById(Res.id.nd_layout_login_history);
        // The history overlay and its empty-state text start INVISIBLE, so they keep their space;
        // changeLayoutLoginHistoryVisibility and setNoLoginHistory show them later.
        mLayoutLoginHistory.setVisibility(View.INVISIBLE);
        mLoginHistoryNoContent = findViewById(Res.id.nd_tv_login_history_no_content);
        mLoginHistoryNoContent.setVisibility(View.INVISIBLE);
        layoutLoginButtons = findViewById(Res.id.nd_layout_buttons);
        // Touches on the empty-state text are consumed and turned into a click, so they do not
        // reach the views beneath the overlay.
        mLoginHistoryNoContent.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
        // The visibility chosen here from isShowFastLogin is later overridden by
        // configureWebsiteRegistration, which runs last in onCreate and makes both register views
        // visible.
        if ( null != mLayoutRegister ) {
            if ( SdkCore.getInstance().getAppInfo().isShowFastLogin() ) {
                mLayoutRegister.setVisibility(View.VISIBLE);
            } else {
                mLayoutRegister.setVisibility(View.GONE);
            }

        }
        if ( null != mLayoutGuest ) {
            if ( SdkCore.getInstance().getAppInfo().isShowGuestLogin() ) {
                mLayoutGuest.setVisibility(View.VISIBLE);
            } else {
                mLayoutGuest.setVisibility(View.GONE);
            }

        }
        
        // When the app shows individual item buttons, the single third-login entry starts hidden;
        // showThirdLoginList reveals it only when more than three platforms are installed.
        if ( null != mLayoutThirdLogin ) {
            if ( SdkCore.getInstance().getAppInfo().isShowThirdLogin() ) {
                if (SdkCore.getInstance().getAppInfo().isShowThirdLoginItems()) {
                    mLayoutThirdLogin.setVisibility(View.GONE);
                } else {
                    mLayoutThirdLogin.setVisibility(View.VISIBLE);
                }
            } else {
                mLayoutThirdLogin.setVisibility(View.GONE);
            }
        }

        versionTv = findViewById(Res.id.nd_login_tv_version);
        if (null != versionTv) {
            versionTv.setText("V3.6.0.26051401");
        }

        ImageView ivLogo = findViewById(Res.id.nd_iv_logo);
        LoginIconConfig.display( ivLogo );

        forgetPwd = findViewById(Res.id.nd_forget_pwd);
        if ( SdkCore.getInstance().getAppInfo() != null && !TextUtils.isEmpty(SdkCore.getInstance().getAppInfo().getForgetPwdUrl())) {
            forgetPwd.setVisibility(View.VISIBLE);
            forgetPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.forgetPassword();
                }
            });
        } else {
            forgetPwd.setVisibility(View.GONE);
        }

        // When the dialog background is clickable, tapping it closes an open history list.
        if ( SdkCore.getInstance().isDialogMainClickable() ) {
            mRootView = findViewById(Res.id.nd_dialog_main);
            mRootView.setOnClickListener(this);
        }

        // Hides the Google and Facebook rows; showThirdLoginList calls it again after it has made
        // rows visible.
        hideUnsupportedSocialLogin();
    }
    
    /**
     * 移动光标在最后面
     */
    private void moveCursor(EditText et) {
        // Empty text leaves the selection unchanged.
        String editStr = et.getText().toString();
        if (!TextUtils.isEmpty(editStr)) {
            et.setSelection(editStr.length());
        }
    }

    /**
     * The close icon is hidden only when there is no login session, the close icon and the
     * fast-login list are both switched off, and the main login type is ACCOUNT; in every other
     * case the layout's own visibility stands.
     */
    private void setCloseBtnUI() {
        if (SdkCore.getInstance().getLoginSession() == null) {
            if (!SdkCore.getInstance().getAppInfo().isShowLoginCloseIcon()) {
                if (!SdkCore.getInstance().getAppInfo().isShowFastLoginList()) {
                    if( SdkCore.getInstance().getAppInfo().getMainLoginType() == MainLoginType.ACCOUNT){
                        View closeView = findViewById(Res.id.nd_iv_dialog_close);
                        if (null != closeView) {
                            closeView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 设置旋转图片
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setRotationSdk11(boolean visible) {
        // 180 degrees turns the arrow the other way while the history list is shown.
        mIvPullDown.setRotation(visible ? 180 : 0);
    }
    
    @Override
    public void changeLayoutLoginHistoryVisibility(boolean visible) {
        // INVISIBLE rather than GONE keeps the surrounding layout from shifting when the list
        // closes.
        mLayoutLoginHistory.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        
        // setRotation exists only from API 11. Older devices use a zero-length animation with
        // fillAfter, so the final angle sticks.
        // Layouts without the optional pull-down arrow have nothing to turn.
        if (null != mIvPullDown && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // 可选值点击图片旋转
            RotateAnimation anim = new RotateAnimation(0.0f, visible ? 180.0f : 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(0); // 设置动画持续时间
            anim.setFillAfter(true);
            mIvPullDown.startAnimation(anim);
        } else if (null != mIvPullDown) {
            setRotationSdk11(visible);
        }
        
        // History data is refreshed only when the list opens, not when it closes.
        if (visible) {
            mPresenter.refreshLoginHistory();
        }
    }

    @Override
    public void clearPassword() {
        // Also called from the account field's text watcher on every edit.
        mEtLoginPassword.setText("");
    }

    /**
     * True only for VISIBLE; an INVISIBLE list counts as closed.
     */
    public boolean getLayoutLoinHistoryVisibility() {
        return mLayoutLoginHistory.getVisibility() == View.VISIBLE;
    }

    @Override
    public String getPassword() {
        return mEtLoginPassword.getText().toString();
    }

    @Override
    public EditText getPasswordEt() {
        return mEtLoginPassword;
    }

    @Override
    public String getUserName() {
        return mEtLoginAccount.getText().toString();
    }

    @Override
    public EditText getUserNameEt() {
        return mEtLoginAccount;
    }
    
    /**
     * 隐藏键盘
     */
    public void hideInput() {
        // Exceptions are swallowed; the keyboard is hidden only while an input method is active
        // and the account field is attached to a window.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive() && mEtLoginAccount.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(mEtLoginAccount.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * 监听输入框焦点是否变化
     */
    public void listenerInputChanged() {
        // When the account field loses focus, the history list closes.
        mEtLoginAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { // 失去焦点
                    changeLayoutLoginHistoryVisibility(false);
                }
            }
        });

        /**
         * 设置 IME_ACTION_NEXT响应
         */
        mEtLoginAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning false leaves the IME next action to its default focus move after the list
            // closes.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 监听软键盘 “next" 点击动作
                if (EditorInfo.IME_ACTION_NEXT == actionId) {
                    changeLayoutLoginHistoryVisibility(false);
                }
                return false;
            }
        });

        // Any change to the account clears the password, including one made by setUserName, so a
        // caller filling both fields must set the user name first.
        mEtLoginAccount.addTextChangedListener(new TextWatcher() { // 输入改变时候需要清空密码

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearPassword();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }
    
    @Override
    public void onBack() {
        mPresenter.onBack();
    }
    
    @Override
    public void onClick(View v) {
        // Both register views open the website and return here, before the fast-click guard and
        // the theme-based dispatch.
        if (v.getId() == Res.id.nd_tv_fast_register_link || v.getId() == Res.id.nd_tv_fast_register_link_button) {
            openWebsiteRegistration();
            return;
        }

        // 避免点击过快的登录
        int viewId = v.getId();
        // Only guest, social and confirm clicks go through ClickGuard; the pull-down, third-login,
        // other-account and background clicks are never throttled.
        if (viewId == Res.id.nd_tv_guest_link || viewId == Res.id.nd_tv_guest_link_button
                || viewId == Res.id.nd_ll_fb || viewId == Res.id.nd_ll_google
                || viewId == Res.id.nd_ll_vk || viewId == Res.id.nd_tv_confirm_btn_confirm) {
            if (ClickGuard.isFastClick()) {
                // 点击登录过快，已拦截
                LogDebug.w("LoginDialog" , "点击登录过快，已拦截！", getActivityContext());
                return;
            }
        }
        
        // An empty theme string means the guest and third-login handlers match the button ids;
        // with a theme they match the layout ids, while the social rows use the same ids in both
        // cases.
        if (TextUtils.isEmpty( SdkCore.getInstance().getAppInfo().getTheme() ) ) {
            if (viewId == Res.id.nd_tv_fast_register_link_button) {
                // 快速注册按钮
                mPresenter.fastRegister();
            } else if (viewId == Res.id.nd_tv_guest_link_button) {
                // 游客登录按钮
                mPresenter.guestLogin();
            } else if (viewId == Res.id.nd_login_third_login_button) {
                // 第三方登陆按钮
                mPresenter.showThirdLogin();
            } else if (viewId == Res.id.nd_ll_fb) {
                // Facebook登陆
                mPresenter.thirdPartyLogin(mFacebookInfo);
            } else if (viewId == Res.id.nd_ll_google) {
                // Google登陆
                mPresenter.thirdPartyLogin(mGoogleInfo);
            } else if (viewId == Res.id.nd_ll_vk) {
            	mPresenter.thirdPartyLogin(mVkInfo);
            } 
            //加上主题的控制
        } else {
            if (viewId == Res.id.nd_tv_fast_register_link) {
                // 快速注册按钮
                mPresenter.fastRegister();
            } else if (viewId == Res.id.nd_tv_guest_link) {
                // 游客登录按钮
                mPresenter.guestLogin();
            } else if (viewId == Res.id.nd_login_third_login) {
                // 第三方登陆按钮
                mPresenter.showThirdLogin();
            } else if (viewId == Res.id.nd_ll_fb) {
                // Facebook登陆
                mPresenter.thirdPartyLogin(mFacebookInfo);
            } else if (viewId == Res.id.nd_ll_google) {
                // Google登陆
                mPresenter.thirdPartyLogin(mGoogleInfo);
            } else if (viewId == Res.id.nd_ll_vk) {
            	mPresenter.thirdPartyLogin(mVkInfo);
            } 
        }

        // This second chain runs after the theme dispatch and handles ids that need no theme
        // choice.
        if (viewId == Res.id.nd_iv_pull_down) {
            // 可选值
            hideInput();
            // The keyboard is hidden first, then the account field holds focus on both sides of
            // the toggle and ends with its cursor after the current text.
            mEtLoginAccount.requestFocus();
            changeLayoutLoginHistoryVisibility(!getLayoutLoinHistoryVisibility());
            mEtLoginAccount.requestFocus();
            moveCursor(mEtLoginAccount);
        } else if (viewId == Res.id.nd_tv_confirm_btn_confirm) {
            // 登录
            mPresenter.login();
        }else if (viewId == Res.id.nd_other_account_login) {
            // other account 登录
            closeDialog();
            // This dialog is closed first, then the account login opens with the same callback.
            LoginManager.showAccountLogin(getActivityContext(), false, listener);
        } else if (viewId == Res.id.nd_dialog_main) {
            // A background tap only closes the list; it never opens it.
            if( getLayoutLoinHistoryVisibility() ) {
                changeLayoutLoginHistoryVisibility(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes from ThemeRes, so which of the optional views exist depends on it.
        setContentView(ThemeRes.layout.nd_dialog_account_login);
        // Order matters: initView creates the presenter and finds the views that the filters,
        // event binding and data loading use, and website registration runs last so its visibility
        // wins.
        initView();
        filterSpaceEditText();
        bindEvent();
        initData();
        configureWebsiteRegistration();
    }

    @Override
    public void setHistoryAdapter(LoginHistoryAdapter adapter) {
        mLvLoginHistory.setAdapter(adapter);
    }

    @Override
    public void setHistoryItemClickListener(AdapterView.OnItemClickListener listener) {
        mLvLoginHistory.setOnItemClickListener(listener);
    }
    
    @Override
    public void setHistoryListHeight(int height) {
        // Existing params are changed in place; new MATCH_PARENT params are created only when the
        // view has none.
        ViewGroup.LayoutParams params = mLayoutLoginHistory.getLayoutParams();
        if (null != params) {
            params.height = height;
            return;
        }
        
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        mLayoutLoginHistory.setLayoutParams(params);
    }

    @Override
    public void setLoginEnable(boolean enabled) {
        mBtnLogin.setEnabled(enabled);
    }
    
    @Override
    public void setNoLoginHistory(int visibility) {
        if (null != otherLoginView) {
            // The other-account entry is shown exactly when the no-history text is not visible.
            if (visibility == View.VISIBLE) {
                otherLoginView.setVisibility(View.GONE);
            } else {
                otherLoginView.setVisibility(View.VISIBLE);
            }
        }
        mLoginHistoryNoContent.setVisibility(visibility);
    }

    @Override
    public void setPassword(String password) {
        mEtLoginPassword.setText(password);
    }

    @Override
    public void setUserName(String userName) {
        // Runs the text watcher, which clears the password.
        mEtLoginAccount.setText(userName);
    }

    @Override
    public void showThirdLoginList(List<OffsetProgressListener> installedList) {
        // A null or empty list skips straight to hiding the Google and Facebook rows.
        if (null != installedList && !installedList.isEmpty()) {
            for (OffsetProgressListener platformLoginInfo : installedList) {
                // Each fixed row shows and stores its matching platform entry; a later entry for
                // the same platform replaces the earlier one.
                if (null != mLayoutGoogle && null != platformLoginInfo && platformLoginInfo.getPlatform() == Platform.GOOGLE) {
                    mLayoutGoogle.setVisibility(View.VISIBLE);
                    mGoogleInfo = platformLoginInfo;
                }
                
                if (null != mLayoutFb && null != platformLoginInfo && platformLoginInfo.getPlatform() == Platform.FACEBOOK) {
                    mLayoutFb.setVisibility(View.VISIBLE);
                    mFacebookInfo = platformLoginInfo;
                }
                
                if (null != mLayoutVk && null != platformLoginInfo && platformLoginInfo.getPlatform() == Platform.VK) {
                	mLayoutVk.setVisibility(View.VISIBLE);
                	mVkInfo = platformLoginInfo;
                }
            }
            
            NdAppInfo ndAppInfo = SdkCore.getInstance().getAppInfo();
            // Item buttons are added only when the app info enables both the third-login area and
            // its items.
            if (null != ndAppInfo && ndAppInfo.isShowThirdLogin() && ndAppInfo.isShowThirdLoginItems() ) {
                if (layoutLoginButtons != null) {
                    // Adds the first three entries in list order; for example, with five
                    // platforms, entries 0 to 2 become buttons and the single third-login entry is
                    // made visible, if present, for the rest.
                    for (int i = 0; i < installedList.size() && i < 3; i++ ) {
                        layoutLoginButtons.addView(getThirdLoginItemView(installedList.get(i)));
                    }
                    if (installedList.size() > 3 && null != mLayoutThirdLogin) {
                        mLayoutThirdLogin.setVisibility(View.VISIBLE);
                    }
                }

            }

        }
        // Runs after the loop, so the Google and Facebook rows end hidden and unclickable even
        // when their platforms are installed; the VK row and the item buttons stay as they were
        // set.
        hideUnsupportedSocialLogin();
    }

    /**
     * Null views are skipped; a TextView also gets the label as its text.
     */
    private static void configureRegistrationView(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setContentDescription("Create Account");
        if (view instanceof TextView) {
            ((TextView) view).setText("Create Account");
        }
    }

    private void configureWebsiteRegistration() {
        // Both register views are made visible whatever the fast-login flag says.
        configureRegistrationView(mLayoutRegister);
        configureRegistrationView(mButtonRegister);
    }

    /**
     * Besides being set to GONE, the rows are disabled and made unclickable.
     */
    private void hideUnsupportedSocialLogin() {
        if (mLayoutGoogle != null) {
            mLayoutGoogle.setVisibility(View.GONE);
            mLayoutGoogle.setEnabled(false);
            mLayoutGoogle.setClickable(false);
        }
        if (mLayoutFb != null) {
            mLayoutFb.setVisibility(View.GONE);
            mLayoutFb.setEnabled(false);
            mLayoutFb.setClickable(false);
        }
    }

    private void openWebsiteRegistration() {
        Context context = getActivityContext();
        // Opens the registration page through an ACTION_VIEW intent started from the activity
        // context.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://accounts.example/light/register"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Open accounts.example/light/register in a browser to create your account.", Toast.LENGTH_LONG).show();
        }
    }
}
