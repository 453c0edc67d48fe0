package com.telteria.wilddogauth.core.credentialandprovider;

/**
 * Base for all sign-in credentials; each subclass reports its provider ID.
 */
public abstract class AuthCredential {

    /**
     * Returns the ID of the provider that can be used to sign in.
     */
    public abstract String getProvider();

    /**
     * Package-private, so only classes in this package can define credentials.
     */
    AuthCredential() {
    }
}
