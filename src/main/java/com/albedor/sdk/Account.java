/*
 * Runs the player login flows as one shared instance and keeps the current account and token.
 * login() reads the stored account type and opens either the anonymous or the auto-login dialog; a
 * successful dialog result stores the account and token, binds the account in UmsAgent and is
 * forwarded to the ILoginListener given to setCallback. m_isLogining is the shared guard: every
 * flow sets it before starting. The dialog listeners clear it, and for switchAccount and
 * bindAccount only onSwitchComplete or onBindComplete do. setCallback must come before any flow,
 * since the listeners call m_callback directly.
 */
package com.albedor.sdk;

import android.content.Context;

import com.albedor.sdk.i.ILoginListener;
import com.albedor.sdk.module.login.AnonymousLoginDialog;
import com.albedor.sdk.module.login.AutoLoginDialog;
import com.albedor.sdk.module.login.BindAccount;
import com.albedor.sdk.module.login.FirebaseLogin;
import com.albedor.sdk.module.login.ILoginUserListener;
import com.albedor.sdk.module.login.LoginUserData;
import com.albedor.sdk.module.login.SwitchAccount;
import com.albedor.sdk.module.login.TelteriaLogin;
import com.albedor.sdk.util.Storage;
import com.orhanobut.logger.Logger;
import com.wbtech.ums.UmsAgent;

/**
 *
 * 注册 登录
 *
 */

public class Account {
    public static final String ACCOUNT_TYPE_ANONYMOUS = "1";
    public static final String ACCOUNT_TYPE_FIREBASE = "2";
    public static final String ACCOUNT_TYPE_TELTERIA = "3";



    //单例模式
    private static Account m_instance = null;

    /**
     * Creates the instance on the first call; the method itself is synchronized, so concurrent
     * first calls still get one shared object.
     */
    synchronized public static Account getInstance() {
        if (m_instance == null) {
            synchronized (Account.class) {
                if (m_instance == null) {
                    m_instance = new Account();
                }
            }
        }
        return m_instance;
    }

    private Account() {
    }


    /**
     * An empty string here means no logged-in account; isLogin tests exactly that.
     */
    private String m_account = "";
    private String m_token = "";
    private boolean m_isNew = false;
    /**
     * True from the start of a login, switch or bind flow until its completion path clears it, so
     * overlapping flows are refused.
     */
    private boolean m_isLogining = false;


    private ILoginListener m_callback = null;

    public void setCallback(ILoginListener callback) {
        m_callback = callback;
    }


    public void login() {
        // A second login while one is running is rejected with error code 9 and nothing else
        // changes.
        if (m_isLogining){
            m_callback.onError(9);
            Logger.i("a login instance is running");
        }else {
            // Any stored value other than "1", including a Firebase or Telteria type, goes to the
            // auto-login dialog with that type passed on.
            String accountType = Storage.getInstance().getAppData("fragon_account_type");
            // Set before the dialog opens so that a login, switch or bind call made while the
            // dialog is up is refused.
            m_isLogining = true;
            if (accountType.equals(ACCOUNT_TYPE_ANONYMOUS)) {// open the anony dialog;
                loginAnonymous();
            } else{
                loginAuto(accountType);
            }
        }
    }

    private void loginAnonymous() {

            AnonymousLoginDialog dialog = new AnonymousLoginDialog(FenneTra.getInstance().getContext());
            dialog.start(new ILoginUserListener() {
                @Override
                public void onSuccess(LoginUserData data) {
                    // Only the first success while the flag is set is applied; a success arriving
                    // after failure or interrupt already cleared the flag is ignored, and the
                    // dialog is not stopped in that case.
                    if (m_isLogining) {
                        m_isLogining = false;
                        m_account = data.account;
                        m_token = data.token;
                        UmsAgent.bindUserIdentifier(FenneTra.getInstance().getContext(), m_account);
                        m_callback.onSuccess(data);
                        dialog.stop();
                    }
                }

                @Override
                public void onFaild(int errno) {
                    // A failure always stops the dialog and reports errno, even if the flag was
                    // already cleared.
                    if (m_isLogining) {
                        m_isLogining = false;
                    }
                    dialog.stop();
                    m_callback.onError(errno);
                }

                @Override
                public void onInterrupt() {
                    // An interrupt only releases the guard; the listener is not told, and account
                    // and token keep their earlier values.
                    m_isLogining = false;
                }
            });

    }

    /**
     * Same handling as loginAnonymous, except the stored account type is handed to the dialog.
     */
    private void loginAuto(String lastAccountType) {

        AutoLoginDialog dialog = new AutoLoginDialog(FenneTra.getInstance().getContext());
        dialog.start(new ILoginUserListener() {
            @Override
            public void onSuccess(LoginUserData data) {
                if (m_isLogining){
                    m_isLogining = false;
                    m_account = data.account;
                    m_token = data.token;
                    UmsAgent.bindUserIdentifier(FenneTra.getInstance().getContext(), m_account);
                    m_callback.onSuccess(data);
                    dialog.stop();
                }
            }

            @Override
            public void onFaild(int errno) {
                if (m_isLogining){
                    m_isLogining = false;
                }
                dialog.stop();
                m_callback.onError(errno);
            }

            @Override
            public void onInterrupt() {
                m_isLogining = false;
            }
        },lastAccountType);
    }

    public void switchAccount(ILoginUserListener cb){
        switchAccount(cb,FenneTra.getInstance().getContext());
    }

    /**
     * If the stored type is Firebase or Telteria, that provider is logged out first; type "1" has
     * no logout step. The guard stays set until onSwitchComplete runs.
     */
    public void switchAccount(ILoginUserListener cb,Context context){
        if (m_isLogining){
            cb.onFaild(9);
            Logger.i("a login instance is running");
        }else {
            String type = Storage.getInstance().getAppData("fragon_account_type");
            if (type.equals(ACCOUNT_TYPE_FIREBASE)){
                FirebaseLogin.getInstance().logout(context);
            }else if (type.equals(ACCOUNT_TYPE_TELTERIA)){
                TelteriaLogin.getInstance().logout(context);
            }
            m_isLogining = true;

            SwitchAccount switchModel = new SwitchAccount();
            switchModel.work(cb, true,context);
        }
    }

    public void bindAccount(ILoginUserListener cb){
        bindAccount(cb,FenneTra.getInstance().getContext());
    }

    /**
     * Binding starts only when the stored type is "1"; any other type is refused with code 9
     * without touching the guard.
     */
    public void bindAccount(ILoginUserListener cb,Context context){
        if (m_isLogining){
            cb.onFaild(9);
            Logger.i("a login instance is running");
        }else {
            String type = Storage.getInstance().getAppData("fragon_account_type");
            if (type.equals(ACCOUNT_TYPE_ANONYMOUS)){
                m_isLogining = true;
                BindAccount bindModel = new BindAccount();
                bindModel.work(cb, true,context);
            }else {
                cb.onFaild(9);
                Logger.i("anonymous account can bind");
            }

        }
    }

    public String getCurrnetAccount() {
        return m_account;
    }

    public String getCurrentToken() {
        return m_token;
    }

    public boolean isLogin() {
        return m_account != null && !m_account.isEmpty();
    }

    /**
     * The guard is released even when data is null; null data leaves account and token unchanged
     * and skips the listener.
     */
    public void onBindComplete(LoginUserData data){
        m_isLogining = false;
        if (data != null){
            m_account = data.account;
            m_token = data.token;
            m_callback.onBindAccount(data);
        }
    }

    /**
     * Clears account and token, so isLogin returns false until the next successful login; data is
     * forwarded even if null.
     */
    public void onSwitchComplete(LoginUserData data){
        m_isLogining = false;
        m_account = "";
        m_token = "";
        m_callback.onSwitchAccount(data);
    }
}
