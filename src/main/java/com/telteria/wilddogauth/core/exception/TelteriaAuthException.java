/*
 * Base auth exception that carries either a string error code or an int error code, depending on
 * which constructor ran, and prints whichever is set together with the message.
 */
package com.telteria.wilddogauth.core.exception;

import android.text.TextUtils;

import com.telteria.wilddogauth.core.Utilities;

public class TelteriaAuthException extends TelteriaException {

    private String errorCode;
    /**
     * 0 means unset: the string-code constructor leaves it at 0, and toString then leaves it out.
     */
    private  int errCode = 0;

    public TelteriaAuthException(int errCode, String errMsg){
        super(errMsg);
        this.errCode = errCode;
    }

    public TelteriaAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = Utilities.validationStringEmpty(errorCode);
    }


    public String getErrorCode() {
        return errorCode;
    }
    public int getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        // Each code part keeps its trailing space even when left out, so (5, "x") prints "
        // errCode:5 message:x".
        String error = "";
        error += (TextUtils.isEmpty(errorCode)? "":"errorCode:" + errorCode) + " ";
        error += (errCode == 0 ? "" : "errCode:" + errCode) + " ";
        error += "message:" + getMessage();
        return error;
    }
}
