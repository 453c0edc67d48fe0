/*
 * Logs a user in through a third-party provider, then exchanges the provider's token with the
 * account backend. login picks Firebase for account type "2" or Telteria for "3". A provider
 * success calls login2Backend, which posts the token and profile fields to /login/index. Every
 * callback and stop check the shared m_state and set it to Finish before reporting, so the
 * listener hears at most one outcome.
 */
package com.albedor.sdk.module.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.StringRequest;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.R;
import com.albedor.sdk.i.IHttpListener;
import com.albedor.sdk.util.DeviceUtil;
import com.albedor.sdk.util.HostUtil;
import com.albedor.sdk.util.Storage;
import com.albedor.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动登录，先进行第三方登录，再登录后台.
 */
public class AutoLogin {
    /**
     * Tracks one attempt: ThirdPatyLogin while the provider works, BackendLogin while the HTTP
     * post is pending, and Finish once an outcome has been sent.
     */
    private enum EState {
        Init,
        ThirdPatyLogin,
        BackendLogin,
        Finish
    }

    private StringRequest m_request = null;
    private ILoginUserListener m_callback = null;
    private EState m_state = EState.Init;
    private String m_accountType = "";
    /**
     * Allows one automatic restart when the backend answers error code 4; it is never cleared, so
     * a second code 4 on the same instance fails with 8.
     */
    private boolean m_isRetry = false;

    /**
     * Any account type other than "2" or "3" starts nothing and reports nothing, but leaves the
     * state at ThirdPatyLogin so stop can still interrupt.
     */
    public void login(final ILoginUserListener cb, String accountType) {
        m_accountType = accountType;
        m_state = EState.ThirdPatyLogin;
        m_callback = cb;

        if (accountType.equals("2")) {
            boolean ret = FirebaseLogin.getInstance().login(new FirebaseLogin.IFirebaseLoginCallBack() {
                @Override
                public void onSuccess(String token) {
                    login2Backend(token);
                }

                @Override
                public void onFaild() {
                    // Provider failures report 10 for Firebase and 12 for Telteria, unless stop or
                    // another outcome has already finished the attempt.
                    if (m_state != EState.Finish) {
                        m_state = EState.Finish;
                        cb.onFaild(10);
                    }
                }
            });
            // false means the provider did not start a login (for Firebase, because another of its
            // logins is running), so failure 9 is reported at once.
            if (!ret) {
                // 提前回调
                m_state = EState.Finish;
                cb.onFaild(9);
            }
        } else if (accountType.equals("3")) {
            boolean ret = TelteriaLogin.getInstance().login(new TelteriaLogin.ITelteriaLoginCallBack() {
                @Override
                public void onSuccess(String token) {
                    login2Backend(token);
                }

                @Override
                public void onFaild() {
                    if (m_state != EState.Finish) {
                        m_state = EState.Finish;
                        cb.onFaild(12);
                    }
                }
            });
            if (!ret) {
                // 提前回调
                m_state = EState.Finish;
                cb.onFaild(9);
            }
        }
    }

    /**
     * Reports onInterrupt only if no outcome has been sent; the provider login in progress is not
     * stopped, but its later token or failure is dropped by the Finish checks.
     */
    public void stop() {
        if (m_state != EState.Finish) {
            if(m_state == EState.ThirdPatyLogin) {
            } else if (m_state == EState.BackendLogin) {
                // 停止http请求
                if (m_request != null) {
                    m_request.cancel();
                }
            }

            m_state = EState.Finish;
            m_callback.onInterrupt();
        }
    }

    /**
     * Runs only if the attempt is still open, so a token that arrives after stop is dropped. It
     * reads profile fields from the provider's current user and moves the state to BackendLogin
     * before posting.
     */
    private void login2Backend(String token) {
        if (m_state != EState.Finish) {
            boolean isAnonymousTmp = false;
            String displayNameTmp = "???";
            String nickName = "";
            String providers = "";

            if (m_accountType.equals("1")) {
                isAnonymousTmp = true;
                displayNameTmp = FenneTra.getInstance().getContext().getString(R.string.anonymous);
            } else if (m_accountType.equals("2")){
                displayNameTmp = FirebaseLogin.getInstance().getCurrentUser().getEmail();
                nickName = FirebaseLogin.getInstance().getCurrentUser().getDisplayName();
                providers = FirebaseLogin.getInstance().getCurrentUser().getProviderId();
            } else if (m_accountType.equals("3")){
                TelteriaUser user = TelteriaLogin.getInstance().getCurrentUser();
                // The Telteria display name falls back from email to phone to display name; if all
                // three are empty it stays "???", and that value is also sent as the email
                // parameter.
                if (!user.getEmail().isEmpty()) {
                    displayNameTmp = user.getEmail();
                } else if (!user.getPhone().isEmpty()) {
                    displayNameTmp = user.getPhone();
                } else if (!user.getDisplayName().isEmpty()) {
                    displayNameTmp = user.getDisplayName();
                }
                nickName = user.getDisplayName();
                providers = user.getProviderId();
            }

            final boolean isAnonymous = isAnonymousTmp;
            final String displayName = displayNameTmp;

            // 提取url
            StringBuffer sb = new StringBuffer();
            sb.append(HostUtil.getAccountHost());
            sb.append("/login/index?");
            sb.append(DeviceUtil.urlComParameters());
            String url = sb.toString();

            // 上传参数
            Map<String, String> params = new HashMap<>();
            params.put("appid", String.valueOf(FenneTra.getInstance().getAppId()));
            String deviceID = Storage.getInstance().getAppData("fragon_device_id");
            params.put("deviceid", deviceID);
            params.put("accounttype", m_accountType);
            params.put("token", token);
            params.put("email", displayName);
            params.put("nickname", nickName);
            params.put("providers", providers);

            // 修改状态
            m_state = EState.BackendLogin;

            // 请求后台
            m_request = VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
                @Override
                public void onSuccess(String req) {
                    if (m_state != EState.Finish) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = JSON.parseObject(req);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Replies map as follows: unparseable gives 6, result "ok" gives success,
                        // result "error" with code 4 gives a single retry, and anything else gives
                        // 8.
                        if (jsonObj == null) {
                            Logger.d("login faild!!backend response error!!");
                            m_state = EState.Finish;
                            m_callback.onFaild(6);
                        } else {
                            String result = jsonObj.getString("result");
                            if (result.equals("ok")){
                                // 登陆成功
                                String account = jsonObj.getString("account");
                                // The token in the user data is the backend's token, not the
                                // provider token that was sent up.
                                boolean isNew = jsonObj.getIntValue("isnew") == 1 ? true : false;
                                String loginToken = jsonObj.getString("token");
                                LoginUserData userData = new LoginUserData(account, m_accountType, isNew, loginToken, isAnonymous, displayName);
                                m_state = EState.Finish;
                                m_callback.onSuccess(userData);
                            } else if (result.equals("error")) {
                                int code = jsonObj.getIntValue("code");
                                // On the first code 4 the whole flow restarts from the provider
                                // login with the same listener and type; the state is not set to
                                // Finish, so no outcome is reported yet.
                                if (code == 4 && !m_isRetry) {
                                    // 重新登录一次
                                    m_isRetry = true;
                                    login(m_callback, m_accountType);
                                } else {
                                    m_state = EState.Finish;
                                    m_callback.onFaild(8);
                                }
                            } else {
                                m_state = EState.Finish;
                                m_callback.onFaild(8);
                            }
                        }
                    }
                }

                @Override
                public void onError() {
                    // A network or HTTP failure reports 7 unless the attempt has already finished,
                    // for example after stop cancelled the request.
                    if (m_state != EState.Finish) {
                        m_state = EState.Finish;
                        Logger.d("login faild!!http error!!");
                        m_callback.onFaild(7);
                    }
                }
            }, params);
        }
    }
}
