/*
 * Holds a third-party sign-in assertion as a Parcelable, with every field set only by its
 * constructors. Parcelling goes both ways through VerifyAssertionRequestCreator: writeToParcel
 * delegates to it, and CREATOR reads objects back. identifier and email are never assigned here
 * and stay null.
 */
package com.telteria.wilddogauth.core.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.telteria.wilddogauth.core.parcelable.AbstractSafeParcelable;

/**
 * A third-party sign-in assertion (provider id and its access token or code), parcelled by
 * VerifyAssertionRequestCreator.
 */
public class VerifyAssertionRequest extends AbstractSafeParcelable {

    /**
     * Android finds the Creator for unparcelling through this static field, which must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<VerifyAssertionRequest> CREATOR = new VerifyAssertionRequestCreator();

    /**
     * Always 1 for objects built by these constructors.
     */
    public final int mVersionCode;

    private String requestUri;
    private String identifier;
    private String idToken;
    private String accessToken;
    private String providerId;
    private String email;
    private String postBody;
    private String oauthTokenSecret;
    private boolean returnSecureToken;

    public VerifyAssertionRequest() {
        this.mVersionCode = 1;
        // Applies to both constructors, since the second one starts with this().
        this.returnSecureToken = true;
    }

    /**
     * The post body carries the provider id and the access token (or code) for the server.
     */
    public VerifyAssertionRequest(String requestUri, String accessToken, String providerId, String idToken, String oauthTokenSecret) {
        this();
        this.requestUri = requestUri;
        this.accessToken = accessToken;
        this.providerId = providerId;
        this.idToken = idToken;
        this.oauthTokenSecret = oauthTokenSecret;
        // Plain concatenation with no URL encoding: provider "qq" and token "abc" give
        // "providerId=qq&access_token=abc". A null token appears as "null".
        this.postBody = "providerId=" + providerId + "&access_token=" + accessToken;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getEmail() {
        return email;
    }

    public String getPostBody() {
        return postBody;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }

    public boolean isReturnSecureToken() {
        return returnSecureToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field layout is decided by VerifyAssertionRequestCreator; flags are passed through
        // unchanged.
        VerifyAssertionRequestCreator.writeInPracel(this, dest, flags);
    }
}
