/*
 * Static-only factory for WeiXin credentials that hands the code straight to the credential
 * constructor.
 */
package com.telteria.wilddogauth.core.credentialandprovider;

public class WeiXinAuthProvider {
    public static final String PROVIDER_ID = "weixin";

    private WeiXinAuthProvider() {
    }

    public static AuthCredential getCredential(String code) {

        return new WeiXinAuthCredential(code);
    }
}
