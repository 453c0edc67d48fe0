/*
 * Receives the single result of a login started through AuthUI.
 */
package com.albedor.sdk.wdauth;

public interface ILoginCallBack
{
    void loginSuccess();
    void loginFaild();
}
