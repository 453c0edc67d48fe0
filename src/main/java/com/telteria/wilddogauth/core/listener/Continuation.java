package com.telteria.wilddogauth.core.listener;

import com.telteria.wilddogauth.core.Task;

public interface Continuation<TResult, TContinuationResult> {

    /**
     * transform from a Task of TResult into a TContinuationResult.
     * @param task TResult
     * @return TContinuationResult.
     */
    TContinuationResult then(Task<TResult> task) throws Exception;
}
