/*
 * Stand-in for FirebaseUser (com.google.firebase.auth): a user signed in with e-mail and password
 * (provider "password") through the FirebaseUI sign-in stand-in. getIdToken mints the ID token on
 * this machine instead of asking Google's token service: an unsigned JWT (header {"alg":"none"})
 * whose payload carries sub/user_id (the uid), email, name, iat, exp and
 * firebase.sign_in_provider, so a server can read who signed in.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;
    private final String mProvider;

    FirebaseUser(String uid, String email, String displayName, String provider) {
        mUid = uid;
        mEmail = email;
        mDisplayName = displayName;
        mProvider = provider;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /** The user record itself is always "firebase"; the sign-in providers are in getProviders(). */
    public String getProviderId() {
        return "firebase";
    }

    /** E-mail accounts have no phone number. */
    public String getPhoneNumber() {
        return null;
    }

    /** E-mail accounts have no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    public List<String> getProviders() {
        return Collections.singletonList(mProvider);
    }

    /** Fails once this user is no longer the signed-in one; otherwise gives a fresh token. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        if (current == null || !current.mUid.equals(mUid)) {
            source.setException(new IllegalStateException("the user is not signed in"));
        } else {
            source.setResult(new GetTokenResult(mintToken()));
        }
        return source.getTask();
    }

    private String mintToken() {
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject();
        header.put("alg", "none");
        header.put("typ", "JWT");
        JSONObject firebase = new JSONObject();
        firebase.put("sign_in_provider", mProvider);
        JSONObject payload = new JSONObject();
        payload.put("sub", mUid);
        payload.put("user_id", mUid);
        payload.put("email", mEmail);
        payload.put("name", mDisplayName);
        payload.put("iat", now);
        payload.put("exp", now + TOKEN_LIFETIME_SECONDS);
        payload.put("firebase", firebase);
        return base64Url(header.toJSONString()) + "." + base64Url(payload.toJSONString()) + ".";
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
