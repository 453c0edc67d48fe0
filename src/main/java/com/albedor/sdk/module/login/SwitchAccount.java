/*
 * Signs the user in through one of two identity providers, chosen from the stored account type and
 * country, then trades the provider's ID token at the account backend's switch endpoint for a
 * backend account and login token. Each provider callback leads into switch2backend, which posts
 * the user's profile and token and maps the reply to LoginUserData or to a numeric error. The
 * fields keep the listener, context and optional loading dialog so the asynchronous provider and
 * HTTP callbacks, and the one allowed rerun, can reach them.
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

public class SwitchAccount {
    /**
     * Saved here because results arrive later on provider and HTTP callbacks, and the code "4"
     * rerun passes it back into work.
     */
    private ILoginUserListener m_callback;
    private Context m_context;
    /**
     * Stays null when needUI is false, so closeUI does nothing; on the rerun work is called with
     * needUI false, so the first call's dialog is kept and is dismissed by the final outcome.
     */
    private SpotsDialog m_loadingDialog = null;
    /**
     * Set once and never cleared here, so one instance reruns the login at most once over its
     * lifetime.
     */
    private boolean m_isRetry = false;

    public void work(ILoginUserListener cb, boolean needUI, final Context context){
        m_callback = cb;
        m_context = context;
        if(m_callback == null)
            Logger.d("m_callback == null!!!");
        if(needUI) {
            m_loadingDialog = new SpotsDialog(context);
            m_loadingDialog.show();
        }

        // Example: stored "1" with country "1" gives "3"; stored "1" with any other country keeps
        // "2"; stored "3" is used as is. A value that is neither "2" nor "3" after this step
        // matches no branch below, so no provider starts.
        String accountType = Storage.getInstance().getAppData("fragon_account_type");
        String loginAccountType = "2";
        if(accountType.equals("1")){
            // account type "1" picks the login provider by country
            String country = Storage.getInstance().getAppData("fragon_country");
            if(country.equals("1")){
                loginAccountType = "3";
            }
        }else{
            loginAccountType = accountType;
        }

        if(loginAccountType.equals("2")) {
            boolean ret = FirebaseLogin.getInstance().login(new FirebaseLogin.IFirebaseLoginCallBack() {
                @Override
                public void onSuccess(String token) {
                    // The "2" tag tells switch2backend which provider's current user to read the
                    // profile from and which one to log out on failure.
                    switch2backend(token, "2", context);
                }

                @Override
                public void onFaild() {
                    // Code 10 marks a Firebase sign-in failure; the Telteria branch uses 12 for
                    // the same case.
                    m_callback.onFaild(10);
                    closeUI();
                }
            }, context);
            // The login call returns false when another Telteria login is still running, or
            // Firebase refuses to start. Error 9 reports that no attempt was made, and the
            // provider callback never fires afterwards.
            if(!ret){
                closeUI();
                cb.onFaild(9);
            }
        }else if(loginAccountType.equals("3")){
            boolean ret = TelteriaLogin.getInstance().login(new TelteriaLogin.ITelteriaLoginCallBack() {
                @Override
                public void onSuccess(String token) {
                    switch2backend(token, "3", context);
                }

                @Override
                public void onFaild() {
                    m_callback.onFaild(12);
                    closeUI();
                }
            }, context);
            if(!ret){
                closeUI();
                cb.onFaild(9);
            }
        }
    }

    /**
     * Runs only after a provider reported success, so that provider's current user is expected to
     * be signed in when its profile fields are read here.
     */
    private void switch2backend(final String token, final String accountType, final Context context) {
        final String displayName;
        // This placeholder is only sent when a Telteria user has an empty email, empty phone and
        // empty display name.
        String displayNameTmp = "???";
        String nickName = "";
        String providers = "";
        if(accountType.equals("2")) {
            // For Firebase the email is taken as is, even if empty, so the placeholder is replaced
            // every time on this path.
            displayNameTmp = FirebaseLogin.getInstance().getCurrentUser().getEmail();
            nickName = FirebaseLogin.getInstance().getCurrentUser().getDisplayName();
            providers = FirebaseLogin.getInstance().getCurrentUser().getProviderId();
        }else if(accountType.equals("3")){
            // Takes the first non-empty of email, phone and display name; for example an empty
            // email and phone "123" send "123" as the email field.
            TelteriaUser user = TelteriaLogin.getInstance().getCurrentUser();
            if(!user.getEmail().isEmpty())
                displayNameTmp = user.getEmail();
            else if(!user.getPhone().isEmpty())
                displayNameTmp = user.getPhone();
            else if(!user.getDisplayName().isEmpty())
                displayNameTmp = user.getDisplayName();
            nickName = user.getDisplayName();
            providers = user.getProviderId();
        }
        // A final copy is needed so the anonymous HTTP listener can capture it and place it in
        // LoginUserData.
        displayName = displayNameTmp;

        StringBuffer sb = new StringBuffer();
        // Only the host, path and device query parameters go in the URL; the user fields travel as
        // POST parameters.
        sb.append(HostUtil.getAccountHost());
        sb.append("/switch/index?");
        sb.append(DeviceUtil.urlComParameters());
        String url = sb.toString();

        Map<String, String> params = new HashMap<>();
        params.put("appid", String.valueOf(FenneTra.getInstance().getAppId()));
        String deviceID = Storage.getInstance().getAppData("fragon_device_id");
        params.put("deviceid", deviceID);
        params.put("accounttype", accountType);
        params.put("token", token);
        params.put("email", displayName);
        params.put("nickname", nickName);
        params.put("providers", providers);

        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String req) {
                JSONObject jsonObj = null;
                try{
                    // A parse failure is only printed; jsonObj stays null and is reported as code
                    // 6.
                    jsonObj = JSON.parseObject(req);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                if(jsonObj == null){
                    Logger.d("switch faild!!backend response error!!");
                    // The provider session is dropped before the failure is reported, so the next
                    // attempt starts from a signed-out provider.
                    logout(context, accountType);
                    m_callback.onFaild(6);
                    closeUI();
                }else {
                    // Any result other than "ok" counts as a refusal, and the reply's code decides
                    // between one rerun and error 8.
                    if (jsonObj.getString("result").equals("ok")) {
                        String account = jsonObj.getString("account");
                        // getIntValue yields 0 for a missing field, so only an explicit 1 marks
                        // the account as new.
                        boolean isNew = (jsonObj.getIntValue("isnew") == 1) ? true : false;
                        String loginToken = jsonObj.getString("token");
                        LoginUserData userData = new LoginUserData(account, accountType, isNew, loginToken, false, displayName);
                        m_callback.onSuccess(userData);
                        closeUI();
                    } else {
                        // error code "4": run the whole login once more
                        if(jsonObj.getString("code").equals("4") && !m_isRetry){
                            // The flag is set before rerunning so a second code "4" reply falls
                            // through to error 8; no logout happens first, so a still signed-in
                            // Telteria user skips the sign-in screen and a fresh token is
                            // requested.
                            m_isRetry = true;
                            work(m_callback, false, m_context);
                            return;
                        }
                        logout(context, accountType);
                        m_callback.onFaild(8);
                        closeUI();
                    }
                }
            }

            @Override
            public void onError() {
                Logger.d("switch faild!!http error!!");
                logout(context, accountType);
                // Code 7 marks a transport failure, kept apart from 6 (unreadable reply) and 8
                // (refused by the backend).
                m_callback.onFaild(7);
                closeUI();
            }
        }, params);
    }

    private void closeUI(){
        if(m_loadingDialog != null) {
            m_loadingDialog.dismiss();
        }
    }

    /**
     * Account types other than "2" and "3" sign out nothing.
     */
    private void logout(Context context, String accountType){
        if(accountType.equals("2")) {
            FirebaseLogin.getInstance().logout(context);
        }else if(accountType.equals("3")){
            TelteriaLogin.getInstance().logout(context);
        }
    }
}
