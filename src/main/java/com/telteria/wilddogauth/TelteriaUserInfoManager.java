/*
 * Runs account operations for the signed-in user against the auth.telteria.com v2 REST endpoints,
 * each keyed by an app id and usually the user's idToken. Each public method creates a
 * TaskCompletionSource, hands it to a private worker of the same name, and returns its Task at
 * once. The worker builds a parameter map, calls Httptool (usually from a new Thread) and later
 * settles the source. Tasks created here are settled only through setHandlerPostRunnable, which
 * posts onto the main looper through the shared static handler. Flows that get an idToken then
 * call getAccountInfo, parse the user with ParseTool, and then save the session, notify
 * TelteriaAuth listeners, or both.
 */
package com.telteria.wilddogauth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.callback.TelteriaValueCallback;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.EmailAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.PhoneAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.QQAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.WeiXinAuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.WeiboAuthCredential;
import com.telteria.wilddogauth.core.exception.TelteriaAuthException;
import com.telteria.wilddogauth.core.net.Httptool;
import com.telteria.wilddogauth.core.request.UserProfileChangeRequest;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.GetTokenResult;
import com.telteria.wilddogauth.core.result.TaskCompletionSource;
import com.telteria.wilddogauth.core.wilddoguserinfo.ParseTool;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类为用户对象管理工具类 static
 */
public class TelteriaUserInfoManager {

    /**
     * Bound to the main looper, so every setResult or setException issued from this class runs on
     * the UI thread, whatever thread the Httptool callback came in on. It is created when the
     * class loads and shared by all calls.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 获取用户账号信息
     *
     * @param token
     * @param appId
     * @param callback
     */
    public static void getAccountInfo(String token,
                                      String appId, final TelteriaValueCallback<String> callback) {
        /*拼出具体请求路径*/
        String path = String.format("https://auth.telteria.com/v2/%s/auth/getAccountInfo", appId);

        // getAccountInfo starts no thread and settles no task. It only forwards Httptool's outcome
        // to the given callback, on whatever thread Httptool calls back. Every refresh path below
        // relies on it to turn an idToken into account JSON. For appId "demo" the path becomes
        // .../v2/demo/auth/getAccountInfo, and the body holds only idToken.
        Map<String, String> params = new HashMap<>();
        params.put("idToken", token);
        //利用公共工具类 Httptool获取用户信息
        Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject s) {
                // The JSONObject is passed on as a String because
                // ParseTool.parseJsonToTelteriaUserFromUsers takes the text form.
                callback.onSuccess(s.toString());
            }

            @Override
            public void onFailed(int errCode, String error) {
                // The code and message are passed through unchanged and nothing is posted to the
                // handler here; each caller wraps them into a TelteriaAuthException and posts it
                // itself.
                callback.onFailed(errCode, error);
            }
        });
    }

    /**
     * 通过主线程 handler 设置任务的异常
     *
     * @param taskCompletionSource
     * @param e
     */
    private static void setHandlerPostRunnable(final TaskCompletionSource taskCompletionSource, final Exception e) {
        // Used for exceptions raised locally, such as the JSONException that getString throws when
        // a response has no idToken. Java picks this overload over the generic one because
        // Exception is more specific than an unbounded T.
        handler.post(new Runnable() {
            @Override
            public void run() {
                taskCompletionSource.setException(e);
            }
        });
    }

    /**
     * 通过主线程 handler 设置任务的异常
     *
     * @param taskCompletionSource
     * @param exception
     */
    private static void setHandlerPostRunnable(final TaskCompletionSource taskCompletionSource, final TelteriaAuthException exception) {
        // Overload for failures the server reports; each onFailed handler wraps errCode and error
        // into a TelteriaAuthException and lands here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                taskCompletionSource.setException(exception);
            }
        });
    }

    /**
     * 通过主线程 handler 设置任务的结果
     *
     * @param taskCompletionSource
     * @param t
     * @param <T>
     */
    private static <T> void setHandlerPostRunnable(final TaskCompletionSource taskCompletionSource, final T t) {
        // Chosen for results, including the (Void) null used for Void tasks. A null typed as Void
        // matches neither exception overload, so the cast is what routes it to setResult. The raw
        // TaskCompletionSource parameter accepts any T without a type check.
        handler.post(new Runnable() {
            @Override
            public void run() {
                taskCompletionSource.setResult(t);
            }
        });
    }

    /**
     * Returns before the network call finishes; the task completes later, on the main thread, once
     * deleteAccount answers.
     */
    public static Task<Void> delete(String appId, String token) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        delete(appId, token, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 删除账户
     *
     * @param appId
     * @param token
     * @param taskCompletionSource
     */
    private static void delete(String appId, String token, final TaskCompletionSource<Void> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/deleteAccount", appId);
        // The body holds only the idToken; the token alone identifies the account to delete.
        Map params = new HashMap<>();
        params.put("idToken", token);
        // Each call starts its own Thread, and no pool or handle is kept, so the returned task is
        // the only way to observe the outcome.
        new Thread() {
            @Override
            public void run() {
                // Thread.run does nothing for a Thread built without a Runnable target, so this
                // call has no effect on the request that follows.
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // The success body is ignored. signOut(true) is called directly rather
                        // than posted, so it does not wait for the queued setResult to run on the
                        // main thread.
                        setHandlerPostRunnable(taskCompletionSource, (Void) null);
                        TelteriaAuthManager.signOut(true);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        // The server's code and message become the task's exception; the stack
                        // trace is also printed.
                        final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        telteriaAuthException.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the task at once. Unlike most operations here, link starts no thread of its own, so
     * Httptool is invoked on the caller's thread.
     */
    public static Task<AuthResult> link(String appId, String token, AuthCredential authCredential) {
        final TaskCompletionSource<AuthResult> taskCompletionSource = new TaskCompletionSource<>();
        link(appId, token, authCredential, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 链接第三方
     *
     * @param appId
     * @param token
     * @param authCredential
     * @param taskCompletionSource
     */
    private static void link(final String appId, final String token, AuthCredential authCredential, final TaskCompletionSource taskCompletionSource) {
        // The map is raw so that mixed value types fit: strings in the switch, and the Integer 2
        // added for the credential request below.
        Map params = new HashMap<>();
        // Each case puts the provider's own fields plus the current idToken, which names the
        // account to link to. A provider not listed leaves the map empty, yet the credential
        // request below is still sent, with only its fixed fields and providerId.
        switch (authCredential.getProvider()) {
            case "qq":
                params.put("accessToken", ((QQAuthCredential) authCredential).getAccessToken());
                params.put("idToken", token);
                break;
            case "weixin":
                params.put("code", ((WeiXinAuthCredential) authCredential).getCode());
                params.put("idToken", token);
                break;
            case "weibo":
                // For Weibo the uid goes under the key openId, next to the access token.
                WeiboAuthCredential weiboAuthCredential = (WeiboAuthCredential) authCredential;
                params.put("accessToken", weiboAuthCredential.getAccessToken());
                params.put("openId", weiboAuthCredential.getUid());
                params.put("idToken", token);
                break;
            case "password":
                // Any password credential that is not an EmailAuthCredential is cast to
                // PhoneAuthCredential, so callers must pass one of those two types; another type
                // throws ClassCastException here, before any request is made.
                if (authCredential instanceof EmailAuthCredential) {
                    final EmailAuthCredential emailAuthCredential = (EmailAuthCredential) authCredential;
                    params.put("idToken", token);
                    params.put("email", emailAuthCredential.getEmail());
                    params.put("password", emailAuthCredential.getPassword());
                } else {
                    final PhoneAuthCredential phoneAuthCredential = (PhoneAuthCredential) authCredential;
                    params.put("idToken", token);
                    // The link request sends the phone under "phoneNumber", as reauthenticate
                    // below does.
                    params.put("phoneNumber", phoneAuthCredential.getPhone());
                    params.put("password", phoneAuthCredential.getPassword());

                }
                break;
            default:
                break;
        }
        //根据type进行链接请求
        if ("password".equals(authCredential.getProvider())) {
            // Password links are a POST to setAccountInfo, which adds the email or phone and
            // password to the account named by idToken.
            String path = String.format("https://auth.telteria.com/v2/%s/auth/setAccountInfo", appId);
            Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject s) {
                    try {
                        // The response must carry an idToken; getString throws JSONException when
                        // it is missing, and the catch below makes that the task's exception. From
                        // here on the returned token, not the one passed in, is used for the
                        // fetch, the parse and the saved session.
                        final String token = s.getString("idToken");
                        getAccountInfo(token, appId, new TelteriaValueCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                final AuthResult authResult = new AuthResult() {
                                    @Override
                                    public TelteriaUser getTelteriaUser() {
                                        // The user is parsed again on every getTelteriaUser() call,
                                        // from the new token and the account JSON captured here.
                                        return ParseTool.parseJsonToTelteriaUserFromUsers(token, s);
                                    }
                                };
                                // Parsed once here to fill the session maps; the listener call
                                // below gets its own parse through a second getTelteriaUser call.
                                TelteriaUser telteriaUser = authResult.getTelteriaUser();
                                // These maps hold the same keys as saveAllSessionInfo builds,
                                // isPhoenVerify spelled as it is, so stored sessions look the same
                                // whichever path wrote them.
                                Map<String, Object> authdata = new HashMap<String, Object>();
                                authdata.put("token", token);
                                Map<String, Object> userdata = new HashMap<>();
                                userdata.put("uid", telteriaUser.getUid());
                                userdata.put("email", telteriaUser.getEmail());
                                userdata.put("phone", telteriaUser.getPhone());
                                userdata.put("displayName", telteriaUser.getDisplayName());
                                // getPhotoUrl() must return non-null here, since toString is
                                // called on it; a null would throw inside this callback, before
                                // the session is saved or the task settled.
                                userdata.put("photoUrl", telteriaUser.getPhotoUrl().toString());
                                userdata.put("providerId", telteriaUser.getProviderId());
                                userdata.put("isEmailVerify", telteriaUser.isEmailVerified());
                                userdata.put("isPhoenVerify", telteriaUser.isPhoneVerified());
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    // If Jackson cannot serialize the provider list, the error is
                                    // only printed and providerInfos is left out; the session is
                                    // still saved.
                                    userdata.put("providerInfos", mapper.writeValueAsString(telteriaUser.getProviderData()));
                                } catch (JsonProcessingException e) {
                                    e.printStackTrace();
                                }
                                // Order in both link branches: the session is saved, then the
                                // result is posted, then listeners are called with true.
                                TelteriaAuthManager.saveSession(token, authdata, userdata);
                                setHandlerPostRunnable(taskCompletionSource, authResult);
                                TelteriaAuth.getInstance().processListenerWithTelteriaUser(authResult.getTelteriaUser(), true);
                            }

                            @Override
                            public void onFailed(int errCode, String error) {
                                final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                                telteriaAuthException.printStackTrace();
                                setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, e);
                    }
                }

                @Override
                public void onFailed(int errCode, String error) {
                    final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                    setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    telteriaAuthException.printStackTrace();
                }
            });
        } else {
            // Social links go to the credential endpoint as a GET. For a Weibo credential the
            // final query map is accessToken, openId, idToken, transport=json, v=2,
            // providerId=weibo and authType=link.
            String path = String.format("https://auth.telteria.com/v2/%s/auth/credential", appId);
            params.put("transport", "json");
            // v is stored as the Integer 2, not a string; the raw map allows this.
            params.put("v", 2);
            params.put("providerId", authCredential.getProvider());
            params.put("authType", "link");
            Httptool.get(path, params, new TelteriaValueCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject s) {
                    try {
                        // From here on this branch runs the same steps as the password branch;
                        // only the method, the path and the extra fields differ.
                        final String token = s.getString("idToken");
                        getAccountInfo(token, appId, new TelteriaValueCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                final AuthResult authResult = new AuthResult() {
                                    @Override
                                    public TelteriaUser getTelteriaUser() {
                                        return ParseTool.parseJsonToTelteriaUserFromUsers(token, s);
                                    }
                                };
                                TelteriaUser telteriaUser = authResult.getTelteriaUser();
                                Map<String, Object> authdata = new HashMap<String, Object>();
                                authdata.put("token", token);
                                Map<String, Object> userdata = new HashMap<>();
                                userdata.put("uid", telteriaUser.getUid());
                                userdata.put("email", telteriaUser.getEmail());
                                userdata.put("phone", telteriaUser.getPhone());
                                userdata.put("displayName", telteriaUser.getDisplayName());
                                // The same non-null photo URL is required here as in the password
                                // branch.
                                userdata.put("photoUrl", telteriaUser.getPhotoUrl().toString());
                                userdata.put("providerId", telteriaUser.getProviderId());
                                userdata.put("isEmailVerify", telteriaUser.isEmailVerified());
                                userdata.put("isPhoenVerify", telteriaUser.isPhoneVerified());
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    userdata.put("providerInfos", mapper.writeValueAsString(telteriaUser.getProviderData()));
                                } catch (JsonProcessingException e) {
                                    e.printStackTrace();
                                }
                                TelteriaAuthManager.saveSession(token, authdata, userdata);
                                setHandlerPostRunnable(taskCompletionSource, authResult);
                                TelteriaAuth.getInstance().processListenerWithTelteriaUser(authResult.getTelteriaUser(), true);
                            }

                            @Override
                            public void onFailed(int errCode, String error) {
                                final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                                telteriaAuthException.printStackTrace();
                                setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, e);
                    }
                }

                // A failure of the credential request itself ends the task without the account
                // fetch; nothing is saved and no listener is called.
                @Override
                public void onFailed(int errCode, String error) {
                    final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                    setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    telteriaAuthException.printStackTrace();
                }
            });
        }
    }

    /**
     * Returns the task at once; the worker may settle it without any network call when the request
     * holds nothing to change.
     */
    public static Task<Void> updateProfile(String appId, String token, UserProfileChangeRequest updateProfile) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        updateProfile(appId, token, updateProfile, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 更新用户基本信息
     *
     * @param appId
     * @param token
     * @param updateProfile
     * @param taskCompletionSource
     */
    private static void updateProfile(final String appId, final String token, UserProfileChangeRequest updateProfile, final TaskCompletionSource<Void> taskCompletionSource) {
        // Profile, email, password, phone and unlink changes all post to setAccountInfo; only the
        // fields in the map differ.
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/setAccountInfo", appId);
        Map params = new HashMap<>();
        // A null or empty display name is left out of the map entirely rather than sent as an
        // empty value.
        if (!TextUtils.isEmpty(updateProfile.getDisplayName())) {
            params.put("displayName", updateProfile.getDisplayName());
        }
        // photoUrl is added only when a URI object exists and its text is non-empty. For example,
        // displayName "Ann" with a null URI posts displayName and idToken only.
        if (updateProfile.getPhotoUri() != null) {
            if (!TextUtils.isEmpty(updateProfile.getPhotoUri().toString())) {
                params.put("photoUrl", updateProfile.getPhotoUri().toString());
            }
            // This early return only happens when a photo URI object exists but both it and the
            // display name are empty. In that case nothing is posted and the task succeeds at once.
            // When the photo URI is null, the request is still sent, possibly with only the idToken.
            if (TextUtils.isEmpty(updateProfile.getDisplayName()) && TextUtils.isEmpty(updateProfile.getPhotoUri().toString())) {
                setHandlerPostRunnable(taskCompletionSource, (Void) null);
                return ;
            }
        }
        params.put("idToken", token);
        // The early return above happens before this thread starts, so a request with nothing to
        // change never reaches Httptool.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // The setAccountInfo response is not read. The account is fetched again
                        // with the original token through processAfterUpdateWithoutIdToken, while
                        // the email, password and phone updates take a new idToken from the
                        // response.
                        processAfterUpdateWithoutIdToken(token, appId, taskCompletionSource);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        telteriaAuthException.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }

    /**
     * Returns the task at once; it completes after the change is posted and the account has been
     * fetched again.
     */
    public static Task<Void> updateEmail(String appId, String token, String email) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        updateEmail(appId, token, email, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 更新邮箱
     *
     * @param appId
     * @param token
     * @param email
     * @param taskCompletionSource
     */
    private static void updateEmail(final String appId, final String token, String email, final TaskCompletionSource<Void> taskCompletionSource) {
        // The body holds just the new email and the current idToken.
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/setAccountInfo", appId);
        Map params = new HashMap<>();
        params.put("email", email);
        params.put("idToken", token);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // processAfterUpdate takes the idToken from this response; the task fails
                        // with a JSONException if the response has none. The token passed to
                        // updateEmail is not used after the request.
                        processAfterUpdate(s, appId, taskCompletionSource);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        telteriaAuthException.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }

    /**
     * Returns the task at once; it completes after the change is posted and the account has been
     * fetched again.
     */
    public static Task<Void> updatePassword(String appId, String token, String password) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        updatePassword(appId, token, password, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 更新用户密码
     *
     * @param appId
     * @param token
     * @param password
     * @param taskCompletionSource
     */
    private static void updatePassword(final String appId, final String token, String password, final TaskCompletionSource<Void> taskCompletionSource) {
        // This follows the same flow as updateEmail, with password in place of email.
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/setAccountInfo", appId);
        Map params = new HashMap<>();
        params.put("password", password);
        params.put("idToken", token);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // The account is fetched again with the idToken returned by
                        // setAccountInfo, not with the token passed in.
                        processAfterUpdate(s, appId, taskCompletionSource);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        telteriaAuthException.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }

    /**
     * Returns the task at once; the worker settles it with a null result on success.
     */
    public static Task<AuthResult> unlink(String appId, String token, String providerId) {
        final TaskCompletionSource<AuthResult> taskCompletionSource = new TaskCompletionSource<>();
        unlink(appId, token, providerId, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 解除绑定第三方
     *
     * @param appId
     * @param token
     * @param providerId
     * @param taskCompletionSource
     */
    private static void unlink(String appId, String token, final String providerId, final TaskCompletionSource<AuthResult> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/setAccountInfo", appId);
        Map params = new HashMap<>();
        List<String> providers = new ArrayList<>();
        providers.add(providerId);
        // providers.toString() sends the list as text in ArrayList's format: providerId "qq"
        // becomes the string "[qq]", not a JSON array.
        params.put("deleteProvider", providers.toString());
        params.put("idToken", token);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // Success completes the task without fetching the account again, saving
                        // the session or notifying listeners.
                        setHandlerPostRunnable(taskCompletionSource, (Void) null);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        telteriaAuthException.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }

    /**
     * Returns the task at once; the worker picks the endpoint from the credential's provider.
     */
    public static Task<Void> reauthenticate(String appId, final AuthCredential authCredential) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        reauthenticate(appId, authCredential, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 重新认证
     *
     * @param appId
     * @param authCredential
     * @param taskCompletionSource
     */
    private static void reauthenticate(String appId, AuthCredential authCredential, TaskCompletionSource<Void> taskCompletionSource) {
        String path;
        // No branch adds an idToken. The request carries only the credential's fields, and the
        // token it returns becomes the saved session.
        Map params = new HashMap<>();
        switch (authCredential.getProvider()) {
            case "qq":
                // Unlike link, each social case puts providerId itself, because the credential
                // branch below does not add it.
                QQAuthCredential qqAuthCredential = (QQAuthCredential) authCredential;
                params.put("accessToken", qqAuthCredential.getAccessToken());
                params.put("providerId", qqAuthCredential.getProvider());
                break;
            case "weixin":
                WeiXinAuthCredential weiXinAuthCredential = (WeiXinAuthCredential) authCredential;
                params.put("code", weiXinAuthCredential.getCode());
                params.put("providerId", weiXinAuthCredential.getProvider());
                break;
            case "weibo":
                WeiboAuthCredential weiboAuthCredential = (WeiboAuthCredential) authCredential;
                params.put("accessToken", weiboAuthCredential.getAccessToken());
                params.put("openId", weiboAuthCredential.getUid());
                params.put("providerId", weiboAuthCredential.getProvider());
                break;
            case "password":
                // As in link, a password credential must be an EmailAuthCredential or a
                // PhoneAuthCredential; any other type throws ClassCastException here.
                if (authCredential instanceof EmailAuthCredential) {
                    EmailAuthCredential emailAuthCredential = (EmailAuthCredential) authCredential;
                    params.put("email", emailAuthCredential.getEmail());
                    params.put("password", emailAuthCredential.getPassword());
                } else {
                    PhoneAuthCredential phoneAuthCredential = (PhoneAuthCredential) authCredential;
                    // The key is "phoneNumber", as in link, updatePhone and phone sign-in.
                    params.put("phoneNumber", phoneAuthCredential.getPhone());
                    params.put("password", phoneAuthCredential.getPassword());
                }
                break;
            // An unlisted provider leads to a credential request with only transport, v and
            // authType, and no providerId.
            default:
                break;
        }
        if ("password".equals(authCredential.getProvider())) {
            // Password credentials are checked by a POST to verifyPassword; every other provider
            // goes through a GET to credential with authType login.
            path = String.format("https://auth.telteria.com/v2/%s/auth/verifyPassword", appId);
            // The two helpers take their last two arguments in opposite order: ByPost takes path
            // then params, and ByGet takes params then path.
            processGetTokenAndUserInfoByPost(appId, taskCompletionSource, path, params);
        } else {
            path = String.format("https://auth.telteria.com/v2/%s/auth/credential", appId);
            params.put("transport", "json");
            params.put("v", 2);
            params.put("authType", "login");
            processGetTokenAndUserInfoByGet(appId, taskCompletionSource, params, path);
        }
    }

    /**
     * 利用Get请求获取idtoken以及Userinfo
     *
     * @param appId
     * @param taskCompletionSource
     * @param params
     * @param path
     */
    private static void processGetTokenAndUserInfoByGet(final String appId, final TaskCompletionSource<Void> taskCompletionSource, final Map params, final String path) {
        // Runs two requests in turn on one new thread. The GET yields an idToken, and
        // getAccountInfo turns it into the user. The task fails at whichever step fails first.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.get(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        try {
                            // A response without idToken throws JSONException, which the catch
                            // turns into the task's exception.
                            final String token = s.getString("idToken");
                            getAccountInfo(token, appId, new TelteriaValueCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    final AuthResult authResult = new AuthResult() {
                                        @Override
                                        public TelteriaUser getTelteriaUser() {
                                            return ParseTool.parseJsonToTelteriaUserFromUsers(token, s);
                                        }
                                    };
                                    // Order here: the session is saved, then listeners are told,
                                    // then the result is posted. No sign-in broadcast is sent,
                                    // unlike in processGetTokenAndUserInfoByPost and reload.
                                    TelteriaUser telteriaUser = authResult.getTelteriaUser();
                                    saveAllSessionInfo(token, telteriaUser);
                                    TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, true);
                                    setHandlerPostRunnable(taskCompletionSource, authResult);
                                }

                                @Override
                                public void onFailed(int errCode, String error) {
                                    final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                                    telteriaAuthException.printStackTrace();
                                    setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            setHandlerPostRunnable(taskCompletionSource, e);
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        telteriaAuthException.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }

    /**
     * 保存AuthResult对象中WilddogUser的所有信息
     *
     * @param token
     * @param telteriaUser
     */
    private static void saveAllSessionInfo(String token, TelteriaUser telteriaUser) {
        // authdata holds only the token. userdata flattens the user into plain values for
        // TelteriaAuthManager.saveSession, with the provider list stored as a Jackson JSON string
        // under providerInfos.
        Map<String, Object> authdata = new HashMap<String, Object>();
        authdata.put("token", token);
        Map<String, Object> userdata = new HashMap<>();
        userdata.put("uid", telteriaUser.getUid());
        userdata.put("email", telteriaUser.getEmail());
        userdata.put("displayName", telteriaUser.getDisplayName());
        // getPhotoUrl() must be non-null, since toString is called on it before anything is saved.
        userdata.put("photoUrl", telteriaUser.getPhotoUrl().toString());
        userdata.put("providerId", telteriaUser.getProviderId());
        userdata.put("phone", telteriaUser.getPhone());
        userdata.put("isEmailVerify", telteriaUser.isEmailVerified());
        userdata.put("isPhoenVerify", telteriaUser.isPhoneVerified());
        ObjectMapper mapper = new ObjectMapper();
        try {
            // On a serialization error, providerInfos is omitted and only the stack trace is
            // printed; the rest of userdata is still saved.
            userdata.put("providerInfos", mapper.writeValueAsString(telteriaUser.getProviderData()));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        TelteriaAuthManager.saveSession(token, authdata, userdata);
    }

    /**
     * Returns the task at once; it completes after the account has been fetched with the given
     * token.
     */
    public static Task<Void> reload(String appId, String idToken) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        reload(appId, idToken, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    private static void reload(String appId, final String idToken, final TaskCompletionSource<Void> taskCompletionSource) {
        // The given idToken is used as it is, with no new token requested, and, as in link, no
        // thread is started here.
        getAccountInfo(idToken, appId, new TelteriaValueCallback<String>() {
            @Override
            public void onSuccess(String s) {
                final AuthResult authResult = new AuthResult() {
                    @Override
                    public TelteriaUser getTelteriaUser() {
                        return ParseTool.parseJsonToTelteriaUserFromUsers(idToken, s);
                    }
                };
                TelteriaUser telteriaUser = authResult.getTelteriaUser();
                saveAllSessionInfo(idToken, telteriaUser);
                // reload also broadcasts sign-in success with the same token, before it tells
                // listeners and posts the result.
                TelteriaBroadCastSender.sendSignInSuccessBroadCast(TelteriaAuth.getAndroidContext(), idToken);
                TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, true);
                setHandlerPostRunnable(taskCompletionSource, authResult);
            }

            @Override
            public void onFailed(int errCode, String error) {
                final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                telteriaAuthException.printStackTrace();
                setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
            }
        });
    }


    /**
     * 利用post获取idtoken以及Userinfo
     *
     * @param appId
     * @param taskCompletionSource
     * @param path
     * @param params
     */
    private static void processGetTokenAndUserInfoByPost(final String appId, final TaskCompletionSource<Void> taskCompletionSource, final String path, final Map params) {
        // Same two-step flow as processGetTokenAndUserInfoByGet, but the payload is POSTed, and
        // after saving the session it also sends the sign-in broadcast with the new token.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        try {
                            // Missing idToken makes getString throw, and the catch below fails the
                            // task with that JSONException.
                            final String token = s.getString("idToken");
                            getAccountInfo(token, appId, new TelteriaValueCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    final AuthResult authResult = new AuthResult() {
                                        @Override
                                        public TelteriaUser getTelteriaUser() {
                                            return ParseTool.parseJsonToTelteriaUserFromUsers(token, s);
                                        }
                                    };
                                    TelteriaUser telteriaUser = authResult.getTelteriaUser();
                                    saveAllSessionInfo(token, telteriaUser);
                                    TelteriaBroadCastSender.sendSignInSuccessBroadCast(TelteriaAuth.getAndroidContext(), token);
                                    TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, true);
                                    setHandlerPostRunnable(taskCompletionSource, authResult);
                                }

                                @Override
                                public void onFailed(int errCode, String error) {
                                    final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                                    telteriaAuthException.printStackTrace();
                                    setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            setHandlerPostRunnable(taskCompletionSource, e);
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        final TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        telteriaAuthException.printStackTrace();
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }

    /**
     * Delegates to TelteriaAuthManager. The forceRefresh flag is passed on unchanged.
     */
    public static Task<GetTokenResult> getToken(boolean forceRefresh) {
        return TelteriaAuthManager.getInstance().getToken(forceRefresh);
    }

    /**
     * Returns the task at once; it completes when getOobConfirmationCode answers.
     */
    public static Task<Void> sendEmailVerification(String appId, String token) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        sendEmailVerification(appId, token, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 发送验证邮箱请求
     *
     * @param appId
     * @param token
     * @param taskCompletionSource
     */
    private static void sendEmailVerification(final String appId, String token, final TaskCompletionSource<Void> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/getOobConfirmationCode", appId);
        Map params = new HashMap<>();
        params.put("idToken", token);
        // The account is named only by idToken; no email address is sent, and requestType is the
        // fixed value VERIFY_EMAIL.
        params.put("requestType", "VERIFY_EMAIL");
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // Success only completes the task; this method does not touch the stored
                        // session or call listeners.
                        setHandlerPostRunnable(taskCompletionSource, (Void) null);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        // Failures here are posted without printing a stack trace, unlike delete
                        // and the update paths.
                        TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();
    }

    /**
     * 更新绑定手机号
     *
     * @param appId
     * @param token
     * @param phone
     * @return
     */
    public static Task<Void> updatePhone(String appId, String token, String phone) {
        // Returns the task at once; it completes after the change is posted and the account has
        // been fetched again.
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        updatePhone(appId, token, phone, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 更新绑定手机号
     *
     * @param appId
     * @param token
     * @param phone
     * @param taskCompletionSource
     */
    private static void updatePhone(final String appId, final String token, final String phone, final TaskCompletionSource<Void> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/setAccountInfo", appId);
        Map params = new HashMap<>();
        params.put("idToken", token);
        // The new phone goes under phoneNumber, the same key used by link, reauthenticate and the
        // verification calls.
        params.put("phoneNumber", phone);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // As for email and password, the idToken in this response drives the
                        // account fetch in processAfterUpdate.
                        processAfterUpdate(s, appId, taskCompletionSource);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();


    }

    /**
     * 更新邮箱、密码或手机号调用完成后使用
     *
     * @param s
     * @param appId
     * @param taskCompletionSource
     */
    private static void processAfterUpdate(JSONObject s, String appId, final TaskCompletionSource<Void> taskCompletionSource) {
        try {
            // Unlike the sign-in flows, this neither saves the session nor sends a broadcast. It
            // parses the user from the new token and calls listeners with false.
            final String newToken = s.getString("idToken");
            getAccountInfo(newToken, appId, new TelteriaValueCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    TelteriaUser telteriaUser = ParseTool.parseJsonToTelteriaUserFromUsers(newToken, s);
                    TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, false);
                    setHandlerPostRunnable(taskCompletionSource, (Void) null);
                }

                @Override
                public void onFailed(int errCode, String error) {
                    TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                    setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // JSONException matches the Exception overload, so a response without idToken fails
            // the task instead of leaving it unsettled.
            setHandlerPostRunnable(taskCompletionSource, e);
        }
    }

    /**
     * 更新用户资料后使用原idToken刷新用户信息
     *
     * @param idToken
     * @param appId
     * @param taskCompletionSource
     */
    private static void processAfterUpdateWithoutIdToken(final String idToken, String appId, final TaskCompletionSource<Void> taskCompletionSource) {
        // Used after profile updates: the token passed in is reused for both the fetch and the
        // parse, and the setAccountInfo response is never consulted.
        getAccountInfo(idToken, appId, new TelteriaValueCallback<String>() {
            @Override
            public void onSuccess(String s) {
                TelteriaUser telteriaUser = ParseTool.parseJsonToTelteriaUserFromUsers(idToken, s);
                // Listeners get false here, as in processAfterUpdate, while every sign-in and link
                // path passes true.
                TelteriaAuth.getInstance().processListenerWithTelteriaUser(telteriaUser, false);
                setHandlerPostRunnable(taskCompletionSource, (Void) null);
            }

            @Override
            public void onFailed(int errCode, String error) {
                TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
            }
        });
    }


    /**
     * Returns the task at once; it completes when sendSmsCode answers.
     */
    public static Task<Void> sendPhoneVerification(String appId, String phone) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        sendPhoneVerification(appId, phone, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 发送绑定手机号验证
     *
     * @param appId
     * @param phone
     * @param taskCompletionSource
     */
    private static void sendPhoneVerification(String appId, String phone, final TaskCompletionSource<Void> taskCompletionSource) {
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/sendSmsCode", appId);
        Map params = new HashMap<>();
        // Only the phone number and the fixed type PHONE_VERIFY are sent; no idToken is included.
        params.put("phoneNumber", phone);
        params.put("type", "PHONE_VERIFY");
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        // The response body is ignored, and success completes the task with a null
                        // result.
                        setHandlerPostRunnable(taskCompletionSource, (Void) null);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }

    /**
     * 验证手机号
     *
     * @param appId
     * @param code
     * @param phone
     * @return
     */
    public static Task<Void> verifiyPhone(String appId, String phone, String code) {
        // The arguments are phone then code, in that order, and the private worker takes them the
        // same way.
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        verifiyPhone(appId, phone, code, taskCompletionSource);
        return taskCompletionSource.getTask();
    }

    /**
     * 验证手机
     *
     * @param appId
     * @param phone
     * @param code
     * @param taskCompletionSource
     */
    private static void verifiyPhone(String appId, String phone, String code, final TaskCompletionSource<Void> taskCompletionSource) {
        // smsCode and phoneNumber are posted without an idToken. Success only completes the task;
        // it does not fetch the user again or change the saved session.
        final String path = String.format("https://auth.telteria.com/v2/%s/auth/verifyPhone", appId);
        Map params = new HashMap<>();
        params.put("smsCode", code);
        params.put("phoneNumber", phone);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Httptool.postWithPayload(path, params, new TelteriaValueCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                        setHandlerPostRunnable(taskCompletionSource, (Void) null);
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        TelteriaAuthException telteriaAuthException = new TelteriaAuthException(errCode, error);
                        setHandlerPostRunnable(taskCompletionSource, telteriaAuthException);
                    }
                });
            }
        }.start();

    }
}
