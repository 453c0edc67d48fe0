/*
 * Auth exception for an invalid user that uses the string-code constructor, leaving errCode 0.
 */
package com.telteria.wilddogauth.core.exception;

public class TelteriaAuthInvalidUserException extends TelteriaAuthException {

    public TelteriaAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
