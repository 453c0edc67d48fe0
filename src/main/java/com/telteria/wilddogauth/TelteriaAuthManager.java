/*
 * Runs account sign-up, sign-in, password reset, sign-out and stored-token lookup against an HTTP
 * auth service, and hands back Task objects whose completion is posted to the Android main thread.
 * Each public entry point creates a TaskCompletionSource, builds an endpoint path and a parameter
 * map, and passes them to one of a few worker helpers that make the request on a new thread. A
 * successful sign-in takes the returned idToken and fetches account info with it. It then parses
 * that into a user, keeps the user in a static field and saves the session as JSON through
 * CredentialStore. Last, it broadcasts, notifies listeners and posts the result. The store, logger
 * and context are static and are only set by the private constructor, so getInstance must run
 * before any call that saves, clears or reads a session.
 */
package com.telteria.wilddogauth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telteria.wilddogauth.cache.CredentialStore;
import com.telteria.wilddogauth.common.Context;
import com.telteria.wilddogauth.common.JsonHelpers;
import com.telteria.wilddogauth.common.LogWrapper;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.Utilities;
import com.telteria.wilddogauth.core.callback.TelteriaValueCallback;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.EmailAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.PhoneAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.QQAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.WeiXinAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.WeiboAuthCredential;
import com.telteria.wilddogauth.core.exception.TelteriaAuthException;
import com.telteria.wilddogauth.core.net.Httptool;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.GetTokenResult;
import com.telteria.wilddogauth.core.result.ProviderQueryResult;
import com.telteria.wilddogauth.core.result.TaskCompletionSource;
import com.telteria.wilddogauth.core.wilddoguserinfo.ParseTool;
import com.telteria.wilddogauth.model.UserInfo;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance whose creation sets up the static state; most operations are static,
 * and only the phone, password-reset and session-resume methods need the instance.
 */
public class TelteriaAuthManager {
    /**
     * Holds the session JSON, keyed by app id plus the context's session persistence key;
     * saveSession, clearSession, resumeSession and getToken all go through it.
     */
    private static CredentialStore store;
    private static LogWrapper logger;

    private static TelteriaAuthManager telteriaAuthManager;
    /**
     * Also acts as the setup guard: while it is null, store and logger are unset too.
     */
    private static Context context;
    /**
     * Created at class load and bound to the main looper; every task completion is posted through
     * it, so Task listeners run on the main thread and not on a worker thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The current signed-in user; the sign-in paths write it under the class lock, and signOut
     * sets it to null.
     */
    private static TelteriaUser telteriaUser = null;

    /**
     * Only the first construction builds the context and takes the store and logger from it; a
     * later construction leaves the shared statics untouched.
     */
    private TelteriaAuthManager() {
        if (context == null) {
            context = new Context();
            context.freeze();
            store = context.getCredentialStore();
            logger = context.getLogger("TelteriaAuthManager");
        }
    }

    /**
     * The first call constructs the instance, which also runs the shared static setup described on
     * the constructor.
     */
    public static TelteriaAuthManager getInstance() {
        if (telteriaAuthManager == null) {
            telteriaAuthManager = new TelteriaAuthManager();
        }
        return telteriaAuthManager;
    }

    /**
     * Returns at once with an incomplete Task; the request runs on a background thread started
     * further down the call chain.
     */
    public static Task<AuthResult> createUserWithEmailAndPassword(final String appId, final String email, final String password) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        createUserWithEmailAndPassword(appId, email, password, task);
        return task.getTask();
    }

    private static void createUserWithEmailAndPassword(final String appId, final String email, final String password, final TaskCompletionSource<AuthResult> task) {
        // The appId fills the %s path segment, so appId "demo" yields a path ending in
        // /v2/demo/auth/signupNewUser.
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/signupNewUser", appId);
        final Map postParams = new HashMap<>();
        postParams.put("email", email);
        postParams.put("password", password);
        processGetTokenAndUserInfoByPost(appId, task, path, postParams);
    }

    /**
     * A two-step flow. The first step posts postParams and reads idToken from the reply. The
     * second step calls getAccountInfo with that token and builds the user from the returned
     * account JSON. A failure at either step fails the task, and only the second success saves a
     * session.
     */
    private static void processGetTokenAndUserInfoByPost(final String appId, final TaskCompletionSource<AuthResult> task, final String path, final Map postParams) {
        new Thread() {
            @Override
            public void run() {
                // The anonymous Thread has no Runnable target, so this super call does nothing;
                // the real work follows.
                super.run();

                Httptool.postWithPayload(path, postParams, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        try {
                            // getString throws JSONException when idToken is absent, and the catch
                            // below turns that into a task failure.
                            final String token = s.getString("idToken");
                            TelteriaUserInfoManager.getAccountInfo(token, appId, new TelteriaValueCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    AuthResult authResult = new AuthResult() {
                                        @Override
                                        public TelteriaUser getTelteriaUser() {
                                            return ParseTool.parseJsonToTelteriaUserFromUsers(token, s);
                                        }
                                    };
                                    // Order matters here. telteriaUser must be set before
                                    // saveAllSessionInfo, which reads its fields. The broadcast
                                    // and the listeners then see the new user before the task
                                    // itself completes. getTelteriaUser re-parses the response on
                                    // each call.
                                    synchronized (TelteriaAuthManager.class) {
                                        telteriaUser = authResult.getTelteriaUser();
                                        saveAllSessionInfo(token);
                                    }
                                    // This runs after the lock is released, so the broadcast and
                                    // listener calls do not hold the class lock.
                                    TelteriaBroadCastSender.sendSignInSuccessBroadCast(TelteriaAuth.getAndroidContext(), token);
                                    TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, true);
                                    setHandlerPostRunnable(task, authResult);
                                }

                                @Override
                                public void onFailed(int code, String des) {
                                    // The failure is printed and then posted; since the static
                                    // type is TelteriaAuthException, the dedicated overload is
                                    // used.
                                    TelteriaAuthException exception = new TelteriaAuthException(code, des);
                                    exception.printStackTrace();
                                    setHandlerPostRunnable(task, exception);
                                }
                            });
                        } catch (Exception e) {
                            // This catches JSONException from a missing idToken among other
                            // exceptions; its static type is Exception, so the Exception overload
                            // fails the task with it.
                            e.printStackTrace();
                            setHandlerPostRunnable(task, e);
                        }
                    }

                    @Override
                    public void onFailed(int code, String des) {
                        // A failure of the first request skips the account-info call entirely, and
                        // no session is saved.
                        setHandlerPostRunnable(task, new TelteriaAuthException(code, des));
                    }
                });
            }
        }.start();
    }

    /**
     * Chosen over the generic overload for any Exception that is not a TelteriaAuthException,
     * because a more specific parameter type wins overload resolution. The exception is delivered
     * on the main thread.
     */
    private static void setHandlerPostRunnable(final TaskCompletionSource task, final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.setException(exception);
            }
        });
    }

    /**
     * Picked whenever the argument's static type is TelteriaAuthException. Without this overload,
     * those calls would bind to the Exception overload, which behaves the same.
     */
    private static void setHandlerPostRunnable(final TaskCompletionSource task, final TelteriaAuthException exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.setException(exception);
            }
        });
    }

    /**
     * Catch-all overload: every argument that is not statically an Exception completes the task
     * with a result. In processPostRequestWithNullTask, the cast (Void) null gives the argument
     * the type Void, so that call lands here and succeeds with null.
     */
    private static <T> void setHandlerPostRunnable(final TaskCompletionSource task, final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The raw TaskCompletionSource parameter means no type check happens here, so the
                // caller must pass a value that matches the task's declared result type.
                task.setResult(result);
            }
        });
    }

    public static Task<AuthResult> signInAnonymously(final String appId) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        signInAnonymously(appId, task);
        return task.getTask();
    }

    /**
     * Same endpoint as email sign-up, but with an empty parameter map; only the missing email and
     * password set it apart on the client side.
     */
    private static void signInAnonymously(final String appId, final TaskCompletionSource<AuthResult> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/signupNewUser", appId);
        final Map postParams = new HashMap<>();
        processGetTokenAndUserInfoByPost(appId, taskCompletionSource, path, postParams);
    }

    public static Task<AuthResult> signInWithEmailAndPassword(final String appId, final String email, final String password) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        signInWithEmailAndPassword(appId, email, password, task);
        return task.getTask();
    }

    /**
     * Shares the verifyPassword endpoint with phone sign-in and password credentials; here the
     * account is identified by the "email" key.
     */
    private static void signInWithEmailAndPassword(final String appId, final String email, final String password, final TaskCompletionSource<AuthResult> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/verifyPassword", appId);
        final Map postParams = new HashMap<>();
        postParams.put("email", email);
        postParams.put("password", password);
        processGetTokenAndUserInfoByPost(appId, taskCompletionSource, path, postParams);
    }

    public static Task<AuthResult> signInWithCredential(final String appId, final AuthCredential authCredential) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        signInWithCredential(appId, authCredential, task);
        return task.getTask();
    }

    /**
     * The switch matches on the credential's provider string, and each case casts to the class
     * expected for that string. A mismatch throws ClassCastException on the caller's thread before
     * any Task is returned. A null provider makes the String switch throw NullPointerException. An
     * unrecognised provider matches no case and goes to the credential endpoint with only the
     * transport fields.
     */
    private static void signInWithCredential(final String appId, final AuthCredential authCredential, final TaskCompletionSource<AuthResult> task) {

        final Map getParams = new HashMap<>();
        switch (authCredential.getProvider()) {
            case "qq":
                QQAuthCredential qqAuthCredential = (QQAuthCredential) authCredential;
                getParams.put("accessToken", qqAuthCredential.getAccessToken());
                getParams.put("providerId", qqAuthCredential.getProvider());
                break;
            case "weibo":
                WeiboAuthCredential weiboAuthCredential = (WeiboAuthCredential) authCredential;
                getParams.put("accessToken", weiboAuthCredential.getAccessToken());
                getParams.put("openId", weiboAuthCredential.getUid());
                getParams.put("providerId", weiboAuthCredential.getProvider());
                break;
            case "weixin":
                WeiXinAuthCredential weiXinAuthCredential = (WeiXinAuthCredential) authCredential;
                getParams.put("code", weiXinAuthCredential.getCode());
                getParams.put("providerId", weiXinAuthCredential.getProvider());
                break;
            case "password":
                // Any "password" credential that is not an EmailAuthCredential is cast to
                // PhoneAuthCredential, so the phone path is the fallback.
                if (authCredential instanceof EmailAuthCredential) {
                    EmailAuthCredential emailAuthCredential = (EmailAuthCredential) authCredential;
                    getParams.put("email", emailAuthCredential.getEmail());
                    getParams.put("password", emailAuthCredential.getPassword());
                } else {
                    PhoneAuthCredential phoneAuthCredential = (PhoneAuthCredential) authCredential;
                    getParams.put("phoneNumber", phoneAuthCredential.getPhone());
                    getParams.put("password", phoneAuthCredential.getPassword());
                }
                break;
        }

        // Password credentials are posted to verifyPassword; all other providers use GET on the
        // credential endpoint with three extra fields. A weibo credential, for example, sends
        // accessToken, openId, providerId, transport=json, v=2 and authType=login.
        if ("password".equals(authCredential.getProvider())) {
            final String path = String.format("https://auth.telteria.com/v2/%s/auth/verifyPassword", appId);
            processGetTokenAndUserInfoByPost(appId, task, path, getParams);
        } else {
            final String path = String.format("https://auth.telteria.com/v2/%s/auth/credential", appId);
            getParams.put("transport", "json");
            // The raw Map accepts the Integer 2 next to the String values; the conversion to a
            // query string is left to Httptool.get.
            getParams.put("v", 2);
            getParams.put("authType", "login");
            processGetTokenAndUserInfoByGet(appId, task, getParams, path);
        }


    }

    /**
     * The GET twin of processGetTokenAndUserInfoByPost, with the same two-step flow and side
     * effects; note that its parameter order puts the map before the path.
     */
    private static void processGetTokenAndUserInfoByGet(final String appId, final TaskCompletionSource<AuthResult> task, final Map getParams, final String path) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.get(path, getParams, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        try {
                            final String token = s.getString("idToken");
                            TelteriaUserInfoManager.getAccountInfo(token, appId, new TelteriaValueCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    AuthResult authResult = new AuthResult() {
                                        @Override
                                        public TelteriaUser getTelteriaUser() {
                                            return ParseTool.parseJsonToTelteriaUserFromUsers(token, s);
                                        }
                                    };

                                    // Same order as in the POST variant: set the user, then save
                                    // the session, then broadcast and notify, then complete the
                                    // task.
                                    synchronized (TelteriaAuthManager.class) {
                                        telteriaUser = authResult.getTelteriaUser();
                                        saveAllSessionInfo(token);
                                    }
                                    TelteriaBroadCastSender.sendSignInSuccessBroadCast(TelteriaAuth.getAndroidContext(), token);
                                    TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, true);
                                    setHandlerPostRunnable(task, authResult);
                                }

                                @Override
                                public void onFailed(int code, String des) {
                                    // Unlike the POST variant, this failure is posted without
                                    // printing a stack trace.
                                    setHandlerPostRunnable(task, new TelteriaAuthException(code, des));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            setHandlerPostRunnable(task, e);
                        }
                    }

                    @Override
                    public void onFailed(int code, String des) {
                        setHandlerPostRunnable(task, new TelteriaAuthException(code, des));
                    }
                });
            }
        }.start();
    }

    /**
     * Requires telteriaUser to be non-null. The callers assign it just before this call.
     * providerInfos is stored as a JSON string rather than a nested map, and it is left out
     * entirely when providerData is null or empty.
     */
    private static void saveAllSessionInfo(final String token) {
        // authAtt carries only the token; saveSession also stores the token at the top level, so
        // it appears twice in the saved JSON.
        final Map<String, Object> authAtt = new HashMap<>();
        authAtt.put("token", token);

        // These key names become the saved userData; resumeSession hands this map to
        // ParseTool.parseMapToTelteriaUser, so renaming a key changes what a resumed session
        // contains.
        Map<String, Object> userAtt = new HashMap<>();
        userAtt.put("uid", telteriaUser.getUid());
        userAtt.put("phone", telteriaUser.getPhone());
        userAtt.put("email", telteriaUser.getEmail());
        userAtt.put("displayName", telteriaUser.getDisplayName());
        // URL-like values are stored as strings so the map can be written as JSON; a null photo
        // URL stays null.
        userAtt.put("photoUrl", telteriaUser.getPhotoUrl() == null ? null : telteriaUser.getPhotoUrl().toString());
        userAtt.put("providerId", telteriaUser.getProviderId());
        userAtt.put("isEmailVerify", telteriaUser.isEmailVerified());
        userAtt.put("isPhoenVerify", telteriaUser.isPhoneVerified());
        if (telteriaUser.getProviderData() != null && telteriaUser.getProviderData().size() > 0) {
            JSONArray jsonArray = new JSONArray();
            try {
                // If a JSONException interrupts the loop, the entries added so far are still
                // saved. A null value given to JSONObject.put removes that key, so null fields are
                // simply absent from each entry.
                for (UserInfo info : telteriaUser.getProviderData()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uid", info.getUid());
                    jsonObject.put("phone", info.getPhone());
                    jsonObject.put("email", info.getEmail());
                    jsonObject.put("displayName", info.getDisplayName());
                    jsonObject.put("photoUrl", info.getPhotoUrl() == null ? null : info.getPhotoUrl().toString());
                    jsonObject.put("providerId", info.getProviderId());
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Saved as text, for example "[{\"uid\":\"u1\",\"providerId\":\"qq\"}]", not as a
            // nested list.
            userAtt.put("providerInfos", jsonArray.toString());
        }
        saveSession(token, authAtt, userAtt);
    }

    public static Task<Void> sendPasswordResetEmail(final String appId, final String email) {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        sendPasswordResetEmail(appId, email, task);
        return task.getTask();
    }

    /**
     * Posts to getOobConfirmationCode with requestType RESET_PASSWORD; the Task carries no value.
     */
    private static void sendPasswordResetEmail(final String appId, final String email, final TaskCompletionSource<Void> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/getOobConfirmationCode", appId);
        final Map postParams = new HashMap<>();
        postParams.put("email", email);
        postParams.put("requestType", "RESET_PASSWORD");
        processPostRequestWithNullTask(path, postParams, taskCompletionSource);
    }

    public static Task<Void> sendPasswordResetSms(final String appId, final String phone) {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        sendPasswordResetSms(appId, phone, task);
        return task.getTask();
    }

    /**
     * The SMS variant uses the sendSmsCode endpoint with type PASSWORD_RESET and the key
     * "phoneNumber".
     */
    private static void sendPasswordResetSms(final String appId, final String phone, final TaskCompletionSource<Void> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/sendSmsCode", appId);
        final Map postParams = new HashMap<>();
        postParams.put("phoneNumber", phone);
        postParams.put("type", "PASSWORD_RESET");
        processPostRequestWithNullTask(path, postParams, taskCompletionSource);
    }

    /**
     * Used by the reset flows: the response body is ignored, any success completes the Void task
     * with null, and no session or user state is touched.
     */
    private static void processPostRequestWithNullTask(final String path, final Map postParams, final TaskCompletionSource<Void> task) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, postParams, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        setHandlerPostRunnable(task, (Void) null);
                    }

                    @Override
                    public void onFailed(int code, String des) {
                        setHandlerPostRunnable(task, new TelteriaAuthException(code, des));
                    }
                });
            }
        }.start();
    }

    /**
     * Runs on the caller's thread with no Task. The flag only controls the broadcast, and
     * listeners are notified either way. It needs getInstance to have run, because clearSession
     * uses the context and logger.
     */
    public static void signOut(boolean isNeedSengSignOutBroadCast) {
        clearSession();
        telteriaUser = null;
        if (isNeedSengSignOutBroadCast) {
            TelteriaBroadCastSender.sendSignOutSuccessBroadCast(TelteriaAuth.getAndroidContext());
        }
        // telteriaUser was just cleared, so listeners receive null.
        TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, true);
    }

    public static Task<AuthResult> signInWithCustomToken(final String appId, final String customToken) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        signInWithCustomToken(appId, customToken, task);
        return task.getTask();
    }

    /**
     * Goes through the same token-then-account-info flow as password sign-in, with the custom
     * token sent under the key "token".
     */
    private static void signInWithCustomToken(final String appId, final String customToken, final TaskCompletionSource<AuthResult> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/verifyCustomToken", appId);
        final Map postParams = new HashMap<>();
        postParams.put("token", customToken);
        processGetTokenAndUserInfoByPost(appId, taskCompletionSource, path, postParams);
    }

    public static Task<ProviderQueryResult> fetchProvidersForEmail(final String appId, final String email) {
        TaskCompletionSource<ProviderQueryResult> task = new TaskCompletionSource<>();
        fetchProvidersForEmail(appId, email, task);
        return task.getTask();
    }

    /**
     * Reads the allProviders array from the reply. An empty array fails the task with code
     * "provide_erro", and a missing array throws JSONException, which is caught and posted through
     * the Exception overload.
     */
    private static void fetchProvidersForEmail(final String appId, final String email, final TaskCompletionSource<ProviderQueryResult> task) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/getProvider", appId);
        final Map postParams = new HashMap<>();
        postParams.put("email", email);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, postParams, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        try {
                            JSONArray providers = s.getJSONArray("allProviders");
                            if (providers.length() == 0) {
                                setHandlerPostRunnable(task, new TelteriaAuthException("provide_erro", "The providerList is empty. There are no providers"));
                            } else {
                                // The list is filled before the result object is created, and
                                // getProviders returns this same list on every call.
                                final List<String> providerList = new ArrayList<>();
                                for (int i = 0; i < providers.length(); i++) {
                                    providerList.add(providers.getString(i));
                                }
                                ProviderQueryResult providerQueryResult = new ProviderQueryResult() {
                                    @Override
                                    public List<String> getProviders() {
                                        return providerList;
                                    }
                                };
                                setHandlerPostRunnable(task, providerQueryResult);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            setHandlerPostRunnable(task, e);
                        }
                    }

                    @Override
                    public void onFailed(int code, String des) {
                        TelteriaAuthException exception = new TelteriaAuthException(code, des);
                        exception.printStackTrace();
                        setHandlerPostRunnable(task, exception);
                    }
                });
            }
        }.start();
    }


    /**
     * Replaces the stored session with JSON shaped like
     * {"token":t,"authData":{"token":t},"userData":{...}}, keyed by app id and session key. It
     * returns the store's boolean and rethrows a Jackson write failure unchecked.
     */
    static boolean saveSession(final String token, final Map<String, Object> authAtt, final Map<String, Object> userAtt) {
        final String telteriaId = TelteriaAuth.getAppId();
        final String sessionId = context.getSessionPersistenceKey();
        // The old entry is cleared before the new one is written.
        store.clearCredential(telteriaId, sessionId);

        Map<String, Object> credentials = new HashMap<String, Object>();
        credentials.put("token", token);
        credentials.put("authData", authAtt);
        credentials.put("userData", userAtt);
        try {
            if (logger.logsDebug())
                logger.debug("Storing credentials for Telteria \"" + telteriaId + "\" and session \"" + sessionId + "\".");
            //将credentials map 保存为json格式
            String credentialString = JsonHelpers.getMapper().writeValueAsString(credentials);
            return store.storeCredential(telteriaId, sessionId, credentialString);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the stored session for this app id and session key, and returns the store's boolean.
     */
    private static boolean clearSession() {
        String telteriaId = TelteriaAuth.getInstance().
                getAppId();
        String sessionId = context.getSessionPersistenceKey();
        if (logger.logsDebug())
            logger.debug("Clearing credentials for Telteria \"" + telteriaId + "\" and session \"" + sessionId + "\".");
        return store.clearCredential(telteriaId, sessionId);
    }


    /**
     * Delegates straight to resumeSession.
     */
    protected void initTelteriaUser() {
        resumeSession();
    }


    /**
     * Restores the user from saved session JSON and hands it to TelteriaAuth.setTelteriaUser, not
     * to this class's telteriaUser field. If nothing is stored or userData is absent, nothing
     * changes. Malformed JSON surfaces as an IOException from Jackson and is only logged.
     */
    public void resumeSession() {
        try {
            String sessionId = context.getSessionPersistenceKey();
            String sessionData = store.loadCredential(TelteriaAuth.getAppId(), sessionId);
            // Assigned only when userData is present; otherwise it is left unused.
            TelteriaUser user;
            if (sessionData != null) {
                Map<String, Object> credentials = JsonHelpers.getMapper().readValue(sessionData, Map.class);
                String token = Utilities.getOrNull(credentials, "token", String.class);
                Map<String, Object> userData = Utilities.getOrNull(credentials, "userData", Map.class);
                if (userData != null) {
                    user = ParseTool.parseMapToTelteriaUser(token, userData);
                    TelteriaAuth.setTelteriaUser(user);
                }
            }
        } catch (IOException e) {
            logger.warn("Failed resuming authentication session!", e);
        }
    }

    /**
     * Both branches read the stored token and make no network call. When nothing is stored, the
     * task fails with a TelteriaAuthException.
     */
    static Task<GetTokenResult> getToken(boolean forceRefresh) {
        // Even though the work below is synchronous, completion is posted to the main looper, so a
        // caller on the main thread gets back a Task that completes only after this method
        // returns.
        TaskCompletionSource<GetTokenResult> tcs = new TaskCompletionSource<>();
        GetTokenResult getTokenResult;
        if (forceRefresh) {
            try {
                String stringSaved = store.loadCredential(TelteriaAuth.getInstance().getAppId(), context.getSessionPersistenceKey());
                if (stringSaved != null) {
                    Map<String, Object> credentials = JsonHelpers.getMapper().readValue(stringSaved, Map.class);
                    String token = Utilities.getOrNull(credentials, "token", String.class);
                    // An empty token still yields a GetTokenResult rather than a failure.
                    if (TextUtils.isEmpty(token)) {
                        //token无效
                        getTokenResult = new GetTokenResult(token);
                        setHandlerPostRunnable(tcs, getTokenResult);
                    } else {
                        getTokenResult = new GetTokenResult(token);
                        setHandlerPostRunnable(tcs, getTokenResult);
                    }

                } else {
                    // Error code "token_erro" signals that no session is stored for this app id
                    // and session key.
                    setHandlerPostRunnable(tcs, new TelteriaAuthException("token_erro", "No session is stored. There is no token"));
                }
            } catch (IOException e) {
                logger.warn("Failed resuming authentication session!", e);
                // A Jackson parse failure is an IOException, so it goes through the Exception
                // overload and fails the task.
                setHandlerPostRunnable(tcs, e);
            }
        } else {//非强制刷新，而是获取保存的Token
            try {
                String stringSaved = store.loadCredential(TelteriaAuth.getInstance().getAppId(), context.getSessionPersistenceKey());
                if (stringSaved != null) {
                    Map<String, Object> credentials = JsonHelpers.getMapper().readValue(stringSaved, Map.class);
                    String token = Utilities.getOrNull(credentials, "token", String.class);
                    if (TextUtils.isEmpty(token)) {
                        //token无效
                        getTokenResult = new GetTokenResult(token);
                        setHandlerPostRunnable(tcs, getTokenResult);
                    } else {
                        getTokenResult = new GetTokenResult(token);
                        setHandlerPostRunnable(tcs, getTokenResult);
                    }
                } else {
                    setHandlerPostRunnable(tcs, new TelteriaAuthException("token_erro", "No session is stored. There is no token"));
                }
            } catch (IOException e) {
                logger.warn("Failed resuming authentication session!", e);
                setHandlerPostRunnable(tcs, e);
            }
        }
        return tcs.getTask();
    }


    /**
     * An instance method, unlike the email variant, so it needs getInstance().
     */
    public Task<AuthResult> createUserWithPhoneAndPassword(final String appId, final String phone, final String password) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        createUserWithPhoneAndPassword(appId, phone, password, task);
        return task.getTask();
    }

    private void createUserWithPhoneAndPassword(final String appId, final String phone, final String password, final TaskCompletionSource<AuthResult> task) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/signupNewUser", appId);
        final Map postParams = new HashMap<>();
        // Phone sign-up uses the key "phoneNumber", as do phone sign-in and a PhoneAuthCredential
        // sent to verifyPassword.
        postParams.put("phoneNumber", phone);
        postParams.put("password", password);
        processGetTokenAndUserInfoByPost(appId, task, path, postParams);
    }

    public Task<AuthResult> signInWithPhoneAndPassword(final String appId, final String phone, final String password) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        signInWithPhoneAndPassword(appId, phone, password, task);
        return task.getTask();
    }

    private void signInWithPhoneAndPassword(final String appId, final String phone, final String password, final TaskCompletionSource<AuthResult> task) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/verifyPassword", appId);
        final Map postParams = new HashMap<>();
        postParams.put("phoneNumber", phone);
        postParams.put("password", password);
        processGetTokenAndUserInfoByPost(appId, task, path, postParams);
    }

    /**
     * The phone number is optional: with phone null or "", only smsCode and password are posted.
     */
    public Task<Void> confirmPasswordReset(final String appId, final String code, final String newPass, final String phone) {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        confirmPasswordReset(appId, code, newPass, phone, task);
        return task.getTask();
    }

    private void confirmPasswordReset(final String appId, final String code, final String newPass, final String phone, final TaskCompletionSource<Void> task) {
        // The endpoint path is the same whether or not a phone number is sent.
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/resetPhonePassword", appId);
        final Map postParams = new HashMap<>();
        postParams.put("smsCode", code);
        if (!TextUtils.isEmpty(phone)) {
            postParams.put("phoneNumber", phone);
        }
        postParams.put("password", newPass);
        // As with the other reset flows, success completes the task with null and leaves the
        // session unchanged.
        processPostRequestWithNullTask(path, postParams, task);
    }
}
