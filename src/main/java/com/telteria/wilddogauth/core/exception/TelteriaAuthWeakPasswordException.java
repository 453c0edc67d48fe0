/*
 * Auth exception for a weak password that also carries a free-form reason. The reason is stored
 * without any check and may be null.
 */
package com.telteria.wilddogauth.core.exception;

public class TelteriaAuthWeakPasswordException extends TelteriaAuthException {

    private String reason;


    public TelteriaAuthWeakPasswordException(String errorCode, String message, String reason) {
        super(errorCode, message);
        this.reason = reason;
    }
    public String getReason() {
        return reason;
    }
}
