/*
 * Immutable e-mail and password pair, reported under TelteriaAuthProvider's provider id.
 */
package com.telteria.wilddogauth.core.credentialandprovider;

/**
 * E-mail and password; signs in with provider "password".
 */
public class EmailAuthCredential extends AuthCredential {

    private final String email;
    private final String password;

    /**
     * Package-private, so only code in this package creates it; no check is made on either value.
     */
    EmailAuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public String getProvider() {
        return TelteriaAuthProvider.PROVIDER_ID;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
