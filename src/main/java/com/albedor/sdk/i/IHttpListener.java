/*
 * Generic callback that receives a T result on success, or a parameterless error.
 */
package com.albedor.sdk.i;

public interface IHttpListener<T> {
    public void onSuccess( T data );

    public void onError( );
}
