/*
 * Stand-in for the Weibo SDK's SsoHandler: authorize() opens the stand-in Weibo sign-in screen
 * (WbAuthorizeActivity) for a result, and authorizeCallBack() turns that screen's answer into the
 * listener's onSuccess (with the token and uid the screen made), cancel or onFailure.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/**
 * Holds one pending listener from authorize to authorizeCallBack, which ignores other request
 * codes, clears the listener before answering so a repeated result is dropped, and reports codes
 * besides OK and canceled as failures.
 */
public class SsoHandler {
    static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private WbAuthListener mListener;

    public SsoHandler(Activity activity) {
        mActivity = activity;
    }

    public void authorize(WbAuthListener listener) {
        AuthInfo authInfo = WbSdk.getAuthInfo();
        if (authInfo == null) {
            listener.onFailure(new WbConnectErrorMessage("sdk_not_installed", "WbSdk.install was not called"));
            return;
        }
        mListener = listener;
        Intent intent = new Intent(mActivity, WbAuthorizeActivity.class)
                .putExtra(WbAuthorizeActivity.EXTRA_APP_KEY, authInfo.getAppKey())
                .putExtra(WbAuthorizeActivity.EXTRA_SCOPE, authInfo.getScope());
        mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        WbAuthListener listener = mListener;
        mListener = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            listener.onSuccess(new Oauth2AccessToken(
                    data.getStringExtra(WbAuthorizeActivity.EXTRA_ACCESS_TOKEN),
                    data.getStringExtra(WbAuthorizeActivity.EXTRA_UID),
                    data.getLongExtra(WbAuthorizeActivity.EXTRA_EXPIRES_AT, 0)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.cancel();
        } else {
            listener.onFailure(new WbConnectErrorMessage(String.valueOf(resultCode), "authorisation failed"));
        }
    }
}
