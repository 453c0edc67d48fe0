/*
 * Abstract user model. The profile getters stay abstract, the verification flags default to false
 * and every account operation defaults to returning a null Task, so a subclass must override each
 * operation it supports, as TelteriaUserImp does. The constructor copies the app id from
 * TelteriaAuth into the protected appId field, which subclasses send with their requests.
 */
package com.telteria.wilddogauth.model;

import android.net.Uri;

import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.request.UserProfileChangeRequest;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.GetTokenResult;

import java.util.List;

public abstract class TelteriaUser implements UserInfo {

    /**
     * Assigned only in the constructor. Subclasses read it directly when building requests.
     */
    protected String appId;


    /**
     * appId is captured once, when the user is constructed. A later change to the TelteriaAuth app
     * id does not reach existing users.
     */
    public TelteriaUser() {
        this.appId = TelteriaAuth.getAppId();
    }

    public abstract List<String> getProviders();

    public abstract List<? extends UserInfo> getProviderData();

    /**
     * Defaults to false, as does isPhoneVerified; TelteriaUserImp overrides both with parsed
     * values.
     */
    public boolean isEmailVerified() {
        return false;
    }

    public boolean isPhoneVerified() {
        return false;
    }

    public abstract boolean isAnonymous();

    /**
     * Returns null rather than a Task, so callers of a subclass that does not override this get no
     * Task to wait on.
     */
    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        return null;
    }

    public Task<Void> reload() {
        return null;
    }

    public Task<Void> reauthenticate(AuthCredential authCredential) {
        return null;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return null;
    }

    public Task<AuthResult> unlink(String provider) {
        return null;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return null;
    }

    public Task<Void> updateEmail(String email) {
        return null;
    }

    public Task<Void> updatePassword(String password) {
        return null;
    }

    public Task<Void> delete() {
        return null;
    }

    public abstract String getUid();

    public abstract String getPhone();

    public abstract String getDisplayName();

    public abstract String getProviderId();

    public abstract Uri getPhotoUrl();

    public Task<Void> sendEmailVerification() {
        return null;
    }

    public abstract String getEmail();

    public Task<Void> updatePhone(String phone) {
        return null;
    }

    public Task<Void> sendPhoneVerification() {
        return null;
    }

    public Task<Void> verifiyPhone(String smsCode) {
        return null;
    }
}
