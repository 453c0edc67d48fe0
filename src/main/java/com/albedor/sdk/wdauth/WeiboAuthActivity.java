/*
 * Runs Weibo sign-on behind a loading dialog and turns a valid Weibo token into a Telteria
 * sign-in. It returns RESULT_OK only when that sign-in succeeds. onCreate installs the SDK and
 * starts authorisation, and results delivered to onActivityResult are forwarded to the SsoHandler.
 * Cancel, SDK failure, an invalid token, a failed Telteria sign-in and a back press each finish
 * with RESULT_CANCELED. The dialog is dismissed in onDestroy.
 */
package com.albedor.sdk.wdauth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.Config;
import com.albedor.sdk.wdauth.provider.WeiboProvider;
import com.orhanobut.logger.Logger;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.WeiboAuthProvider;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.result.AuthResult;

public class WeiboAuthActivity extends AppCompatActivity
{
    /**
     * Permission scope requested from Weibo through AuthInfo in onCreate.
     */
    public static final String SCOPE = "email";

    private SpotsDialog mDialog;

    /**
     * Kept in a field because onActivityResult must forward results to the same handler that
     * started authorisation.
     */
    private SsoHandler mSsoHandler;

    /**
     * 微博认证授权回调类。
     * 授权成功后用微博 Token 登录 Telteria。
     */
    private class SelfWbAuthListener implements WbAuthListener
    {
        @Override
        public void onSuccess(final Oauth2AccessToken token)
        {
            // The Telteria sign-in is started on the UI thread, where the token is also stored.
            WeiboAuthActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAccessToken = token;
                    // An expired or empty token ends the screen as cancelled without contacting
                    // Telteria.
                    if (mAccessToken.isSessionValid())
                    {
                        // The credential is built from both the access token and the Weibo user
                        // id.
                        AuthCredential weiboAuthCredential = WeiboAuthProvider.getCredential(mAccessToken.getToken(), mAccessToken.getUid());
                        TelteriaAuth.getInstance().signInWithCredential(weiboAuthCredential).addOnCompleteListener(new OnCompleteListener<AuthResult>()
                        {
                            @Override
                            public void onComplete(Task<AuthResult> task)
                            {
                                if (task.isSuccessful())
                                {
                                    // RESULT_OK reaches MainActivity, whose Weibo request code
                                    // case closes that screen and reports success.
                                    finishWithCode(RESULT_OK, null);
                                }
                                else
                                {
                                    finishWithCode(RESULT_CANCELED, null);
                                }
                            }
                        });
                    }
                    else {

                        finishWithCode(RESULT_CANCELED, null);
                    }
                }
            });

        }

        @Override
        public void cancel()
        {
            // A user cancel in Weibo ends this screen the same way as a failure, and MainActivity
            // treats that as no result.
            finishWithCode(RESULT_CANCELED, null);
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage)
        {
            Logger.d(errorMessage);
            finishWithCode(RESULT_CANCELED, null);
        }
    }

    /**
     * Holds the last token received; it is written only on the UI thread inside onSuccess.
     */
    private Oauth2AccessToken mAccessToken;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.empty);

        mDialog = new SpotsDialog(this);
        mDialog.show();

        // 创建微博实例
        AuthInfo authInfo = new AuthInfo(this, Config.weiboAppKey, Config.weiboRedirectUrl, SCOPE);
        // The SDK is installed with the app key, redirect URL and scope before the SsoHandler is
        // created and authorize is called.
        WbSdk.install(this,authInfo);

        mSsoHandler = new SsoHandler(this);
        mSsoHandler.authorize(new SelfWbAuthListener());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mDialog != null)
        {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        if (mSsoHandler != null)
        {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // Finishes directly only when a result with the Weibo flow request code and RESULT_OK
        // reaches this activity. Other results are left to the listener.
        if (requestCode == WeiboProvider.RC_WEIBO_FLOW && resultCode == RESULT_OK)
        {
            finishWithCode(resultCode, data);
        }
    }

    /**
     * Empty hook called by finishWithCode after finish. A subclass can override it to run a
     * closing animation.
     */
    public void finishAnim() {}

    @Override
    public void onBackPressed()
    {
        // The cancelled result is set before super.onBackPressed, so it is the result delivered
        // when the screen closes.
        finishWithCode(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    private void finishWithCode(int resultCode, Intent data) {

        // setResult comes before finish so that the result reaches the starting activity.
        setResult(resultCode, data);
        finish();
        finishAnim();
    }
}
