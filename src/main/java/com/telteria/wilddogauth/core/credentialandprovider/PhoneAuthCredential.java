/*
 * Immutable phone number and password pair, reported under TelteriaAuthProvider's provider id.
 */
package com.telteria.wilddogauth.core.credentialandprovider;

/**
 * Phone number and password; signs in with provider "password".
 */
public class PhoneAuthCredential extends AuthCredential {

    private final String phone;
    private final String password;

    /**
     * Package-private, so only code in this package creates it; no check is made on either value.
     */
    PhoneAuthCredential(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }

    @Override
    public String getProvider() {
        return TelteriaAuthProvider.PROVIDER_ID;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }
}
