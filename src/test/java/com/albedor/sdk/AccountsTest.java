/*
 * Drives the SDK through the game's MainActivity under Robolectric and checks what a player sees
 * after a first anonymous login. startAsGuest sets the backend country, resets the SDK and logs
 * in. startGame installs listeners that append to the shared events, logins, binds and switches
 * lists, and each test waits on the sizes of those lists. Screens are started from the activity
 * that launched them, and returnResult hands their results back, so the sign-in helpers need the
 * activity that asked. The lists outlive a restart through startGame, so a login after a restart
 * shows up as logins index 1.
 */
package com.albedor.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.sdk.i.IExitListener;
import com.albedor.sdk.i.ILogHookListener;
import com.albedor.sdk.i.ILoginListener;
import com.albedor.sdk.module.login.FirebaseLogin;
import com.albedor.sdk.module.login.LoginUserData;
import com.albedor.sdk.module.login.TelteriaLogin;
import com.albedor.sdk.module.usercenter.ProfileActivity;
import com.albedor.sdk.util.Storage;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.firebase.ui.auth.SignInActivity;
import com.fennetra.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import standin.BackendHandler;
import standin.TelteriaAuthHandler;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestEnv.returnResult;
import static testsupport.TestEnv.snackbar;
import static testsupport.TestEnv.start;
import static testsupport.TestEnv.text;
import static testsupport.TestEnv.type;

/**
 * Jobs 3, 4, 5, 8, 12, 13 and the auto login of job 2: the user centre, binding and switching
 * accounts, the exit hook, the logo and the forwarding of results, after a first start as a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100000000L);

    /**
     * Replaced by every startGame, so after a restart it points at the new activity while screens
     * opened earlier keep the old one.
     */
    private MainActivity game;
    /**
     * Holds afterSignUp hooks and, in the exit test, the exit outcomes, in call order; the exact
     * lists asserted depend on that order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Index 0 is the guest login from startAsGuest; index 1 is the login after a later restart or
     * switch.
     */
    private final List<LoginUserData> logins = new ArrayList<>();
    /**
     * A size of 1 marks a finished bind, and an empty list after a refused bind shows that no bind
     * callback fired.
     */
    private final List<LoginUserData> binds = new ArrayList<>();
    private final List<LoginUserData> switches = new ArrayList<>();
    /**
     * Account id of the first anonymous login. Binds and silent logins after a restart are
     * expected to keep it, and switches to change it.
     */
    private String guest;

    @After
    public void tearDown() {
        // Drops the country set by startAsGuest so the next test does not inherit it.
        System.clearProperty("standin.country");
    }

    @Test
    public void userCentreShowsTheGuestAndOnlyWarnsOnSwitch() {
        startAsGuest("0");
        ProfileActivity profile = openUserCentre();
        // The account row shows the guest id behind a "uid:" prefix, and a guest also gets the
        // anonymous name, the anonymous picture and an open bind section.
        assertEquals("uid:" + guest, text(profile, R.id.account));
        assertEquals(profile.getString(R.string.anonymous), text(profile, R.id.user_name));
        assertEquals(R.drawable.anon_user_48dp, drawableOf(profile, R.id.user_profile_picture));
        assertNotNull(profile.findViewById(R.id.bind_layout));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.txt_bind).getVisibility());

        // For a guest, switch only shows the switch_warning dialog: no activity is started, and
        // once back has closed the centre no switch callback has fired.
        profile.findViewById(R.id.txt_switch).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(profile.getString(R.string.switch_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(profile).getNextStartedActivity());

        profile.findViewById(R.id.back).performClick();
        assertTrue(profile.isFinishing());
        assertTrue(switches.isEmpty());
    }

    @Test
    public void bindInChinaSignsUpWithTelteriaAndLaterSignsInWithoutAScreen() {
        // Country "1" sends binding through the Telteria sign-up screens rather than Firebase, as
        // the screens opened below show.
        startAsGuest("1");
        // Signs the guest out of Telteria auth and waits until no current user is left, so the
        // bind has to go through sign-up.
        com.albedor.sdk.wdauth.AuthUI.getInstance().logout();
        TestEnv.waitFor(() -> TelteriaLogin.getInstance().getCurrentUser() == null);
        ProfileActivity profile = openUserCentre();
        profile.findViewById(R.id.txt_bind).performClick();

        // Child 0 of the provider button holder leads to email registration.
        com.albedor.sdk.wdauth.MainActivity providers = start(profile, com.albedor.sdk.wdauth.MainActivity.class);
        ((ViewGroup) providers.findViewById(R.id.btn_holder)).getChildAt(0).performClick();
        Activity regist = start(providers, com.albedor.sdk.wdauth.email.RegistActivity.class);
        String email = newEmail();
        type(regist, R.id.et_usermail, email);
        type(regist, R.id.et_password, "secret1");
        type(regist, R.id.et_password_confirm, "secret1");
        regist.findViewById(R.id.btn_regist).performClick();
        // Registration ends asynchronously, so the screen must finish before its result goes back
        // to the provider list; the bind then completes with one callback.
        TestEnv.waitFor(regist::isFinishing);
        returnResult(providers, regist);
        TestEnv.waitFor(() -> binds.size() == 1);

        // The bind keeps the guest's account id, stores the Telteria type, fires afterSignUp once,
        // removes the bind section and shows the email.
        assertEquals(guest, binds.get(0).account);
        assertEquals(Account.ACCOUNT_TYPE_TELTERIA, accountType());
        assertEquals(Arrays.asList("afterSignUp"), events);
        assertNull(profile.findViewById(R.id.bind_layout));
        assertEquals(email, text(profile, R.id.txt_mail));

        // After a restart, the same Telteria user signs in without any screen and is reported with
        // the guest id and the email as display name.
        startGame();
        FenneTra.getInstance().login();
        TestEnv.waitFor(() -> logins.size() == 2);
        assertEquals(guest, logins.get(1).account);
        assertEquals(email, logins.get(1).displayName);
        assertNull(shadowOf(game).getNextStartedActivity());

        // a token check that fails at the server fails the sign-in, and the next one goes on
        TelteriaAuthHandler.failNext("verifyIdToken");
        // Outcomes in arrival order: the failed verifyIdToken call must give "faild" first, then
        // the next login "token".
        List<String> outcomes = new ArrayList<>();
        TelteriaLogin.ITelteriaLoginCallBack cb = new TelteriaLogin.ITelteriaLoginCallBack() {
            @Override
            public void onSuccess(String token) {
                outcomes.add("token");
            }

            @Override
            public void onFaild() {
                outcomes.add("faild");
            }
        };
        // login returns true on accepting the request; the outcome comes later through cb, so each
        // call waits for it before the next one.
        assertTrue(TelteriaLogin.getInstance().login(cb, game));
        TestEnv.waitFor(() -> outcomes.size() == 1);
        assertTrue(TelteriaLogin.getInstance().login(cb, game));
        TestEnv.waitFor(() -> outcomes.size() == 2);
        assertEquals(Arrays.asList("faild", "token"), outcomes);
    }

    @Test
    public void bindElsewhereUsesFirebaseAndShowsTheGamesLogo() {
        startAsGuest("0");
        // Set before the centre opens; the Firebase sign-in screen then shows this drawable as its
        // icon, compared by resource id.
        FenneTra.getInstance().setLogo(R.drawable.weixin_48px);
        ProfileActivity profile = openUserCentre();
        profile.findViewById(R.id.txt_bind).performClick();
        SignInActivity screen = openFirebaseSignIn(profile);
        assertEquals(R.drawable.weixin_48px, drawableOf(screen, android.R.id.icon));
        String email = newEmail();
        signIn(profile, screen, email);
        TestEnv.waitFor(() -> binds.size() == 1);

        assertEquals(guest, binds.get(0).account);
        // A Firebase bind keeps the guest id, stores the Firebase type, and shows the mail icon as
        // the user's source.
        assertEquals(Account.ACCOUNT_TYPE_FIREBASE, accountType());
        assertEquals(Arrays.asList("afterSignUp"), events);
        assertNull(profile.findViewById(R.id.bind_layout));
        assertEquals(email, text(profile, R.id.txt_mail));
        assertEquals(R.drawable.mail_48px, drawableOf(profile, R.id.user_from));
    }

    @Test
    public void alreadyBoundIdentityGetsItsOwnMessageAndSignsOut() {
        startAsGuest("0");
        ProfileActivity profile = openUserCentre();
        // With "3" as the next /bind/index answer, the bind ends in the the_account_alreay_bind
        // snackbar. No bind callback fires, the anonymous type stays, Firebase is signed out and
        // the bind section is still offered.
        BackendHandler.failNext("/bind/index", "3");
        profile.findViewById(R.id.txt_bind).performClick();
        signIn(profile, openFirebaseSignIn(profile), newEmail());
        TestEnv.waitFor(() -> snackbar(profile) != null);

        assertEquals(profile.getString(R.string.the_account_alreay_bind), snackbar(profile));
        assertTrue(binds.isEmpty());
        assertEquals(Account.ACCOUNT_TYPE_ANONYMOUS, accountType());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(profile.findViewById(R.id.bind_layout));
    }

    @Test
    public void bindRetriesOnceWhenTheBackendRefusesTheToken() {
        startAsGuest("0");
        ProfileActivity profile = openUserCentre();
        // With "4" as the next /bind/index answer, the bind still completes once with the Firebase
        // type, and no further screen is started to get there.
        BackendHandler.failNext("/bind/index", "4");
        profile.findViewById(R.id.txt_bind).performClick();
        signIn(profile, openFirebaseSignIn(profile), newEmail());
        TestEnv.waitFor(() -> binds.size() == 1);
        assertEquals(Account.ACCOUNT_TYPE_FIREBASE, accountType());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void switchSignsInAgainAndReportsTheOtherAccount() {
        startAsGuest("0");
        // Once bound, switch opens the Firebase sign-in directly. Signing in with another email is
        // reported as a switch, not a bind, with an account id other than the guest's, and the
        // centre closes.
        ProfileActivity profile = bindWithFirebase(newEmail());
        profile.findViewById(R.id.txt_switch).performClick();
        String other = newEmail();
        signIn(profile, openFirebaseSignIn(profile), other);
        TestEnv.waitFor(() -> switches.size() == 1);

        LoginUserData data = switches.get(0);
        assertEquals(Account.ACCOUNT_TYPE_FIREBASE, data.accountType);
        assertEquals(other, data.displayName);
        assertNotEquals(guest, data.account);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void weChatUsersSwitchToTheirOwnAccounts() throws Exception {
        startAsGuest("1");
        com.albedor.sdk.wdauth.AuthUI.getInstance().logout();
        TestEnv.waitFor(() -> TelteriaLogin.getInstance().getCurrentUser() == null);
        // WeChat is set up before the centre opens; both the bind and the switch below then use
        // the WeChat provider with different codes.
        TestEnv.installWeChat();
        ProfileActivity profile = openUserCentre();
        profile.findViewById(R.id.txt_bind).performClick();
        // Each sign-in uses a new code from SEQ; the second, different code must give an account
        // other than the guest's.
        signInWithWeChat(profile, "wxcode" + SEQ.incrementAndGet());
        TestEnv.waitFor(() -> binds.size() == 1);

        profile.findViewById(R.id.txt_switch).performClick();
        signInWithWeChat(profile, "wxcode" + SEQ.incrementAndGet());
        TestEnv.waitFor(() -> switches.size() == 1);
        assertNotEquals(guest, switches.get(0).account);

        // the game signs in again after the switch: the same WeChat user, the same account
        FenneTra.getInstance().login();
        TestEnv.waitFor(() -> logins.size() == 2);
        // The login after the switch reports the switched account, not the guest.
        assertEquals(switches.get(0).account, logins.get(1).account);
    }

    @Test
    public void laterStartWithFirebaseSignsInWithoutAScreen() {
        startAsGuest("0");
        String email = newEmail();
        bindWithFirebase(email);

        startGame();
        FenneTra.getInstance().login();
        TestEnv.waitFor(() -> logins.size() == 2);
        assertEquals(guest, logins.get(1).account);
        // The login after a restart keeps the guest id but reports the Firebase type and the
        // email, and starts no screen.
        assertEquals(Account.ACCOUNT_TYPE_FIREBASE, logins.get(1).accountType);
        assertEquals(email, logins.get(1).displayName);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void exitHookForAGuestOffersBindExitAndCancel() {
        startAsGuest("0");
        IExitListener exit = new IExitListener() {
            @Override
            public void onSuccess() {
                events.add("exit");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
        // For a guest, exitGameHook returns true and shows the exit_tips dialog; neutral leads to
        // onSuccess ("exit") and negative to onCancel ("cancel").
        assertTrue(FenneTra.getInstance().exitGameHook(game, exit));
        clickExitDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(FenneTra.getInstance().exitGameHook(game, exit));
        clickExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("exit", "cancel"), events);

        // bind, then exit: the sign-in result comes back through the game's activity
        assertTrue(FenneTra.getInstance().exitGameHook(game, exit));
        // Positive starts the Firebase sign-in from the game activity, so the result goes back
        // there. The bind then shows the success toast, and afterSignUp comes before the final
        // onSuccess, making four events.
        clickExitDialog(DialogInterface.BUTTON_POSITIVE);
        signIn(game, openFirebaseSignIn(game), newEmail());
        TestEnv.waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("exit", "cancel", "afterSignUp", "exit"), events);
        assertEquals(1, binds.size());
        assertEquals(game.getString(R.string.bind_account_success), ShadowToast.getTextOfLatestToast());

        // Once the account is bound, exitGameHook returns false.
        assertFalse(FenneTra.getInstance().exitGameHook(game, exit));
    }

    @Test
    public void permissionResultsReachTheWaitingRequestThroughTheSdk() {
        startAsGuest("0");
        ProfileActivity profile = openUserCentre();
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        // The request comes from the profile activity, and Robolectric records both permissions as
        // one request.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(profile, asked, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                events.add("granted");
            }

            @Override
            public void onDenied(String permission) {
                events.add("denied " + permission);
            }
        });
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(profile).getLastRequestedPermission().requestedPermissions));

        // A mixed result fed to the profile activity reaches the waiting action: the one denial
        // calls onDenied for ACCESS_FINE_LOCATION, and onGranted never fires.
        profile.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("denied " + Manifest.permission.ACCESS_FINE_LOCATION), events);
    }

    /** A first start of the game: it inits the SDK and signs in as a guest. */
    private void startAsGuest(String country) {
        // Set before the SDK starts, so init and login see it; tearDown clears it.
        System.setProperty("standin.country", country);
        // This reset also names FirebaseLogin and TelteriaLogin, which startGame's own reset does
        // not; the later-start tests rely on a sign-in outlasting that plain reset.
        TestEnv.resetSdk(FirebaseLogin.class, TelteriaLogin.class);
        startGame();
        FenneTra.getInstance().login();
        TestEnv.waitFor(() -> logins.size() == 1);
        // Taken from the first login so later asserts can compare bound, switched and restarted
        // accounts against it.
        guest = logins.get(0).account;
    }

    /** Opens the game's activity with a fresh SDK (as on a new start of the app) and inits it. */
    private void startGame() {
        TestEnv.resetSdk();
        // The launch intent for the app's own package starts MainActivity as a launcher would, and
        // setup takes it through create, start and resume.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        game = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TestEnv.initSdk(game);
        // Any login error fails the test at once through the AssertionError.
        FenneTra.getInstance().setLoginCallback(new ILoginListener() {
            @Override
            public void onSuccess(LoginUserData data) {
                logins.add(data);
            }

            @Override
            public void onSwitchAccount(LoginUserData data) {
                switches.add(data);
            }

            @Override
            public void onBindAccount(LoginUserData data) {
                binds.add(data);
            }

            @Override
            public void onError(int errorCode) {
                throw new AssertionError("login error " + errorCode);
            }
        });
        // Only afterSignUp is recorded; purchase hooks are ignored in these tests.
        FenneTra.getInstance().addLogHookListener(new ILogHookListener() {
            @Override
            public void afterSignUp() {
                events.add("afterSignUp");
            }

            @Override
            public void afterPurchase(String price, String currencyCode, String productId) {
            }
        });
    }

    /**
     * Binds the guest to the given Firebase email and returns the centre, still open, for tests
     * that go on to switch or restart.
     */
    private ProfileActivity bindWithFirebase(String email) {
        ProfileActivity profile = openUserCentre();
        profile.findViewById(R.id.txt_bind).performClick();
        signIn(profile, openFirebaseSignIn(profile), email);
        TestEnv.waitFor(() -> binds.size() == 1);
        return profile;
    }

    private ProfileActivity openUserCentre() {
        // showUserCenter must accept the call; TestEnv.start then gives the ProfileActivity
        // started from game.
        assertTrue(FenneTra.getInstance().showUserCenter());
        return start(game, ProfileActivity.class);
    }

    private SignInActivity openFirebaseSignIn(Activity from) {
        return start(from, SignInActivity.class);
    }

    /** Fills the Firebase sign-in screen and hands its result back to the activity that asked. */
    private void signIn(Activity from, SignInActivity screen, String email) {
        // text1, text2 and edit take the email, a fixed password and a display name; button1
        // submits, then returnResult passes the screen's result to from.
        type(screen, android.R.id.text1, email);
        type(screen, android.R.id.text2, "secret1");
        type(screen, android.R.id.edit, "Player");
        screen.findViewById(android.R.id.button1).performClick();
        returnResult(from, screen);
    }

    /** Picks WeChat on the Telteria sign-in screens from opened and lets WeChat answer with code. */
    private void signInWithWeChat(Activity from, String code) {
        com.albedor.sdk.wdauth.MainActivity providers = start(from, com.albedor.sdk.wdauth.MainActivity.class);
        ((ViewGroup) providers.findViewById(R.id.btn_holder)).getChildAt(2).performClick();
        Activity weixin = start(providers, com.albedor.sdk.wdauth.WeixinAuthActivity.class);
        TestEnv.answerWeChat(game, code);
        TestEnv.waitFor(weixin::isFinishing);
        returnResult(providers, weixin);
    }

    private void clickExitDialog(int which) {
        // Checks that the latest alert is the exit_tips dialog. Waiting for it to close means the
        // next hook call's dialog becomes the latest.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.exit_tips), shadowOf(dialog).getMessage().toString());
        dialog.getButton(which).performClick();
        TestEnv.waitFor(() -> !dialog.isShowing());
    }

    private static String accountType() {
        return Storage.getInstance().getAppData("fragon_account_type");
    }

    private static int drawableOf(Activity a, int id) {
        // Resource id the ImageView's drawable was built from, so pictures are compared by id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String newEmail() {
        return "player" + SEQ.incrementAndGet() + "@example.com";
    }
}
