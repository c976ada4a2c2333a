/*
 * Robolectric tests for the account-login dialog that LoginManager.showAccountLogin opens over a
 * freshly set-up Activity before each test. Each test reads the dialog's views by resource id and
 * clicks them or checks their state. The login callback only appends its code to results, so a
 * test can count how many sign-in attempts actually reached the listener and which codes they
 * carried. The tests cover the logo, the history toggle, repeated clicks, hidden third-party rows,
 * the registration fallback, the landscape layout and the close icon.
 */
package com.nd.overseas.mvp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.overseas.mvp.manager.LoginManager;
import com.nd.overseas.sdk.NdCallbackListener;
import com.nd.overseas.sdk.NdUserInfo;
import com.nd.overseas.third.login.entity.OffsetProgressListener;
import com.nd.overseas.third.login.entity.Platform;
import com.oddysseyco.mobile.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    /**
     * Codes passed to the login callback, in arrival order; JUnit makes a new test instance per
     * test, so the list starts empty each time.
     */
    private final List<Integer> results = new ArrayList<>();
    private Activity activity;
    private LoginDialog dialog;

    @Before
    public void open() {
        // setup() takes the Activity through create, start and resume, so the dialog has a live
        // window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The returned dialog is the one every test inspects, and its listener does nothing but
        // record the code.
        dialog = LoginManager.showAccountLogin(activity, false, new NdCallbackListener<NdUserInfo>() {
            @Override public void callback(int code, NdUserInfo user) { results.add(code); }
        });
    }

    @Test
    public void dialogOpensAndForwardsItsControls() {
        assertEquals("V3.6.0.26051401", text(R.id.nd_login_tv_version));
        ImageView logo = dialog.findViewById(R.id.nd_iv_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The bitmap itself may be at most 96 pixels wide, while the view is sized at 32dp:
        // density 1.0 gives 32 pixels, 2.0 gives 64, and Math.round turns 1.5 into 48.
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() <= 96);
        int square = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        assertEquals(square, logo.getLayoutParams().width);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nd_ll_vk).getVisibility());

        EditText account = dialog.findViewById(R.id.nd_et_login_account);
        EditText password = dialog.findViewById(R.id.nd_et_login_password);
        password.setText("secret");
        account.setText("player");
        // The password is typed first and the account second, and the test expects an empty
        // password, so editing the account must clear the password field.
        assertEquals("", password.getText().toString());

        View pullDown = dialog.findViewById(R.id.nd_iv_pull_down);
        // Each click on the pull-down flips the login history list, so two clicks leave it hidden
        // again.
        pullDown.performClick();
        assertTrue(dialog.getLayoutLoinHistoryVisibility());
        pullDown.performClick();
        assertFalse(dialog.getLayoutLoinHistoryVisibility());

        // Re-entered because the account edit above cleared the password.
        password.setText("secret");
        View login = dialog.findViewById(R.id.nd_tv_confirm_btn_confirm);
        login.performClick();
        // Two clicks with no clock movement in between; only the first may reach the callback, so
        // results must hold exactly one code.
        login.performClick();
        assertEquals("the second fast click is dropped", Arrays.asList(NdCallbackListener.CODE_SIGN_IN_UNAVAILABLE), results);
        // Moving the clock a second forward lets the first guest click count, while the guest's
        // own quick second click is dropped, taking results from one code to two.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        View guest = dialog.findViewById(R.id.nd_tv_guest_link_button);
        guest.performClick();
        guest.performClick();
        assertEquals("a fast second guest login is dropped too", 2, results.size());

        // Switching accounts dismisses this dialog and shows a different, new dialog.
        dialog.findViewById(R.id.nd_other_account_login).performClick();
        assertFalse(dialog.isShowing());
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googleAndFacebookStayHiddenWhenListed() {
        // Even with both platforms offered in the list, the dialog must keep their rows out of the
        // layout.
        dialog.showThirdLoginList(Arrays.asList(new OffsetProgressListener(Platform.GOOGLE, "Google", 0),
                new OffsetProgressListener(Platform.FACEBOOK, "Facebook", 0)));
        for (int id : new int[] {R.id.nd_ll_google, R.id.nd_ll_fb}) {
            View view = dialog.findViewById(id);
            assertEquals(View.GONE, view.getVisibility());
            // Fails if the row is either enabled or clickable, so both must be off.
            assertFalse(view.isEnabled() || view.isClickable());
        }
    }

    @Test
    public void registrationOpensTheWebsiteOrTellsWhereItIs() {
        TextView register = dialog.findViewById(R.id.nd_tv_fast_register_link_button);
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals("Create Account", register.getText().toString());
        // The first click starts a view intent whose data is the registration address, which the
        // activity shadow records.
        register.performClick();
        assertEquals("https://accounts.example/light/register",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an intent that no installed activity resolves throws;
        // the dialog must catch that and show a toast naming the address instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        register.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("accounts.example/light/register"));
    }

    @Test
    @Config(qualifiers = "w720dp-h360dp-land")
    public void everyRowScrollsIntoTheLandscapeWindow() {
        View window = dialog.getWindow().getDecorView();
        int[] rows = {R.id.nd_tv_dialog_title, R.id.nd_et_login_account, R.id.nd_forget_pwd,
                R.id.nd_tv_confirm_btn_confirm, R.id.nd_tv_fast_register_link_button, R.id.nd_ll_vk,
                R.id.nd_user_login, R.id.nd_other_account_login, R.id.nd_login_tv_version};
        for (int id : rows) {
            View row = dialog.findViewById(id);
            // Asks the scrolling parents to bring the whole row into view immediately; idling the
            // main looper lets that scroll and layout finish before measuring.
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
            ShadowLooper.idleMainLooper();
            Rect seen = new Rect();
            assertTrue(row.getGlobalVisibleRect(seen));
            assertTrue(row.getHeight() > 0);
            // A visible rect as wide and as tall as the row means no part of it is clipped, and
            // the next check keeps it inside the dialog window.
            assertEquals(row.getWidth(), seen.width());
            assertEquals(row.getHeight(), seen.height());
            assertTrue(seen.bottom <= window.getHeight() && seen.right <= window.getWidth());
        }
        // The dialog window must also fit inside the activity's own window height.
        assertTrue(window.getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    @Test
    public void closeIconHiddenWithoutSessionForAccountLogin() {
        // open() creates no session, so the account login must show no close icon.
        assertEquals(View.GONE, dialog.findViewById(R.id.nd_iv_dialog_close).getVisibility());
    }

    /**
     * Casts to TextView, so it throws if the id names any other kind of view.
     */
    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
