/*
 * Result callback a billing manager uses for one pay attempt; Pay forwards it to IPayListener.
 */
package com.albedor.sdk.module.billing;

public interface IBillingListener {
    public void onSuccess( );

    public void onFaild( int errno );
}
