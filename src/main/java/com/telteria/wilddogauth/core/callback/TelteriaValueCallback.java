package com.telteria.wilddogauth.core.callback;

/**
 * Callback for one asynchronous call; exactly one of onSuccess or onFailed is expected per call.
 */
public interface TelteriaValueCallback<T> {

    /**
     * Invoked on success.
     *
     * @param t the result
     */
    void onSuccess(T t);

    /**
     * Invoked on failure.
     */
    void onFailed(int errCode, String errMsg);
}
