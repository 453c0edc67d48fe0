package com.telteria.wilddogauth.core.credentialandprovider;

import com.telteria.wilddogauth.core.Utilities;

/**
 * @deprecated clients should use TelteriaAuthProvider instead
 */
@Deprecated
public class EmailAuthProvider {

    /**
     * Provider ID for Emails identity of telteria.
     */
    public static final String PROVIDER_ID = "password";

    /**
     * This class is not meant to be constructed, use getCredential(String email,String password).
     */
    private EmailAuthProvider() {}

    /**
     * Creates an AuthCredential for an email provider.
     * @param email The email account.
     * @param password The user account's password in plaintext.
     * @return EmailAuthCredential and it's child class
     */
    public static AuthCredential getCredential(String email, String password) {
        // Both email and password go through the empty-string check before the credential is
        // built.
        Utilities.validationStringEmpty(email);
        Utilities.validationStringEmpty(password);

        // Same credential type as TelteriaAuthProvider.getEmailCredential, so both paths sign in
        // the same way.
        return new EmailAuthCredential(email, password);
    }
}
