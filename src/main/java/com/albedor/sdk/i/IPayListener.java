/*
 * Result callback for Pay.pay: success, or failure with a numeric error code.
 */
package com.albedor.sdk.i;

public interface IPayListener {
    void onSuccess();

    void onFaild( int errno );
}
