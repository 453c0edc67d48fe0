/*
 * Stand-in for FirebaseAuth (com.google.firebase.auth): the signed-in user of the default
 * FirebaseApp. Firebase keeps the accounts on its servers and the signed-in user on the device;
 * this stand-in keeps both in a private SharedPreferences file of the app, so the user is still
 * signed in on a later start. Accounts are e-mail/password ones (the password kept as a SHA-256
 * hash); signInWithEmail is what the FirebaseUI sign-in stand-in calls. As on Firebase's servers,
 * one e-mail is one uid on every device: a new account's uid is a name-based UUID of its e-mail.
 */
package com.google.firebase.auth;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class FirebaseAuth {
    private static final String PREFS = "com.google.firebase.auth.standin";
    private static final String KEY_CURRENT = "current_email";
    private static final String KEY_ACCOUNT = "account:";
    private static final String PROVIDER_PASSWORD = "password";

    private final SharedPreferences mPrefs;

    private FirebaseAuth(FirebaseApp app) {
        mPrefs = app.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(FirebaseApp.getInstance());
    }

    public FirebaseUser getCurrentUser() {
        String email = mPrefs.getString(KEY_CURRENT, null);
        JSONObject account = email == null ? null : findAccount(email);
        if (account == null) {
            return null;
        }
        return new FirebaseUser(account.getString("uid"), email, account.getString("name"), PROVIDER_PASSWORD);
    }

    public void signOut() {
        mPrefs.edit().remove(KEY_CURRENT).apply();
    }

    /**
     * Signs in to the account of this e-mail, or makes the account when there is none (a new
     * account needs a display name). Returns null for a wrong password or a missing name.
     */
    public FirebaseUser signInWithEmail(String email, String password, String displayName) {
        JSONObject account = findAccount(email);
        if (account == null) {
            if (displayName == null || displayName.isEmpty()) {
                return null;
            }
            account = new JSONObject();
            account.put("uid", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
            account.put("name", displayName);
            account.put("password", hash(password));
            mPrefs.edit().putString(KEY_ACCOUNT + email, account.toJSONString()).apply();
        } else if (!hash(password).equals(account.getString("password"))) {
            return null;
        }
        mPrefs.edit().putString(KEY_CURRENT, email).apply();
        return getCurrentUser();
    }

    private JSONObject findAccount(String email) {
        String json = mPrefs.getString(KEY_ACCOUNT + email, null);
        return json == null ? null : JSON.parseObject(json);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
