/*
 * Static-only factory for Weibo credentials; the idToken argument becomes the credential's access
 * token, paired with uid.
 */
package com.telteria.wilddogauth.core.credentialandprovider;

public class WeiboAuthProvider {

    /**
     * Provider ID for Weibo
     */
    public static final String PROVIDER_ID = "weibo";

    private WeiboAuthProvider(){
    }

    public static AuthCredential getCredential(String idToken, String uid){
        return new WeiboAuthCredential(idToken, uid);
    }
}
