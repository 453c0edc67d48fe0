/*
 * Wraps a WeiXin authorization code as a sign-in credential and converts it into a
 * VerifyAssertionRequest whose provider id is "weixin".
 */
package com.telteria.wilddogauth.core.credentialandprovider;

import com.telteria.wilddogauth.core.Utilities;
import com.telteria.wilddogauth.core.request.VerifyAssertionRequest;

public class WeiXinAuthCredential extends AuthCredential {

    private String code;

    WeiXinAuthCredential(String code) {
        // The code is stored exactly as given, with no validation call, so it may be null or
        // empty.
        this.code = code;
    }

    @Override
    public String getProvider() {
        return WeiXinAuthProvider.PROVIDER_ID;
    }

    public String getCode() {
        return code;
    }
    public static VerifyAssertionRequest buildVerifyAssertionRequest(WeiXinAuthCredential weiXinAuthCredential) {

        Utilities.validationObjectRefrence(weiXinAuthCredential);

        // The code takes the same second slot that the QQ and Weibo credentials fill with their
        // access tokens.
        return new VerifyAssertionRequest(null, //requestUri
                weiXinAuthCredential.getCode(),
                weiXinAuthCredential.getProvider(),//providerId
                null,
                null);
    }
}
