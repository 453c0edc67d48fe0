/*
 * Tests TelteriaAuth against the servers TestEnv starts. It covers email and phone accounts,
 * provider lookup, password resets by email and SMS, anonymous, WeiXin and custom-token sign-ins,
 * auth state listeners and resuming a saved session. Every test starts from signedOutAuth() and
 * signs out in tearDown. Tasks are awaited through TestEnv.ok and failure(), which keep pumping
 * the main looper until the task completes. unique() builds addresses from nanoTime so each test
 * creates fresh accounts. The static helpers here are also used by TelteriaUserTest.
 */
package com.telteria.wilddogauth;

import android.content.Intent;
import android.os.Looper;

import com.albedor.sdk.util.Config;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.credentialandprovider.TelteriaAuthProvider;
import com.telteria.wilddogauth.core.credentialandprovider.WeiXinAuthProvider;
import com.telteria.wilddogauth.core.exception.TelteriaAuthException;
import com.telteria.wilddogauth.model.TelteriaUser;
import com.telteria.wilddogcore.TelteriaApp;
import com.telteria.wilddogcore.TelteriaOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import standin.TelteriaAuthHandler;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestEnv.ok;

/** Job 24 (TelteriaAuth sign-up/sign-in, providers, resets, sign-out, listeners, saved session) and 26. */
@RunWith(RobolectricTestRunner.class)
public class TelteriaAuthTest {
    private TelteriaAuth auth;

    @Before
    public void setUp() {
        TestEnv.startServers();
        auth = signedOutAuth();
    }

    @After
    public void tearDown() {
        signOut(auth);
    }

    /** TelteriaApp set up as AuthUI does it, with no user signed in. */
    static TelteriaAuth signedOutAuth() {
        // Initialises TelteriaApp with the sync URL from Config; getInstance then returns the auth
        // tied to that app.
        TelteriaApp.initializeApp(RuntimeEnvironment.getApplication(),
                new TelteriaOptions.Builder().setSyncUrl(Config.telteriaUrl).build());
        TelteriaAuth auth = TelteriaAuth.getInstance();
        // Signs out any user left over from an earlier test.
        signOut(auth);
        return auth;
    }

    static void signOut(TelteriaAuth auth) {
        if (auth.getCurrentUser() != null) {
            auth.signOut();
        }
        // Idling runs queued main-looper work, such as listener notifications, even when nobody
        // was signed in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Exception failure(Task<?> task) {
        // Waits for the task, asserts that it failed and returns the exception so callers can
        // check its type or code.
        TestEnv.waitFor(task::isComplete);
        assertFalse(task.isSuccessful());
        return task.getException();
    }

    static String unique(String prefix) {
        // The nanoTime suffix makes each call return a different string.
        return prefix + System.nanoTime();
    }

    @Test
    public void emailAccountSignsUpInAndOut() {
        String email = unique("mail") + "@example.com";
        List<String> heard = new ArrayList<>();
        // Records the uid, or null when signed out, for each notification.
        TelteriaAuth.AuthStateListener listener = a -> heard.add(a.getCurrentUser() == null ? null : a.getCurrentUser().getUid());
        auth.addAuthStateListener(listener);
        try {
            // Creating the account also signs the new user in, as the third check shows.
            TelteriaUser created = ok(auth.createUserWithEmailAndPassword(email, "secret1")).getTelteriaUser();
            assertEquals(email, created.getEmail());
            assertEquals("password", created.getProviderId());
            assertEquals(created.getUid(), auth.getCurrentUser().getUid());

            assertEquals(Collections.singletonList("password"), ok(auth.fetchProvidersForEmail(email)).getProviders());
            TelteriaAuthException none = (TelteriaAuthException) failure(auth.fetchProvidersForEmail(unique("nobody") + "@example.com"));
            // An email with no account fails with the error code "provide_erro".
            assertEquals("provide_erro", none.getErrorCode());

            ok(auth.sendPasswordResetEmail(email));
            // lastOobEmail returns the message the server sent to that address.
            assertTrue(TelteriaAuthHandler.lastOobEmail(email).contains("Reset your password"));

            auth.signOut();
            assertNull(auth.getCurrentUser());
            // A wrong password fails and leaves no user signed in.
            assertTrue(failure(auth.signInWithEmailAndPassword(email, "wrong1")) instanceof TelteriaAuthException);
            assertNull(auth.getCurrentUser());
            assertEquals(created.getUid(), ok(auth.signInWithEmailAndPassword(email, "secret1")).getTelteriaUser().getUid());

            // added (whatever state), signed up, signed out, signed in
            TestEnv.waitFor(() -> heard.size() >= 4);
            // The first entry depends on the state at the moment of adding, so only the next three
            // are compared.
            assertEquals(java.util.Arrays.asList(created.getUid(), null, created.getUid()), heard.subList(1, 4));
        } finally {
            auth.removeAuthStateListener(listener);
        }
    }

    @Test
    public void listenersMayRemoveThemselvesWhenNotified() {
        List<String> heard = new ArrayList<>();
        // Two listeners that each remove themselves inside the callback; both must still be
        // notified.
        for (int i = 0; i < 2; i++) {
            auth.addAuthStateListener(new TelteriaAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(TelteriaAuth a) {
                    if (a.getCurrentUser() != null) {
                        heard.add(a.getCurrentUser().getUid());
                        a.removeAuthStateListener(this);
                    }
                }
            });
        }
        // Delivers the notifications that come with adding, while signed out, which the listeners
        // ignore.
        shadowOf(Looper.getMainLooper()).idle();
        ok(auth.signInAnonymously());
        TestEnv.waitFor(() -> heard.size() == 2);
    }

    @Test
    public void instanceKeepsItsAppWhenAnotherIsLookedUp() {
        String email = unique("app") + "@example.com";
        // A second app is initialised and looked up; auth must keep its original app, so the
        // account is created on the Config URL.
        TelteriaApp.initializeApp(RuntimeEnvironment.getApplication(),
                new TelteriaOptions.Builder().setSyncUrl("https://other.telteria.com").build());
        TelteriaAuth.getInstance();
        try {
            ok(auth.createUserWithEmailAndPassword(email, "secret3"));
        } finally {
            // Restores the default app for the lookup below and for tearDown.
            signedOutAuth();
        }
        assertEquals(Collections.singletonList("password"), ok(auth.fetchProvidersForEmail(email)).getProviders());
    }

    @Test
    public void phonePasswordIsResetBySmsCode() {
        // nanoTime mod 10^11 gives up to 11 digits after +86.
        String phone = "+86" + (System.nanoTime() % 100000000000L);
        ok(auth.createUserWithPhoneAndPassword(phone, "old-pass"));
        assertEquals(phone, auth.getCurrentUser().getPhone());

        ok(auth.sendPasswordResetSms(phone));
        String code = TelteriaAuthHandler.lastSmsCode(phone);
        // Picks a code that is sure to differ from the real one, so this confirmation must fail.
        assertTrue(failure(auth.confirmPasswordResetSms(phone, code.equals("000000") ? "111111" : "000000", "new-pass"))
                instanceof TelteriaAuthException);
        ok(auth.confirmPasswordResetSms(phone, code, "new-pass"));

        // After the reset, the old password is rejected.
        failure(auth.signInWithPhoneAndPassword(phone, "old-pass"));
        ok(auth.signInWithPhoneAndPassword(phone, "new-pass"));
        // The credential path and reauthenticate also accept the new password.
        TelteriaUser user = ok(auth.signInWithCredential(TelteriaAuthProvider.getPhoneCredential(phone, "new-pass"))).getTelteriaUser();
        assertEquals(phone, user.getPhone());
        ok(user.reauthenticate(TelteriaAuthProvider.getPhoneCredential(phone, "new-pass")));
    }

    @Test
    public void anonymousThirdPartyAndCustomTokenSignIns() {
        assertTrue(ok(auth.signInAnonymously()).getTelteriaUser().isAnonymous());

        String code = unique("wx");
        TelteriaUser wx = ok(auth.signInWithCredential(WeiXinAuthProvider.getCredential(code))).getTelteriaUser();
        assertEquals("weixin", wx.getProviderId());
        // The same WeiXin code signs in to the same uid again.
        assertEquals(wx.getUid(), ok(auth.signInWithCredential(WeiXinAuthProvider.getCredential(code))).getTelteriaUser().getUid());

        String uid = unique("game-");
        // The token is URL-safe Base64 of JSON carrying the uid, which comes back as the user's
        // uid.
        String token = Base64.getUrlEncoder().encodeToString(("{\"uid\":\"" + uid + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(uid, ok(auth.signInWithCustomToken(token)).getTelteriaUser().getUid());
        // A token that is not in this form fails.
        assertTrue(failure(auth.signInWithCustomToken("not-a-token")) instanceof TelteriaAuthException);
    }

    @Test
    public void savedSessionResumesUntilTokenExpiredBroadcast() {
        String email = unique("session") + "@example.com";
        TelteriaUser user = ok(auth.createUserWithEmailAndPassword(email, "secret2")).getTelteriaUser();

        // an app restart: nothing in memory, the saved session brings the user back
        TelteriaAuth.setTelteriaUser(null);
        // With nothing in memory, resumeSession restores the user from saved state.
        TelteriaAuthManager.getInstance().resumeSession();
        assertEquals(user.getUid(), auth.getCurrentUser().getUid());
        assertEquals(email, auth.getCurrentUser().getEmail());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telteria.auth.tokenexpired"));
        // The broadcast clears the user on another pass of the looper, hence the wait; afterwards
        // resumeSession restores nothing, so the saved session was cleared too.
        TestEnv.waitFor(() -> auth.getCurrentUser() == null);
        TelteriaAuthManager.getInstance().resumeSession();
        assertNull(auth.getCurrentUser());
    }
}
