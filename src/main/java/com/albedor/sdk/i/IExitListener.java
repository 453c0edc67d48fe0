/*
 * Callback pair reporting whether an exit request succeeded or was cancelled.
 */
package com.albedor.sdk.i;

public interface IExitListener {
    public void onSuccess( );
    public void onCancel( );
}
