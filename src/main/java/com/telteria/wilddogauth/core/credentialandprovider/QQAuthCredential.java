/*
 * Holds a QQ access token as a sign-in credential and turns it into a VerifyAssertionRequest
 * tagged with the provider id "qq".
 */
package com.telteria.wilddogauth.core.credentialandprovider;

import com.telteria.wilddogauth.core.Utilities;
import com.telteria.wilddogauth.core.request.VerifyAssertionRequest;

public class QQAuthCredential extends AuthCredential {

    @Override
    public String getProvider() {
        return QQAuthProvider.PROVIDER_ID;
    }

    private String accessToken;

    QQAuthCredential(String token){
        // The token passes through Utilities.validationStringEmpty, and that call's return value
        // is what gets stored.
        this.accessToken = Utilities.validationStringEmpty(token);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public static VerifyAssertionRequest buildVerifyAssertionRequest(QQAuthCredential qqAuthCredential){
        Utilities.validationObjectRefrence(qqAuthCredential);
        // Only the access token and provider id are filled; the other three arguments are null.
        return new VerifyAssertionRequest(null,qqAuthCredential.getAccessToken(),qqAuthCredential.getProvider(),null,null);
    }


}
