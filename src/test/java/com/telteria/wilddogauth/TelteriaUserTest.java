/*
 * Tests TelteriaUser operations against the servers: profile, email, password and phone updates,
 * verifications, linking and unlinking providers, reauthentication, tokens and deletion. It reuses
 * TelteriaAuthTest's helpers, so each test starts signed out and signs out at the end. Results are
 * checked on auth.getCurrentUser(), by later sign-ins, and by asking the server's verifyIdToken
 * endpoint about a token.
 */
package com.telteria.wilddogauth;

import android.net.Uri;
import android.os.Parcel;

import com.telteria.wilddogauth.core.callback.TelteriaValueCallback;
import com.telteria.wilddogauth.core.credentialandprovider.TelteriaAuthProvider;
import com.telteria.wilddogauth.core.credentialandprovider.WeiXinAuthProvider;
import com.telteria.wilddogauth.core.exception.TelteriaAuthException;
import com.telteria.wilddogauth.core.net.Httptool;
import com.telteria.wilddogauth.core.request.UserProfileChangeRequest;
import com.telteria.wilddogauth.model.TelteriaUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.TelteriaAuthHandler;
import testsupport.TestEnv;

import static com.telteria.wilddogauth.TelteriaAuthTest.failure;
import static com.telteria.wilddogauth.TelteriaAuthTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TestEnv.ok;

/** Job 25: TelteriaUser operations change the account on the server and the local user. */
@RunWith(RobolectricTestRunner.class)
public class TelteriaUserTest {
    private TelteriaAuth auth;

    @Before
    public void setUp() {
        TestEnv.startServers();
        auth = TelteriaAuthTest.signedOutAuth();
    }

    @After
    public void tearDown() {
        TelteriaAuthTest.signOut(auth);
    }

    @Test
    public void profileEmailPasswordPhoneAndVerifications() {
        // Creating the account signs it in; this user object is the one updated below.
        TelteriaUser user = ok(auth.createUserWithEmailAndPassword(unique("u") + "@example.com", "pw-1")).getTelteriaUser();

        ok(user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Neko")
                .setPhotoUri(Uri.parse("https://img.example.com/neko.png")).build()));
        // The profile change shows on the current user without a reload.
        assertEquals("Neko", auth.getCurrentUser().getDisplayName());
        assertEquals("https://img.example.com/neko.png", auth.getCurrentUser().getPhotoUrl().toString());

        String email = unique("v") + "@example.com";
        // The sign-in at the end uses this new email together with pw-2.
        ok(user.updateEmail(email));
        assertEquals(email, auth.getCurrentUser().getEmail());
        ok(user.updatePassword("pw-2"));
        String phone = "+86" + (System.nanoTime() % 100000000000L);
        ok(user.updatePhone(phone));
        TelteriaUser current = auth.getCurrentUser();
        assertEquals(phone, current.getPhone());
        // A newly set phone starts unverified.
        assertFalse(current.isPhoneVerified());

        ok(current.sendEmailVerification());
        assertTrue(TelteriaAuthHandler.lastOobEmail(email).contains("Verify your email"));
        ok(current.sendPhoneVerification());
        // A wrong SMS code fails, the code the server sent succeeds, and reload() is needed before
        // isPhoneVerified reads true.
        assertTrue(failure(current.verifiyPhone("bad")) instanceof TelteriaAuthException);
        ok(current.verifiyPhone(TelteriaAuthHandler.lastSmsCode(phone)));
        ok(current.reload());
        assertTrue(auth.getCurrentUser().isPhoneVerified());

        // The old uid now signs in with the new email and password.
        assertEquals(user.getUid(), ok(auth.signInWithEmailAndPassword(email, "pw-2")).getTelteriaUser().getUid());
    }

    @Test
    public void profileRequestParcelTellsEmptyNameFromPhoto() {
        Parcel parcel = Parcel.obtain();
        new UserProfileChangeRequest.Builder().setDisplayName("")
                .setPhotoUri(Uri.parse("https://img.example.com/neko.png")).build().writeToParcel(parcel, 0);
        // Rewinds the parcel before reading it.
        parcel.setDataPosition(0);
        // The parcel holds an int (1 here), then the display name, which an empty name turns into
        // a null string, then the photo URI as text.
        assertEquals(1, parcel.readInt());
        assertNull(parcel.readString());
        assertEquals("https://img.example.com/neko.png", parcel.readString());
    }

    @Test
    public void linkUnlinkReauthenticateTokenAndDelete() {
        TelteriaUser anon = ok(auth.signInAnonymously()).getTelteriaUser();
        String email = unique("link") + "@example.com";
        // Linking an email credential keeps the anonymous uid and clears the anonymous flag.
        TelteriaUser linked = ok(anon.linkWithCredential(TelteriaAuthProvider.getEmailCredential(email, "pw-3"))).getTelteriaUser();
        assertEquals(anon.getUid(), linked.getUid());
        assertFalse(linked.isAnonymous());

        TelteriaUser both = ok(linked.linkWithCredential(WeiXinAuthProvider.getCredential(unique("wx")))).getTelteriaUser();
        // Providers are listed in the order they were linked.
        assertEquals(Arrays.asList("password", "weixin"), both.getProviders());
        ok(both.unlink("weixin"));
        // reload() refreshes the current user before its providers are read.
        ok(both.reload());
        assertEquals(Collections.singletonList("password"), auth.getCurrentUser().getProviders());

        assertTrue(failure(both.reauthenticate(TelteriaAuthProvider.getEmailCredential(email, "wrong3"))) instanceof TelteriaAuthException);
        ok(both.reauthenticate(TelteriaAuthProvider.getEmailCredential(email, "pw-3")));

        // getToken(true) asks for a fresh token.
        String token = ok(auth.getCurrentUser().getToken(true)).getToken();
        assertTrue(tokenIsValid(token));
        ok(auth.getCurrentUser().delete());
        // Deleting the account signs the user out on a later looper pass.
        TestEnv.waitFor(() -> auth.getCurrentUser() == null);
        assertFalse(tokenIsValid(token));
        // Both a forced and a cached token request fail on the deleted user object.
        assertTrue(failure(both.getToken(true)) instanceof TelteriaAuthException);
        assertTrue(failure(both.getToken(false)) instanceof TelteriaAuthException);
        failure(auth.signInWithEmailAndPassword(email, "pw-3"));
    }

    /** The server's verifyIdToken answer, as TelteriaLogin asks it. */
    private static boolean tokenIsValid(String token) {
        // An array lets the anonymous callback store the reply; it is read right after the call,
        // so the callback must have run by then.
        final JSONObject[] reply = new JSONObject[1];
        Httptool.postWithPayload("https://auth.telteria.com/v2/" + TelteriaAuth.getAppId() + "/auth/verifyIdToken",
                Collections.singletonMap("idToken", token), new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        reply[0] = json;
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        // A failed request fails the test instead of returning false.
                        throw new AssertionError(errMsg);
                    }
                });
        // Returns the server's isValid flag, or false when it is missing.
        return reply[0].optBoolean("isValid");
    }
}
