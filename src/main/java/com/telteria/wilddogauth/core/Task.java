package com.telteria.wilddogauth.core;

import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.listener.OnFailureListener;
import com.telteria.wilddogauth.core.listener.OnSuccessListener;

/**
 * The outcome of an asynchronous operation, completed through a TaskCompletionSource. Listeners
 * run on the main thread, also when added after completion.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /**
     * @throws IllegalStateException if the task is not complete yet
     * @throws com.telteria.wilddogauth.core.exception.RuntimeExecutionException if it failed
     */
    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
