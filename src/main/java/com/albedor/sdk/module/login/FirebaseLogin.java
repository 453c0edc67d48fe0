/*
 * Wraps Firebase authentication as a process-wide singleton that turns a sign-in into a fresh ID
 * token. login reuses a user who is already signed in, or launches the FirebaseUI sign-in screen
 * with request code 20001, whose result the host activity must pass to onActivityResult. m_isLogin
 * and m_cb hold the one running attempt. loginSuccess or loginFaild reports to m_cb and then
 * clears both, so a new login can start.
 */
package com.albedor.sdk.module.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.orhanobut.logger.Logger;

import java.util.Arrays;

public class FirebaseLogin {
    private static FirebaseLogin m_instance = null;
    /**
     * True from the start of login until its outcome is reported; while it is true, further login
     * calls return false.
     */
    private boolean m_isLogin = false;
    private IFirebaseLoginCallBack m_cb = null;

    public interface  IFirebaseLoginCallBack {
        void onSuccess(String idToken);
        void onFaild();
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static synchronized FirebaseLogin getInstance() {
        if (m_instance == null) {
            synchronized (FirebaseLogin.class) {
                if (m_instance == null) {
                    m_instance = new FirebaseLogin();
                }
            }
        }
        return m_instance;
    }

    private FirebaseLogin() {
    }

    /**
     * Uses the SDK's stored context, which must be an Activity when no user is signed in, because
     * the sign-in screen is started from it.
     */
    public boolean login(IFirebaseLoginCallBack cb) {
        return login(cb, FenneTra.getInstance().getContext());
    }

    public boolean login(IFirebaseLoginCallBack cb, Context context) {
        boolean result = false;

        // Returns false while another attempt is running; the new callback is not stored.
        if (m_isLogin) {
            Logger.w("a login instance is running!!");
        } else {
            m_isLogin = true;
            m_cb = cb;

            FirebaseApp.initializeApp(context);
            final FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            // A user signed in earlier skips the UI and goes straight to fetching a token.
            if (user != null) {
                loginSuccess(user);
            } else {
                ((Activity)context).startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(
                                        Arrays.asList(
                                                new AuthUI.IdpConfig.Builder("password").build(),
                                                new AuthUI.IdpConfig.Builder("google.com").build(),
                                                new AuthUI.IdpConfig.Builder("facebook.com").build()))
                                .setLogo(FenneTra.getInstance().getLogo())
                                .setTosUrl(context.getResources().getString(R.string.tos_url))
                                .setPrivacyPolicyUrl(context.getResources().getString(R.string.pp_url))
                                .build(),
                        20001);
            }
            // true only means the attempt started; the outcome comes later through the callback.
            result = true;
        }

        return result;
    }

    private void loginSuccess(FirebaseUser user) {
        if (m_cb != null) {
            // getIdToken(true) forces a refresh instead of returning a cached token. The state is
            // cleared only after onSuccess returns, so a listener that starts a new login from
            // inside it is refused.
            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> taskResult) {
                    if (taskResult.isSuccessful()) {
                        GetTokenResult result = taskResult.getResult();
                        m_cb.onSuccess(result.getToken());
                        m_isLogin = false;
                        m_cb = null;
                    } else {
                        loginFaild();
                    }
                }
            });
        }
    }

    /**
     * Does nothing once the attempt has already been reported, since m_cb is null then.
     */
    private void loginFaild() {
        if (m_cb != null) {
            m_cb.onFaild();
            m_isLogin = false;
            m_cb = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive when no attempt is running, are
        // ignored. Any result other than RESULT_OK, such as the user backing out, counts as
        // failure.
        if (requestCode == 20001) {
            if (m_isLogin) {
                IdpResponse response = IdpResponse.fromResultIntent(data);
                if (resultCode == Activity.RESULT_OK) {
                    final FirebaseAuth auth = FirebaseAuth.getInstance();
                    FirebaseUser user = auth.getCurrentUser();
                    if (user != null) {
                        Logger.d("firebase login success uid=%s", user.getUid());
                        loginSuccess(user);
                    } else {
                        if (response != null) {
                            Logger.d("firebase login faild resultCode=%d errno=%d", resultCode, response.getErrorCode());
                        } else {
                            Logger.d("firebase login faild resultCode=%d response == null", resultCode);
                        }
                        loginFaild();
                    }
                } else {
                    loginFaild();
                }
            }
        }
    }

    /**
     * The context must be a FragmentActivity; sign-out is skipped when no user is signed in.
     */
    public void logout(Context context) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            AuthUI.getInstance()
                    .signOut((FragmentActivity)context);
        }
    }

    /**
     * Returns null when no user is signed in.
     */
    public FirebaseUser getCurrentUser(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        return auth.getCurrentUser();
    }
}
