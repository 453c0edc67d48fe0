package com.telteria.wilddogauth.core.listener;

public interface OnFailureListener<TResult> {

    /**
     * failure callback.
     * @param exception the failure cause.
     */
    public void onFailure(Exception exception);
}
