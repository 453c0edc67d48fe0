/*
 * Stand-in for the Weibo SDK's WbConnectErrorMessage: why an authorisation failed.
 */
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    private final String mErrorCode;
    private final String mErrorMessage;

    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "WbConnectErrorMessage{" + mErrorCode + ": " + mErrorMessage + "}";
    }
}
