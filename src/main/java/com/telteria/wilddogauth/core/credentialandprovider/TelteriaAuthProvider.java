package com.telteria.wilddogauth.core.credentialandprovider;

import com.telteria.wilddogauth.core.Utilities;

/**
 * Builds password credentials keyed by email or by phone number.
 */
public class TelteriaAuthProvider {

    /**
     * Provider ID for Emails identity of telteria.
     */
    public static final String PROVIDER_ID = "password";

    /**
     * This class is not meant to be constructed, use getEmailCredential or getPhoneCredential.
     */
    private TelteriaAuthProvider() {}

    /**
     * Creates an AuthCredential for an email provider.
     * @param email The email account.
     * @param password The user account's password in plaintext.
     * @return EmailAuthCredential and it's child class
     */
    public static AuthCredential getEmailCredential(String email, String password) {
        Utilities.validationStringEmpty(email);
        Utilities.validationStringEmpty(password);

        return new EmailAuthCredential(email, password);
    }

    /**
     * Creates an AuthCredential for an phone provider
     *
     * @param phone    The phone account
     * @param password The user account's password in plaintext.
     * @return PhoneAuthCredential
     */
    public static AuthCredential getPhoneCredential(String phone, String password) {
        Utilities.validationStringEmpty(phone);
        Utilities.validationStringEmpty(password);
        // The phone number is passed on as given, with only the empty check applied.
        return new PhoneAuthCredential(phone, password);
    }
}
