package com.telteria.wilddogauth.core.listener;

import com.telteria.wilddogauth.core.Task;

/**
 * Listener called when a TResult has completed.
 *
 */
public interface OnCompleteListener<TResult> {

    /**
     * called when the Task is completed whether this called TResult is success or failure.
     *
     * @param task TResult
     */
    public void onComplete(Task<TResult> task);
}
