/*
 * Stand-in for the Weibo SDK's WbSdk: install() records the app's AuthInfo, which SsoHandler needs
 * before it can authorise.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo sAuthInfo;

    public static void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
    }

    /** The AuthInfo given to install(), or null before it. */
    public static AuthInfo getAuthInfo() {
        return sAuthInfo;
    }
}
