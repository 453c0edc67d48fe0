/*
 * Auth exception for invalid credentials that uses the string-code constructor, so errCode stays
 * 0.
 */
package com.telteria.wilddogauth.core.exception;

public class TelteriaAuthInvalidCredentialsException extends TelteriaAuthException {

    public TelteriaAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
