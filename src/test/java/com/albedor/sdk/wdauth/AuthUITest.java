/*
 * Drives the SDK's sign-in screens under Robolectric. Each test opens the provider list through
 * AuthUI.login, clicks into a provider's screen and fills its fields with TestEnv.type. It follows
 * each newly started activity with TestEnv.start and passes finished screens back up the chain
 * with returnResult. The callback cb records every reported outcome in results, so a completed
 * flow ends in signedIn, which expects exactly one "success". setUp builds a new host activity and
 * signs out, waiting until no user is current, so no account carries over between tests. Every
 * account, phone number and WeChat code is drawn fresh from the shared counter SEQ.
 */
package com.albedor.sdk.wdauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.albedor.sdk.R;
import com.albedor.sdk.util.ui.DropEditText;
import com.sina.weibo.sdk.auth.sso.WbAuthorizeActivity;
import com.telteria.wilddogauth.TelteriaAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import standin.TelteriaAuthHandler;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestEnv.ok;
import static testsupport.TestEnv.returnResult;
import static testsupport.TestEnv.snackbar;
import static testsupport.TestEnv.start;
import static testsupport.TestEnv.text;
import static testsupport.TestEnv.type;

/** Jobs 14–23: the sign-in screens opened by AuthUI.login, against the stand-in auth server. */
@RunWith(RobolectricTestRunner.class)
public class AuthUITest {
    /**
     * Seeded from the clock modulo 100000000 and shared by newEmail, newPhone and the WeChat code,
     * so each call returns a value not handed out before in this JVM. For example, a seed of
     * 12345678 makes the next phone number 13912345679.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100000000L);

    /**
     * Host activity passed to AuthUI.login; the provider list is started from it, and setUp
     * rebuilds it for every test.
     */
    private Activity game;
    /**
     * Outcomes appended by cb in the order they are reported. Tests compare the whole list, so an
     * extra report of either kind fails the check.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * The provider list opened most recently by openProviders. signedIn hands finished screens
     * back to it.
     */
    private MainActivity providers;
    /**
     * Passed to every login call; the list reports success or failure here.
     */
    private final ILoginCallBack cb = new ILoginCallBack() {
        @Override
        public void loginSuccess() {
            results.add("success");
        }

        @Override
        public void loginFaild() {
            results.add("faild");
        }
    };

    @Before
    public void setUp() {
        // setup() drives the plain activity through create, start and resume, so it can serve as a
        // live parent for the activities that login starts.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        TestEnv.initSdk(game);
        // Signs out first because accounts persist on the server's side. waitFor then polls until
        // the auth client sees no current user, before the test opens any screen.
        AuthUI.getInstance().logout();
        TestEnv.waitFor(() -> TelteriaAuth.getInstance().getCurrentUser() == null);
    }

    @Test
    public void providerListShowsInstalledProvidersAndBackReportsFailure() throws Exception {
        // Four providers are requested, but "weixin" yields a button only once WeChat is
        // installed.
        MainActivity main = openProviders("password", "phone", "weixin", "weibo");
        assertEquals(Arrays.asList("Email", "Phone", "Weibo"), buttonLabels(main));
        // Backing out of the list reports failure through cb and finishes the list.
        main.onBackPressed();
        assertEquals(Arrays.asList("faild"), results);
        assertTrue(main.isFinishing());

        // After installWeChat the same request also gains the WeChat button, and the buttons keep
        // the order the providers were asked in.
        TestEnv.installWeChat();
        assertEquals(Arrays.asList("Email", "Phone", "WeChat", "Weibo"),
                buttonLabels(openProviders("password", "phone", "weixin", "weibo")));
        // no provider set: e-mail
        assertEquals(Arrays.asList("Email"), buttonLabels(openProviders()));
    }

    @Test
    public void emailSignUpChecksPasswordsThenSignsIn() {
        Activity login = openLogin("password");
        login.findViewById(R.id.tv_regist).performClick();
        Activity regist = start(login, com.albedor.sdk.wdauth.email.RegistActivity.class);
        String email = newEmail();
        type(regist, R.id.et_usermail, email);
        // "abc" is shorter than six characters, so the weak-password plural is expected with a
        // count of 6.
        type(regist, R.id.et_password, "abc");
        type(regist, R.id.et_password_confirm, "abc");
        regist.findViewById(R.id.btn_regist).performClick();
        assertEquals(regist.getResources().getQuantityString(R.plurals.fui_error_weak_password, 6, 6), snackbar(regist));

        // These passwords are long enough but do not match, which gives the confirm error instead.
        type(regist, R.id.et_password, "secret1");
        type(regist, R.id.et_password_confirm, "secret2");
        regist.findViewById(R.id.btn_regist).performClick();
        assertEquals(regist.getString(R.string.confirm_password_error), snackbar(regist));

        type(regist, R.id.et_password_confirm, "secret1");
        regist.findViewById(R.id.btn_regist).performClick();
        // Registration completes asynchronously; the screen finishes only after the account is
        // created.
        TestEnv.waitFor(regist::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        // The result travels registration → login, and then login → provider list in signedIn.
        // Both hops are needed before cb is called.
        returnResult(login, regist);
        signedIn(login);
        // A successful sign-in also closes the provider list.
        assertTrue(providers.isFinishing());
        assertEquals(email, TelteriaAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void emailSignInRejectsBadAddressAndRemembersTheAccount() {
        // The account already exists and is signed out, so this test only signs in.
        String email = existingUser("password");
        Activity login = openLogin("password");
        // An address without "@" fails with the invalid-address message, and the screen stays
        // open.
        type(login, R.id.et_usermail, "not-an-address");
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.fui_invalid_email_address), snackbar(login));

        // The password typed above is still in its field, so only the address changes.
        type(login, R.id.et_usermail, email);
        login.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(login::isFinishing);
        signedIn(login);

        // the next sign-in offers the address: filled in, and a row of the drop-down
        login = openLogin("password");
        // After a successful sign-in, the next login screen is prefilled with both the last
        // account and its password.
        DropEditText field = login.findViewById(R.id.et_usermail);
        assertEquals(email, field.getText().toString());
        assertEquals("secret1", text(login, R.id.et_password));
        // Both fields are cleared so that the drop-down choice alone must refill them, password
        // included.
        type(login, R.id.et_usermail, "");
        type(login, R.id.et_password, "");
        chooseFromDropDown(field, email);
        assertEquals(email, field.getText().toString());
        assertEquals("secret1", text(login, R.id.et_password));
    }

    @Test
    public void emailSignInWithAnEmptyPasswordShowsTheError() {
        Activity login = openLogin("password");
        type(login, R.id.et_usermail, newEmail());
        type(login, R.id.et_password, "");
        login.findViewById(R.id.btn_login).performClick();
        // An empty password produces the general error rather than a password-specific message.
        assertEquals(login.getString(R.string.fui_general_error), snackbar(login));
        // The latest dialog must already be closed, so nothing is left covering the screen after
        // the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emailResetSendsTheMailAndConfirms() {
        String email = existingUser("password");
        Activity login = openLogin("password");
        type(login, R.id.et_usermail, email);
        login.findViewById(R.id.tv_wenti).performClick();
        Activity reset = start(login, com.albedor.sdk.wdauth.email.ResetActivity.class);
        // The address typed on the login screen is carried into the reset screen.
        assertEquals(email, text(reset, R.id.et_usermail));
        reset.findViewById(R.id.btn_reset).performClick();
        // Waits for both the server's record of the reset mail and the shown confirmation. Either
        // one alone could still be in flight when the other appears.
        TestEnv.waitFor(() -> TelteriaAuthHandler.lastOobEmail(email) != null && shownMessage() != null);
        assertEquals(reset.getString(R.string.fui_confirm_recovery_body, email), shownMessage());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button closes the confirmation and finishes the reset screen.
        TestEnv.waitFor(reset::isFinishing);
        // RESULT_FIRST_USER, not RESULT_OK, is what the reset screen hands back here.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(reset).getResultCode());
    }

    @Test
    public void phoneSignUpRejectsBadNumberThenSignsIn() {
        Activity login = openLogin("phone");
        login.findViewById(R.id.tv_regist).performClick();
        Activity regist = start(login, com.albedor.sdk.wdauth.phone.RegistActivity.class);
        // A five-digit number is rejected as an invalid phone number.
        type(regist, R.id.et_usertel, "12345");
        type(regist, R.id.et_password, "secret1");
        type(regist, R.id.et_password_confirm, "secret1");
        regist.findViewById(R.id.btn_regist).performClick();
        assertEquals(regist.getString(R.string.fui_invalid_phone_number), snackbar(regist));

        // An 11-digit number beginning with 139; the passwords typed above stay in place.
        String phone = newPhone();
        type(regist, R.id.et_usertel, phone);
        regist.findViewById(R.id.btn_regist).performClick();
        TestEnv.waitFor(regist::isFinishing);
        returnResult(login, regist);
        signedIn(login);
        assertEquals(phone, TelteriaAuth.getInstance().getCurrentUser().getPhone());
    }

    @Test
    public void phoneSignIn() {
        // Created with password secret1, which is then typed below.
        String phone = existingUser("phone");
        Activity login = openLogin("phone");
        type(login, R.id.et_usertel, phone);
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(login::isFinishing);
        signedIn(login);
        assertEquals(phone, TelteriaAuth.getInstance().getCurrentUser().getPhone());
    }

    @Test
    public void phoneResetBySmsCodeWithCountdown() {
        String phone = existingUser("phone");
        Activity login = openLogin("phone");
        type(login, R.id.et_usertel, phone);
        login.findViewById(R.id.tv_wenti).performClick();
        Activity reset = start(login, com.albedor.sdk.wdauth.phone.ResetActivity.class);
        TextView send = reset.findViewById(R.id.tv_send);
        send.performClick();
        // Sending the code disables the link, and waitFor polls until that happens.
        TestEnv.waitFor(() -> !send.isEnabled());
        assertEquals(reset.getString(R.string.fui_code_sent), snackbar(reset));
        // the resend link counts down 60 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        // After 58 of the 60 seconds, the link is still disabled and shows its countdown text.
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().startsWith("Resend in "));
        // Three more seconds passes the 60-second mark, so the link is enabled again with its
        // original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(send.isEnabled());
        assertEquals(reset.getString(R.string.send_sms), send.getText().toString());

        // The code is read from the server's record of the last SMS sent to this number.
        type(reset, R.id.et_code, TelteriaAuthHandler.lastSmsCode(phone));
        type(reset, R.id.et_password, "secret2");
        type(reset, R.id.et_password_confirm, "secret2");
        reset.findViewById(R.id.btn_reset).performClick();
        TestEnv.waitFor(reset::isFinishing);
        // Signing in with the new password shows that the reset took effect on the server.
        ok(TelteriaAuth.getInstance().signInWithPhoneAndPassword(phone, "secret2"));
    }

    @Test
    public void weChatAnswerWithCodeSignsIn() throws Exception {
        TestEnv.installWeChat();
        // Only "weixin" is listed, so its button sits at index 0.
        Activity weixin = clickInto(openProviders("weixin"), 0, WeixinAuthActivity.class);
        // Delivers the app's reply to the host activity with a code taken from SEQ, so each run
        // sends a code not sent before.
        TestEnv.answerWeChat(game, "wxcode" + SEQ.incrementAndGet());
        TestEnv.waitFor(weixin::isFinishing);
        signedIn(weixin);
        assertTrue(TelteriaAuth.getInstance().getCurrentUser().getProviders().contains("weixin"));
    }

    @Test
    public void weiboSignIn() {
        // Unlike WeChat, Weibo needs no install step for its button to appear.
        Activity weibo = clickInto(openProviders("weibo"), 0, WeiboAuthActivity.class);
        // The Weibo authorize screen is started by WeiboAuthActivity. Its button1 approves, and
        // that result is passed back.
        Activity authorize = start(weibo, WbAuthorizeActivity.class);
        authorize.findViewById(android.R.id.button1).performClick();
        returnResult(weibo, authorize);
        TestEnv.waitFor(weibo::isFinishing);
        signedIn(weibo);
        assertTrue(TelteriaAuth.getInstance().getCurrentUser().getProviders().contains("weibo"));
    }

    @Test
    public void logoutSignsOut() {
        // Creating the account signs it in, which gives logout something to clear.
        ok(TelteriaAuth.getInstance().createUserWithEmailAndPassword(newEmail(), "secret1"));
        assertNotNull(TelteriaAuth.getInstance().getCurrentUser());
        AuthUI.getInstance().logout();
        assertNull(TelteriaAuth.getInstance().getCurrentUser());
    }

    // --- helpers

    private MainActivity openProviders(String... names) {
        // With no names, the builder gets an empty list, and the screen falls back to the e-mail
        // button.
        AuthUI.getInstance().login(new AuthIntentBuilder().setAvailableProviders(Arrays.asList(names)), cb, game);
        // Picks up the list that login started from game and keeps it in providers for signedIn.
        providers = start(game, MainActivity.class);
        return providers;
    }

    /** The sign-in screen of provider ("password" or "phone"), opened from a list of just that provider. */
    private Activity openLogin(String provider) {
        // Any provider other than "phone" maps to the e-mail login screen.
        Class<? extends Activity> login = provider.equals("phone")
                ? com.albedor.sdk.wdauth.phone.LoginActivity.class : com.albedor.sdk.wdauth.email.LoginActivity.class;
        // Index 0, because the list holds only this one provider.
        return clickInto(openProviders(provider), 0, login);
    }

    /** Hands the screen's result to the provider list, which reports the sign-in. */
    private void signedIn(Activity screen) {
        returnResult(providers, screen);
        // Expects exactly one entry, so a test that already recorded "faild" cannot also pass
        // through here.
        assertEquals(Arrays.asList("success"), results);
    }

    /** A new account of provider ("password" or "phone") with password secret1, signed out again. */
    private static String existingUser(String provider) {
        boolean phone = provider.equals("phone");
        String account = phone ? newPhone() : newEmail();
        TelteriaAuth auth = TelteriaAuth.getInstance();
        // ok checks the creation task; the account is signed in until the logout below.
        ok(phone ? auth.createUserWithPhoneAndPassword(account, "secret1") : auth.createUserWithEmailAndPassword(account, "secret1"));
        // Leaves the account on the server but signed out, so the test begins at the login screen.
        AuthUI.getInstance().logout();
        return account;
    }

    private <T extends Activity> T clickInto(MainActivity main, int button, Class<T> cls) {
        ((ViewGroup) main.findViewById(R.id.btn_holder)).getChildAt(button).performClick();
        return start(main, cls);
    }

    private static List<String> buttonLabels(MainActivity main) {
        ViewGroup holder = main.findViewById(R.id.btn_holder);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Each child is read as a TextView, so the labels come back in button order.
            labels.add(((TextView) holder.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null while no dialog is showing, which lets waitFor poll until the message
        // appears.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Touches the field's arrow and picks the row showing account. */
    private static void chooseFromDropDown(DropEditText field, String account) {
        // x is one pixel inside the right edge, where the arrow is, and y is the vertical middle.
        float x = field.getWidth() - 1, y = field.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The drop-down is the last ListPopupWindow the application created.
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        ListAdapter adapter = popup.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built through the adapter so that the account text in each row can be read
            // and matched.
            View row = adapter.getView(i, null, popup.getListView());
            if (account.equals(((TextView) row.findViewById(R.id.account)).getText().toString())) {
                // Clicking the matching row should fill the fields and close the popup.
                popup.getListView().performItemClick(row, i, adapter.getItemId(i));
                assertFalse(popup.isShowing());
                return;
            }
        }
        // Reached only when no row shows the account.
        throw new AssertionError(account + " is not in the drop-down");
    }

    private static String newEmail() {
        return "signin" + SEQ.incrementAndGet() + "@example.com";
    }

    private static String newPhone() {
        // The modulo keeps the counter to eight digits, so the number is always eleven digits. For
        // example, 112345678 gives 13912345678.
        return String.format("139%08d", SEQ.incrementAndGet() % 100000000L);
    }
}
