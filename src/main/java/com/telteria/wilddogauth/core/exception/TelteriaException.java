/*
 * Checked base exception whose public constructors pass the detail message through
 * Utilities.validationStringNotEmpty before storing it. The protected no-argument constructor
 * skips that call and leaves the message null.
 */
package com.telteria.wilddogauth.core.exception;

import com.telteria.wilddogauth.core.Utilities;

public class TelteriaException extends Exception {

    protected  TelteriaException(){

    }

    public TelteriaException(String errMsg){

        super(Utilities.validationStringNotEmpty(errMsg,"Detail message must not be empty"));
    }

    public TelteriaException(String errMsg, Throwable throwable) {
        super(Utilities.validationStringNotEmpty(errMsg,"Detail message must not be empty"), throwable);
    }
}
