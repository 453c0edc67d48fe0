/*
 * Keeps saved sessions in one private SharedPreferences file, under keys built from the app id and
 * session key. Each store or clear is committed synchronously, so its boolean result tells whether
 * the change was written.
 */
package com.telteria.wilddogauth.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteria.wilddogauth.cache.CredentialStore;

/**
 * Saved sessions in the app's SharedPreferences, one entry per app id and session key.
 */
public class AndroidCredentialStore implements CredentialStore {

    private static final String PREFERENCES_NAME = "com.telteria.wilddogauth.credentials";

    private final SharedPreferences preferences;

    public AndroidCredentialStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Joins the two parts with a slash: app id "a" and session "default" give the key "a/default".
     */
    private static String key(String appId, String sessionId) {
        return appId + "/" + sessionId;
    }

    @Override
    public String loadCredential(String appId, String sessionId) {
        // Returns null when nothing is saved under the key.
        return preferences.getString(key(appId, sessionId), null);
    }

    @Override
    public boolean storeCredential(String appId, String sessionId, String credential) {
        // commit() blocks until the write ends and returns false if it failed, so a caller on the
        // main thread waits for the disk.
        return preferences.edit().putString(key(appId, sessionId), credential).commit();
    }

    @Override
    public boolean clearCredential(String appId, String sessionId) {
        return preferences.edit().remove(key(appId, sessionId)).commit();
    }
}
