package com.telteria.wilddogauth;

import android.content.Context;
import android.util.Log;

import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.Utilities;
import com.telteria.wilddogauth.core.TelteriaExecutor;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.ProviderQueryResult;
import com.telteria.wilddogauth.model.TelteriaUser;
import com.telteria.wilddogcore.TelteriaApp;
import com.telteria.wilddogcore.utils.TelteriaAppUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Telteria Auth SDK 的入口点。
 */
public class TelteriaAuth {

    /**
     * 登录监听器接口，可用于跟踪当前登录用户的更改。
     */
    public interface AuthStateListener {

        /**
         * 当前用户登录状态有所更改时调用，用户
         * 可使用此方法来获取当前 TelteriaUser 对象。
         */
        void onAuthStateChanged(TelteriaAuth auth);
    }

    /**
     * Static setter, so the user it stores is shared by every TelteriaAuth instance, whatever app
     * it was created for.
     */
    protected static void setTelteriaUser(TelteriaUser telteriaUser) {
        user = telteriaUser;
    }

    /**
     * One current user and one listener set for the whole process; instances kept per app id still
     * read and notify the same state.
     */
    private static TelteriaUser user = null;
    private static Set<AuthStateListener> mListeners = new CopyOnWriteArraySet<AuthStateListener>();
    private static com.telteria.wilddogauth.common.Context sContext;

    private TelteriaAuth() {
    }
    // The app id this instance was created for; its requests go there.
    private String appId;
    private static TelteriaExecutor telteriaExecutor;
    private static TelteriaAuthManager telteriaAuthManager;
    private static TelteriaAuth telteriaAuth;
    private static Context androidContext;
    private static String mappId;
    private static Map<String, TelteriaAuth> telteriaAuthMap;
    public static String getAppId() {
        return mappId;
    }
    public static Context getAndroidContext() {
        return androidContext;
    }
    /**
     * Uses the default TelteriaApp; refreshes the stored Android context on every call before the
     * instance lookup.
     */
    public static synchronized TelteriaAuth getInstance () {
        initAppContext(TelteriaApp.getInstance().getApplicationContext());
        return initTelteriaAuth(TelteriaApp.getInstance().getName());
    }

    /**
     * Instances are cached by the app id taken from the app's sync URL, so two app names sharing a
     * sync URL get the same instance. mappId is overwritten on each call and names the app looked
     * up last; each instance sends its own requests with the app id it was created for.
     */
    private static TelteriaAuth initTelteriaAuth (String name) {
        Utilities.emptyStringWithReason(name, "Name can't be empty !");
        if (null == telteriaAuthMap) {
            telteriaAuthMap = new HashMap<>();
        }
        String appId = TelteriaAppUtil.getAppId(TelteriaApp.getInstance(name).getTelteriaOptions().getSyncUrl());
        TelteriaAuth telteriaAuth = telteriaAuthMap.get(appId);
        mappId = appId;
        if (null == telteriaExecutor) {
            // The executor is created once and reused by all instances for listener callbacks.
            telteriaExecutor = TelteriaExecutor.getInstance();
        }
        if (null == telteriaAuth) {
            telteriaAuth = new TelteriaAuth();
            telteriaAuth.appId = appId;
            // The manager and the stored-user load run only when a new app id is seen; later calls
            // for a known id skip them.
            telteriaAuthManager = TelteriaAuthManager.getInstance();
            initTelteriaUser();
            telteriaAuthMap.put(appId, telteriaAuth);
        }
        return telteriaAuth;
    }

    private static void initTelteriaUser() {
        telteriaAuthManager.initTelteriaUser();
    }

    /**
     * The context is checked before being stored, and is also passed on to the auth common Context
     * so that code can reach it.
     */
    private static void initAppContext(Context context) {
        Utilities.validationObjectRefrence(context);
        androidContext = context;
        com.telteria.wilddogauth.common.Context.setAndroidContext(androidContext);
    }

    /**
     * Checks the name and the application context before anything is stored, so a bad app leaves
     * the earlier context and app id unchanged.
     */
    public static synchronized TelteriaAuth getInstance (TelteriaApp telteriaApp) {
        String name = telteriaApp.getName();
        Utilities.emptyStringWithReason(name, "appId can't be empty !");
        Utilities.nullPointerException(telteriaApp.getApplicationContext(), "The Context can't be null !");
        initAppContext(telteriaApp.getApplicationContext());
        return initTelteriaAuth (name);
    }

    public TelteriaUser getCurrentUser() {
        return user;
    }

    /**
     * Adding to a set means a listener already registered is not called twice on later changes. It
     * still gets one immediate callback on the executor with the current state.
     */
    public void addAuthStateListener(final AuthStateListener authStateListener) {
        Utilities.nullPointerException(authStateListener, "The authStateListener can't be empty");
        mListeners.add(authStateListener);
        telteriaExecutor.execute(new Runnable() {
            public void run() {
                authStateListener.onAuthStateChanged(TelteriaAuth.this);
            }
        });
    }

    /**
     * The user is stored whether or not listeners are notified; isAuthStateChange only controls
     * the callbacks. A null user means sign-out.
     */
    public void processListenerWithTelteriaUser(TelteriaUser telteriaUser, boolean isAuthStateChange) {

        if (null != telteriaUser) {
            String uid = String.valueOf(telteriaUser.getUid());
            // 36 is the length of the fixed text around the uid, so the builder is sized up front.
            Log.d("TelteriaAuth", new StringBuilder(36 + uid.length()).append("Notifying listeners about user ( ")
                    .append(uid).append(" ).").toString());
        } else {
            Log.d("TelteriaAuth", "Notifying listeners about a sign-out event.");
        }

        user = telteriaUser;
        if (isAuthStateChange) {
            telteriaExecutor.execute(new Runnable() {
                public void run() {
                    // Loops over a snapshot of the shared set on the executor thread, so add and
                    // remove, from any thread or from a callback, do not disturb the loop.
                    for (AuthStateListener listener : mListeners) {
                        listener.onAuthStateChanged(TelteriaAuth.this);
                    }
                }
            });
        }
    }


    public void removeAuthStateListener(AuthStateListener authStateListener) {
        Utilities.nullPointerException(authStateListener, "The authStateListener can't be empty");
        mListeners.remove(authStateListener);

    }

    public Task<AuthResult> createUserWithEmailAndPassword (String email,  String password) {

        Utilities.validationStringEmpty(email);
        Utilities.validationStringEmpty(password);
        return telteriaAuthManager.createUserWithEmailAndPassword(appId, email, password);
    }

    /**
     * 匿名登录
     * @return
     *         {@code Task} which will resolve to a {@link AuthResult}
     */
    public Task<AuthResult> signInAnonymously() {
        return telteriaAuthManager.signInAnonymously(appId);
    }

    /**
     * 用户通过邮箱和密码登录
     * @param email 邮箱
     * @param password 密码
     * @return {@code Task} which will resolve to a {@link AuthResult}
     *         对象。
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email,  String password) {

        Utilities.validationStringEmpty(email);
        Utilities.validationStringEmpty(password);
        return telteriaAuthManager.signInWithEmailAndPassword(appId, email, password);
    }

    /**
     * 通过第三方AuthCredential信息登录
     * @return {@code Task} which will resolve to a {@link AuthResult}
     */
    public Task<AuthResult> signInWithCredential(AuthCredential authCredential) {

        Utilities.validationObjectRefrence(authCredential);
        return telteriaAuthManager.signInWithCredential(appId, authCredential);
    }

    /**
     * 通过后台提供的token登录。
     * @return {@code Task} which will resolve to a {@link AuthResult}.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {

        Utilities.validationStringEmpty(token);
        return telteriaAuthManager.signInWithCustomToken(appId,token);
    }
    /**
     * 获取给定电子邮件地址的提供者列表。
     * @return {@code Task} which will resolve to a {@link ProviderQueryResult}.
     */
    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {

        Utilities.validationStringEmpty(email);
        return telteriaAuthManager.fetchProvidersForEmail(appId, email);
    }
    /**
     * 发送密码重设邮件的异步方法
     * @return {@code Task} which will resolve when the email has been sent.
     */
    public Task<Void> sendPasswordResetEmail(String email) {

        Utilities.validationStringEmpty(email);
        return telteriaAuthManager.sendPasswordResetEmail(appId, email);
    }

    /**
     * User sign out the telteria auth.
     */
    public void signOut() {
        // true is passed to the manager's signOut; what the flag controls is decided there.
        telteriaAuthManager.signOut(true);
    }

    public Task<AuthResult> createUserWithPhoneAndPassword(String phone,  String password)
    {
        // Only null is checked here, so an empty phone or password is passed on. The email methods
        // check for empty strings instead.
        Utilities.nullPointerException(phone, "The phone can't be empty when you want to create User !");
        Utilities.nullPointerException(password, "The password can't be empty when you want to create User!");
        return telteriaAuthManager.createUserWithPhoneAndPassword(appId, phone, password);
    }
    public Task<AuthResult> signInWithPhoneAndPassword(String phone,  String password)
    {
        Utilities.nullPointerException(phone, "The phone can't be empty when you want to signIn with phone !");
        Utilities.nullPointerException(password, "The password can't be empty when you want to signIn with phone!");
        return telteriaAuthManager.signInWithPhoneAndPassword(appId, phone, password);
    }
    public Task<Void> sendPasswordResetSms(String phone)
    {
        Utilities.validationStringEmpty(phone);
        return telteriaAuthManager.sendPasswordResetSms(appId, phone);
    }

    public Task<Void> confirmPasswordResetSms(String phone, String code,  String newPass)
    {
        // The arguments are checked in a different order than they are passed: the manager gets
        // code and newPass before phone.
        Utilities.validationStringEmpty(code);
        Utilities.validationStringEmpty(newPass);
        Utilities.validationStringEmpty(phone);
        return telteriaAuthManager.confirmPasswordReset(appId, code, newPass, phone);
    }
}
