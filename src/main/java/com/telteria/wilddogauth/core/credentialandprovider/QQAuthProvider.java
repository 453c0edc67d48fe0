package com.telteria.wilddogauth.core.credentialandprovider;

/**
 * Static factory only; the private constructor blocks instantiation.
 */
public class QQAuthProvider {

    /**
     * Provider ID for QQ.
     */
    public static final String PROVIDER_ID = "qq";

    private QQAuthProvider(){
    }

    /**
     * Creates a credential from the access token received from the QQ SDK.
     * @param accessToken The access token associated with the QQ login.
     * @return AuthCredential
     */
    public static AuthCredential getCredential(String accessToken){
        // Token validation happens inside the QQAuthCredential constructor.
        return new QQAuthCredential(accessToken);
    }
}
