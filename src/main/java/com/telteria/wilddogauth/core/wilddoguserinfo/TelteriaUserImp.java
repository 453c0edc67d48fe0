/*
 * Holds one signed-in user's profile as plain fields that ParseTool fills through the setters.
 * Account operations are answered by forwarding to static TelteriaUserInfoManager calls.
 * linkWithCredential, unlink, delete and the update calls pass the inherited appId with the stored
 * idToken. reload, sendEmailVerification and reauthenticate instead read the app id from
 * TelteriaAuth.getInstance() at call time, and the phone verification calls send the stored phone
 * in place of the token. The setters perform no checks and store the given references.
 */
package com.telteria.wilddogauth.core.wilddoguserinfo;

import android.net.Uri;

import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.TelteriaUserInfoManager;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.Utilities;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.request.UserProfileChangeRequest;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.GetTokenResult;
import com.telteria.wilddogauth.model.UserInfo;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.util.List;

/**
 * Mutable TelteriaUser filled in by ParseTool. Account operations send this object's idToken and
 * appId to TelteriaUserInfoManager.
 */
class TelteriaUserImp extends TelteriaUser {

    /**
     * Passed to TelteriaUserInfoManager by the token-based operations; it is null until setIdToken
     * is called.
     */
    private String idToken;
    private String uid;
    private String displayName;
    private Uri photoUrl;
    private String email;
    /**
     * Provider IDs, which ParseTool keeps in the same order as providerData. This stays null when
     * the response had no provider list.
     */
    private List<String> providers;
    private List<UserInfo> providerData;
    /**
     * Both verification flags default to false until their setters run.
     */
    private boolean emailVerified;
    private String providerId;
    private boolean phoneVerified;
    private String phone;

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    /**
     * Not declared on TelteriaUser, so only code holding this package-private type can read the
     * token.
     */
    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhotoUrl(Uri photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stores the list itself, not a copy. getProviders hands the same list back, so a change made
     * by either side shows up in both.
     */
    public void setProviders(List<String> providers) {
        this.providers = providers;
    }

    public void setProviderData(List<UserInfo> providerData) {
        this.providerData = providerData;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    @Override
    public String getUid() {
        return this.uid;
    }

    @Override
    public String getPhone() {
        return this.phone;
    }

    @Override
    public String getProviderId() {
        return this.providerId;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * True only for an exact, case-sensitive "anonymous" providerId. A null providerId gives
     * false, because equals is called on the literal.
     */
    @Override
    public boolean isAnonymous() {
        return "anonymous".equals(providerId);
    }

    @Override
    public Uri getPhotoUrl() {
        return this.photoUrl;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public List<String> getProviders() {
        return this.providers;
    }

    @Override
    public List<? extends UserInfo> getProviderData() {
        return this.providerData;
    }

    /**
     * Passes only forceRefresh; neither this user's idToken nor its appId is sent.
     */
    @Override
    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        return TelteriaUserInfoManager.getToken(forceRefresh);
    }

    @Override
    public Task<Void> sendEmailVerification() {
        // Reads the appId from the TelteriaAuth instance at call time. Most other operations use
        // the appId field captured when the object was constructed.
        String appId = TelteriaAuth.getInstance().getAppId();
        return TelteriaUserInfoManager.sendEmailVerification(appId, idToken);
    }

    /**
     * Like sendEmailVerification, this takes the app id from TelteriaAuth at call time rather than
     * from the inherited field.
     */
    @Override
    public Task<Void> reload() {
        String appId = TelteriaAuth.getInstance().getAppId();
        return TelteriaUserInfoManager.reload(appId, idToken);
    }

    /**
     * Sends the credential with the current app id but without this user's idToken.
     */
    @Override
    public Task<Void> reauthenticate(AuthCredential authCredential) {
        Utilities.nullPointerException(authCredential, "The authCredential can't be empty when you reauthenticate !");
        String appId = TelteriaAuth.getInstance().getAppId();
        return TelteriaUserInfoManager.reauthenticate(appId, authCredential);
    }

    /**
     * authCredential goes through Utilities.nullPointerException before the request is built with
     * the inherited appId captured at construction.
     */
    @Override
    public Task<AuthResult> linkWithCredential(AuthCredential authCredential) {
        Utilities.nullPointerException(authCredential, "The authCredential can't be empty when you reauthenticate !");
        return TelteriaUserInfoManager.link(appId, idToken, authCredential);
    }

    /**
     * provider goes through Utilities.validationStringEmpty before the request. The other
     * arguments are the inherited appId and the stored idToken.
     */
    @Override
    public Task<AuthResult> unlink(String provider) {
        Utilities.validationStringEmpty(provider);
        return TelteriaUserInfoManager.unlink(appId, idToken, provider);
    }

    @Override
    public Task<Void> updateProfile(UserProfileChangeRequest userProfileChangeRequest) {
        Utilities.nullPointerException(userProfileChangeRequest, "The authCredential can't be empty when you reauthenticate !");
        return TelteriaUserInfoManager.updateProfile(appId, idToken, userProfileChangeRequest);
    }

    /**
     * Only the request is issued here; this object's email field is not changed by this method.
     */
    @Override
    public Task<Void> updateEmail(String email) {
        Utilities.nullPointerException(email, "The email can't be empty when you update Email !");
        return TelteriaUserInfoManager.updateEmail(appId, idToken, email);
    }

    @Override
    public Task<Void> updatePassword(String password) {
        Utilities.nullPointerException(password, "The password can't be empty when you update Password !");
        return TelteriaUserInfoManager.updatePassword(appId, idToken, password);
    }

    @Override
    public Task<Void> delete() {
        return TelteriaUserInfoManager.delete(appId, idToken);
    }

    /**
     * Only the request is issued here; the stored phone field is not changed by this method.
     */
    @Override
    public Task<Void> updatePhone(String phone) {
        Utilities.nullPointerException(phone, "The phone can't be empty when you update Phone !");
        return TelteriaUserInfoManager.updatePhone(appId, idToken, phone);
    }

    /**
     * Uses the stored phone rather than an argument, so the profile must already carry a phone
     * number. No idToken is sent.
     */
    @Override
    public Task<Void> sendPhoneVerification() {
        Utilities.nullPointerException(this.phone, "The phone property in UserInfo is empty, please set it");
        return TelteriaUserInfoManager.sendPhoneVerification(appId, phone);
    }

    /**
     * Pairs the given smsCode with the stored phone and the inherited appId; no idToken is sent.
     */
    @Override
    public Task<Void> verifiyPhone(String smsCode) {
        Utilities.nullPointerException(this.phone, "The smsCode can't be empty when you verifiy phone!");
        Utilities.nullPointerException(this.phone, "The phone property in UserInfo is empty, please set it");
        return TelteriaUserInfoManager.verifiyPhone(appId, phone, smsCode);
    }

    @Override
    public boolean isPhoneVerified() {
        return this.phoneVerified;
    }

    @Override
    public boolean isEmailVerified() {
        return this.emailVerified;
    }
}
