/*
 * Login and bind outcome callback: user data, a numeric error code, or an interruption.
 */
package com.albedor.sdk.module.login;

public interface ILoginUserListener {
    void onSuccess(LoginUserData data);
    void onFaild(int errNo);
    void onInterrupt();
}
