/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken: an access token, the Weibo uid it belongs to and
 * when it expires.
 */
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String mToken;
    private final String mUid;
    private final long mExpiresTime;

    /** expiresTime is in milliseconds since the epoch. */
    public Oauth2AccessToken(String token, String uid, long expiresTime) {
        mToken = token;
        mUid = uid;
        mExpiresTime = expiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    /** True while the token is present and not yet expired. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }
}
