/*
 * Holds a Weibo access token and user id as a credential and builds a VerifyAssertionRequest from
 * them with provider id "weibo".
 */
package com.telteria.wilddogauth.core.credentialandprovider;

import com.telteria.wilddogauth.core.Utilities;
import com.telteria.wilddogauth.core.request.VerifyAssertionRequest;

public class WeiboAuthCredential extends AuthCredential {
    private String accessToken;
    private String uid;

    @Override
    public String getProvider() {
        return WeiboAuthProvider.PROVIDER_ID;
    }

    WeiboAuthCredential(String token, String uid){
        // Token first, then uid, each pass through Utilities.validationStringEmpty before being
        // stored.
        this.accessToken = Utilities.validationStringEmpty(token);
        this.uid = Utilities.validationStringEmpty(uid);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUid() {
        return uid;
    }

    public static VerifyAssertionRequest buildVerifyAssertionRequest(WeiboAuthCredential weiboAuthCredential){
        Utilities.validationObjectRefrence(weiboAuthCredential);
        // Only the access token and provider id go into the request; uid stays on the credential,
        // and the other arguments are null.
        return new VerifyAssertionRequest(null,weiboAuthCredential.getAccessToken(),weiboAuthCredential.getProvider(),null,null);
    }

}
