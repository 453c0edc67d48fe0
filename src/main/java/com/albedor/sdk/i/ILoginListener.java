/*
 * Login callbacks: user data for login, account switch or binding, or an integer error code.
 */
package com.albedor.sdk.i;

import com.albedor.sdk.module.login.LoginUserData;

public interface ILoginListener {

    void onSuccess(LoginUserData data);

    void onSwitchAccount(LoginUserData data);

    void onBindAccount(LoginUserData data);

    void onError(int errorCode);

}
