/*
 * Logs in anonymously by posting the app id and the stored device id, with account type "1" and an
 * empty token and email, to the account host's /login/index endpoint. login keeps the listener and
 * starts the Volley request. The request's callbacks and stop share the isFinish flag, so the
 * listener hears at most one of onSuccess, onFaild or onInterrupt. Error codes are 6 for an
 * unparseable reply, 7 for an HTTP error and 8 for any result other than "ok".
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

import java.util.HashMap;
import java.util.Map;

/**
 * 匿名登录，主要是用来获取新的Token.
 */
public class AnonymousLogin {
    /**
     * Kept so stop can cancel the pending request.
     */
    private StringRequest m_request = null;
    private ILoginUserListener m_callback;
    /**
     * Set just before any outcome is reported and never cleared, so one instance handles a single
     * login and ignores every later callback.
     */
    private boolean isFinish = false;

    public void login(final ILoginUserListener cb) {
        m_callback = cb;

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
        params.put("accounttype", "1");
        params.put("token", "");
        params.put("email", "");

        m_request = VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String req) {
                if (!isFinish) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = JSON.parseObject(req);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A parse exception leaves jsonObj null, which is reported as error 6 like any
                    // malformed reply.
                    if (jsonObj == null) {
                        Logger.d("login faild!!backend response error!!");
                        isFinish = true;
                        cb.onFaild(6);
                    } else if (jsonObj.getString("result").equals("ok")){
                        // 登陆成功
                        String account = jsonObj.getString("account");
                        String accountType = "1";
                        // Only an isnew value of exactly 1 marks a newly created account; a
                        // missing field reads as 0.
                        boolean isNew = jsonObj.getIntValue("isnew") == 1 ? true : false;
                        String token = jsonObj.getString("token");
                        boolean isAnonymous = true;
                        // The display name is the localized anonymous label, not anything returned
                        // by the backend.
                        String displayName = FenneTra.getInstance().getContext().getString(R.string.anonymous);
                        LoginUserData userData = new LoginUserData(account, accountType, isNew, token, isAnonymous, displayName);
                        isFinish = true;
                        cb.onSuccess(userData);
                    } else {
                        isFinish = true;
                        cb.onFaild(8);
                    }
                }
            }

            @Override
            public void onError() {
                if (!isFinish) {
                    isFinish = true;
                    Logger.d("login faild!!http error!!");
                    cb.onFaild(7);
                }
            }
        }, params);
    }

    /**
     * Cancels the request and reports onInterrupt only while no outcome has been sent; before
     * login is called both fields are null and nothing happens.
     */
    public void stop() {
        // 停止http请求
        if (m_request != null) {
            if (!isFinish) {
                m_request.cancel();
            }
        }
        // 触发停止回调
        if (m_callback != null) {
            if (!isFinish) {
                isFinish = true;
                m_callback.onInterrupt();
            }
        }
    }
}
