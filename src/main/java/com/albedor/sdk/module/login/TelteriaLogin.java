/*
 * Process-wide singleton that gets a verified Telteria ID token for the caller. login reuses a
 * signed-in user or shows the AuthUI sign-in screen, then fetches the user's token and posts it to
 * Telteria's verification endpoint before handing it to the callback. m_isLogin, m_cb and
 * m_context hold one attempt's state across these asynchronous steps, and a second login while one
 * is running is refused. A token judged invalid sends the user back to the sign-in screen under
 * the same attempt; token or HTTP errors end it with onFaild.
 */
package com.albedor.sdk.module.login;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.i.IHttpListener;
import com.albedor.sdk.util.Config;
import com.albedor.sdk.util.VolleyUtil;
import com.albedor.sdk.wdauth.AuthIntentBuilder;
import com.albedor.sdk.wdauth.AuthUI;
import com.albedor.sdk.wdauth.ILoginCallBack;
import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.result.GetTokenResult;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.util.Arrays;
import java.util.HashMap;

public class TelteriaLogin {
    public interface ITelteriaLoginCallBack{
        void onSuccess(String token);
        void onFaild();
    }

    private static TelteriaLogin m_instance = null;

    /**
     * True from an accepted login until a result is delivered; only loginFaild and a successful
     * check clear it, each together with m_cb.
     */
    private boolean m_isLogin = false;
    private ITelteriaLoginCallBack m_cb = null;
    private Context m_context = null;

    public static synchronized TelteriaLogin getInstance(){
        if(m_instance == null){
            synchronized (TelteriaLogin.class){
                if(m_instance == null)
                    m_instance = new TelteriaLogin();
            }
        }

        return m_instance;
    }

    private TelteriaLogin(){
        AuthUI.getInstance();//for init
    }

    /**
     * Uses the context stored in FenneTra rather than one from the caller.
     */
    public boolean login(final ITelteriaLoginCallBack cb){
        return login(cb, FenneTra.getInstance().getContext());
    }

    public boolean login(final ITelteriaLoginCallBack cb, Context context){
        return login(cb, context, false);
    }

    /**
     * Returns false without calling cb if a login is already running. Otherwise it returns true,
     * and cb later gets exactly one result.
     */
    public boolean login(final ITelteriaLoginCallBack cb, Context context, boolean isRegist){
        if(m_isLogin){
            Logger.w("a login instance is running!!");
            return false;
        }

        m_isLogin = true;
        m_cb = cb;
        m_context = context;

        TelteriaAuth auth = TelteriaAuth.getInstance();
        TelteriaUser user = auth.getCurrentUser();
        // An existing signed-in user skips the sign-in screen and goes straight to fetching a
        // token.
        if(user != null){
            loginSuccess(user);
        }else{
            loginWithUI(isRegist);
        }

        return true;
    }

    private void loginWithUI(boolean isRegist){
        AuthIntentBuilder builder = new AuthIntentBuilder();
        builder.setLogo(FenneTra.getInstance().getLogo())
                .setAvailableProviders(Arrays.asList(
                        "password",
                        "phone",
                        "weixin"
                ))
                .setIsRegist(isRegist);
        // The UI callbacks reach this same singleton through getInstance, and on success the
        // signed-in user is re-read from TelteriaAuth.
        AuthUI.getInstance().login(builder, new ILoginCallBack() {
            @Override
            public void loginSuccess() {
                Logger.d("login success");
                TelteriaLogin.getInstance().loginSuccess();
            }

            @Override
            public void loginFaild() {
                Logger.d("login faild");
                TelteriaLogin.getInstance().loginFaild();
            }
        }, m_context);
    }

    private void loginSuccess(){
        loginSuccess(getCurrentUser());
    }

    private void loginSuccess(TelteriaUser user){
        if(user == null){
            loginFaild();
        }else{
            // A token is requested only while a caller is waiting on m_cb.
            if(m_cb != null){
                user.getToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> taskResult) {
                        if (taskResult.isSuccessful()) {
                            GetTokenResult result = taskResult.getResult();
                            checkToken(result.getToken());
                        } else {
                            loginFaild();
                        }
                    }
                });
            }
        }
    }

    private void loginFaild(){
        // Acts only while a callback is pending, so a late failure after the attempt ended is
        // ignored.
        if(m_cb != null){
            m_cb.onFaild();
            m_isLogin = false;
            m_cb = null;
        }
    }

    private void checkToken(final String token){
        // App id and token go in the query string via String.format; the POST body is an empty
        // map.
        String url = String.format("https://auth.telteria.com/v2/%s/auth/verifyIdToken?idToken=%s", Config.telteriaAppId, token);
        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String req) {
                boolean isValid = false;
                try{
                    // Boolean.TRUE.equals makes a missing or false isValid, or an unreadable
                    // reply, all count as not valid.
                    isValid = Boolean.TRUE.equals(JSONObject.parseObject(req).getBoolean("isValid"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(isValid){
                    // The callback runs before the state is cleared, so a login started from
                    // inside onSuccess returns false.
                    m_cb.onSuccess(token);
                    m_isLogin = false;
                    m_cb = null;
                }else {
                    // m_isLogin and m_cb stay set, so the same caller gets the result of the new
                    // sign-in.
                    loginWithUI(false);
                }
            }

            @Override
            public void onError() {
                loginFaild();
            }
        }, new HashMap<String, String>());

    }

    /**
     * The context is not used, and a running attempt's state is left as it is.
     */
    public void logout(Context context){
        AuthUI.getInstance().logout();
    }

    /**
     * Returns null when nobody is signed in, which login relies on to choose the sign-in screen.
     */
    public TelteriaUser getCurrentUser(){
        TelteriaAuth auth = TelteriaAuth.getInstance();
        return auth.getCurrentUser();
    }
}
