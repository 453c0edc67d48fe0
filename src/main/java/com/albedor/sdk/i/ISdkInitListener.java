/*
 * Callback for SDK initialisation: success, or failure with an integer error code.
 */
package com.albedor.sdk.i;

public interface ISdkInitListener {

    void onSuccess();

    void onError(int errorCode);

}
