/*
 * Stand-in for FirebaseUI's AuthUI (com.firebase.ui.auth): builds the Intent of the sign-in
 * screen (here SignInActivity, a plain e-mail/password screen) and signs the user out of
 * Firebase Auth.
 */
package com.firebase.ui.auth;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Intent of the sign-in screen from the chosen providers, logo and links, and signs the
 * user out.
 */
public class AuthUI {
    static final int NO_LOGO = -1;

    private final FirebaseApp mApp;

    private AuthUI(FirebaseApp app) {
        mApp = app;
    }

    public static AuthUI getInstance() {
        return new AuthUI(FirebaseApp.getInstance());
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs out of Firebase Auth only and returns an already finished Task, unlike FirebaseUI,
     * whose signOut also signs out of the identity providers such as Google and completes once
     * they are done.
     */
    public Task<Void> signOut(FragmentActivity activity) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** One identity provider offered on the sign-in screen, e.g. "password" or "google.com". */
    public static class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class Builder {
            private final String mProviderId;

            public Builder(String providerId) {
                mProviderId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(mProviderId);
            }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> mProviders = new ArrayList<>();
        private int mLogo = NO_LOGO;
        private String mTosUrl;
        private String mPrivacyPolicyUrl;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            mProviders.clear();
            for (IdpConfig config : idpConfigs) {
                mProviders.add(config.mProviderId);
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            mLogo = logo;
            return this;
        }

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            mTosUrl = tosUrl;
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            mPrivacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(mApp.getApplicationContext(), SignInActivity.class)
                    .putStringArrayListExtra(SignInActivity.EXTRA_PROVIDERS, mProviders)
                    .putExtra(SignInActivity.EXTRA_LOGO, mLogo)
                    .putExtra(SignInActivity.EXTRA_TOS_URL, mTosUrl)
                    .putExtra(SignInActivity.EXTRA_PRIVACY_POLICY_URL, mPrivacyPolicyUrl);
        }
    }
}
