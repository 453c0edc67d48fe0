package com.telteria.wilddogauth.core.listener;

public interface OnSuccessListener<TResult> {

    /**
     * Called when the Task is completed successfully.
     *
     * @param tResult the provided result.
     */
    public void onSuccess(TResult tResult);
}
