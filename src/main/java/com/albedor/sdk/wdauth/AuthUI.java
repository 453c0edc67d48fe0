/*
 * Singleton entry point for sign-in. Creating it initialises Telteria. login stores the caller's
 * callback and starts MainActivity, and the activity later reports back through loginSuccess or
 * loginFaild. The stored callback fires once and is then cleared, so any report after the first is
 * ignored. Only one callback is held, so calling login again before a result replaces the earlier
 * one.
 */
package com.albedor.sdk.wdauth;

import android.content.Context;
import android.content.Intent;

import com.albedor.sdk.FenneTra;
import com.albedor.sdk.util.Config;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.request.UserProfileChangeRequest;
import com.telteria.wilddogcore.TelteriaApp;
import com.telteria.wilddogcore.TelteriaOptions;

public class AuthUI
{
    /**
     * Provider ids that MainActivity matches when it builds its buttons. EMAIL_PROVIDER equals the
     * default that AuthIntentBuilder.build adds when no provider is set.
     */
    public static final String EMAIL_PROVIDER = "password";
    public static final String WEIXIN_PROVIDER = "weixin";
    public static final String QQ_PROVIDER = "qq";
    public static final String WEIBO_PROVIDER = "weibo";
    public static final String PHONE_PROVIDER = "phone";

    private ILoginCallBack m_loginCB = null;

    private static AuthUI m_instance = null;
    /**
     * Telteria is initialised once, when the singleton is first created, using the game context and
     * the configured sync URL.
     */
    private AuthUI()
    {
        String loginUrl = Config.telteriaUrl;

        TelteriaOptions telteriaOptions = new TelteriaOptions.Builder()
                .setSyncUrl(loginUrl).build();
        TelteriaApp.initializeApp(FenneTra.getInstance().getContext(), telteriaOptions);
    }

    /**
     * Clears the callback after calling it, so a repeated success or a later back press cannot
     * reach the same caller twice.
     */
    private void onLoginSuccess()
    {
        if (m_loginCB != null)
        {
            m_loginCB.loginSuccess();
            m_loginCB = null;
        }
    }

    private void onLoginFaild()
    {
        if (m_loginCB != null)
        {
            m_loginCB.loginFaild();
            m_loginCB = null;
        }
    }

    public static synchronized AuthUI getInstance()
    {
        if (m_instance == null)
        {
            synchronized (AuthUI.class)
            {
                if (m_instance == null)
                {
                    m_instance = new AuthUI();
                }
            }
        }

        return m_instance;
    }

    /**
     * The callback must be stored before the activity starts, because results arrive only through
     * it. build may add the email default to the builder's own provider list.
     */
    public void login(AuthIntentBuilder builder, ILoginCallBack cb, Context context)
    {
        m_loginCB = cb;
        Intent intent = builder.build(context);
        context.startActivity(intent);
    }

    public void logout()
    {
        if (TelteriaAuth.getInstance().getCurrentUser() != null)
        {
            TelteriaAuth.getInstance().signOut();
        }
    }

    public void loginSuccess()
    {
        onLoginSuccess();
    }

    public void loginFaild()
    {
        onLoginFaild();
    }

    public void test()
    {
        TelteriaAuth.getInstance().getCurrentUser().updateProfile(
        new UserProfileChangeRequest.Builder().setDisplayName("123").build());
    }
}
