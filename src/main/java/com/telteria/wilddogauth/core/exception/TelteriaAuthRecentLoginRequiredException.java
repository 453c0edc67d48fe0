/*
 * Auth exception signalling that a recent login is required; it uses the string-code constructor,
 * so errCode stays 0.
 */
package com.telteria.wilddogauth.core.exception;

public class TelteriaAuthRecentLoginRequiredException extends TelteriaAuthException {

    public TelteriaAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
