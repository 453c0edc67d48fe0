/*
 * Links the stored anonymous account to a Firebase or Telteria identity. work shows an optional
 * loading dialog and starts the provider login chosen by the stored country. On a provider token,
 * bind2backend posts the token and profile fields to /bind/index. Backend rejections also sign the
 * provider out, and each reported outcome comes with closing the dialog.
 */
package com.albedor.sdk.module.login;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.i.IHttpListener;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.DeviceUtil;
import com.albedor.sdk.util.HostUtil;
import com.albedor.sdk.util.Storage;
import com.albedor.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定账号
 */
public class BindAccount {
    private Context m_context;
    /**
     * Created only when work is asked for UI; closeUI does nothing while it is null.
     */
    private SpotsDialog m_loadingDialog = null;
    private ILoginUserListener m_callback;
    /**
     * Permits one restart on backend code 4 and is never cleared, so a later code 4 on this
     * instance fails with 8.
     */
    private boolean m_isRetry = false;

    /**
     * Binding runs only when the stored account type is "1"; otherwise the loading dialog is
     * closed and the listener gets error 9, as Account.bindAccount answers for that type.
     */
    public void work(final ILoginUserListener cb, boolean needUI, final Context context) {
        m_callback = cb;
        m_context = context;

        if (m_callback == null) {
            Logger.d("m_callback == null!!!");
        }

        if (needUI) {
            m_loadingDialog = new SpotsDialog(context);
            m_loadingDialog.show();
        }

        if (Storage.getInstance().getAppData("fragon_account_type").equals("1")) {
            // Country "1" binds through Telteria (type "3"), any other country through Firebase
            // (type "2").
            if (Storage.getInstance().getAppData("fragon_country").equals("1")) {
                boolean ret = TelteriaLogin.getInstance().login(new TelteriaLogin.ITelteriaLoginCallBack() {
                    @Override
                    public void onSuccess(String token) {
                        // The token goes to the backend with type "3"; the type also decides how
                        // profile fields are read and which provider is signed out on failure.
                        bind2backend(token, "3", context);
                    }

                    @Override
                    public void onFaild() {
                        // Error 12 for Telteria login failure, 10 for Firebase below, matching
                        // AutoLogin's codes.
                        m_callback.onFaild(12);
                        closeUI();
                    }
                }, context, true);
                // false means the provider did not start a login, so the dialog closes and 9 is
                // reported right away.
                if (!ret) {
                    // 提前回调
                    closeUI();
                    cb.onFaild(9);
                }
            } else {
                // Firebase login here uses the passed context, which must be an Activity for the
                // sign-in screen to start.
                boolean ret = FirebaseLogin.getInstance().login(new FirebaseLogin.IFirebaseLoginCallBack() {
                    @Override
                    public void onSuccess(String token) {
                        bind2backend(token, "2", context);
                    }

                    @Override
                    public void onFaild() {
                        m_callback.onFaild(10);
                        closeUI();
                    }
                }, context);
                if (!ret) {
                    // 提前回调
                    closeUI();
                    cb.onFaild(9);
                }
            }
        } else {
            closeUI();
            cb.onFaild(9);
        }
    }

    /**
     * isAnonymous stays false for both types; the display name falls back as in AutoLogin and ends
     * at "???" when the Telteria user has no email, phone or display name.
     */
    private void bind2backend(String token, final String accountType, final Context context) {
        boolean isAnonymousTmp = false;
        String displayNameTmp = "???";
        String nickName = "";
        String providers = "";

        if (accountType.equals("2")){
            displayNameTmp = FirebaseLogin.getInstance().getCurrentUser().getEmail();
            nickName = FirebaseLogin.getInstance().getCurrentUser().getDisplayName();
            providers = FirebaseLogin.getInstance().getCurrentUser().getProviderId();
        } else if (accountType.equals("3")){
            TelteriaUser user = TelteriaLogin.getInstance().getCurrentUser();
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
        sb.append("/bind/index?");
        sb.append(DeviceUtil.urlComParameters());
        String url = sb.toString();

        // 上传参数
        Map<String, String> params = new HashMap<>();
        params.put("appid", String.valueOf(FenneTra.getInstance().getAppId()));
        String deviceID = Storage.getInstance().getAppData("fragon_device_id");
        params.put("deviceid", deviceID);
        params.put("accounttype", accountType);
        params.put("token", token);
        params.put("email", displayName);
        params.put("nickname", nickName);
        params.put("providers", providers);

        // The returned request is not kept, so nothing here can cancel it.
        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String req) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = JSON.parseObject(req);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // An unparseable reply leads to provider sign-out, then 6. Result "ok" runs
                // afterSignUp, then reports success. Otherwise the code decides: "3" gives
                // sign-out and 11, a first "4" gives a retry, and anything else gives sign-out and
                // 8.
                if (jsonObj == null) {
                    Logger.d("bind faild!!backend response error!!");
                    logout(context, accountType);
                    m_callback.onFaild(6);
                    closeUI();
                } else {
                    String result = jsonObj.getString("result");
                    if (result.equals("ok")){
                        // 登陆成功
                        String account = jsonObj.getString("account");
                        boolean isNew = jsonObj.getIntValue("isnew") == 1 ? true : false;
                        String loginToken = jsonObj.getString("token");
                        LoginUserData userData = new LoginUserData(account, accountType, isNew, loginToken, isAnonymous, displayName);
                        // afterSignUp runs before the listener is told of success.
                        FenneTra.getInstance().afterSignUp();     // 生成帐号的辅助操作
                        m_callback.onSuccess(userData);
                        closeUI();
                    } else {
                        // Unlike the login flow, any result other than "ok" reaches this code
                        // check, not only "error".
                        String code = jsonObj.getString("code");
                        if (code.equals("3")) {
                            // logout后，返回绑定失败
                            logout(context, accountType);
                            m_callback.onFaild(11);
                            closeUI();
                        } else if (code.equals("4") && !m_isRetry){
                            // 再重试一次
                            m_isRetry = true;
                            // The retry re-runs work with needUI false, so no second dialog is
                            // made and the first one stays on screen until the retried flow closes
                            // it; work checks the stored account type again and restarts the
                            // provider login.
                            work(m_callback, false, m_context);
                        } else {
                            // 其他错误，logout后，返回。
                            logout(context, accountType);
                            m_callback.onFaild(8);
                            closeUI();
                        }
                    }
                }
            }

            @Override
            public void onError() {
                // An HTTP error reports 7 without signing the provider out, unlike the backend
                // failures above.
                Logger.d("bind faild!!http error!!");
                m_callback.onFaild(7);
                closeUI();
            }
        }, params);
    }

    private void closeUI(){
        if (m_loadingDialog != null) {
            m_loadingDialog.dismiss();
        }
    }

    /**
     * Signs out only the provider that matches accountType; other types are left alone.
     */
    private void logout(Context context, String accountType){
        if (accountType.equals("2")) {
            FirebaseLogin.getInstance().logout(context);
        } else if (accountType.equals("3")) {
            TelteriaLogin.getInstance().logout(context);
        }
    }
}
