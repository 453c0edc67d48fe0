/*
 * Extends IProvider with a hook for registering success and failure callbacks.
 */
package com.albedor.sdk.wdauth.provider;

public interface IIdpProvider extends IProvider {

    void setAuthenticationCallback(IdpCallback callback);

    interface IdpCallback
    {
        void onSuccess();
        void onFailure();
    }
}
