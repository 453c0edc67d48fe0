/*
 * Auth exception for a user collision that uses the string-code constructor, leaving errCode 0.
 */
package com.telteria.wilddogauth.core.exception;

public class TelteriaAuthUserCollisionException extends TelteriaAuthException {

    public TelteriaAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
