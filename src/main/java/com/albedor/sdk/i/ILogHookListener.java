/*
 * Hooks run after sign-up, and after a purchase with its price, currency and product id.
 */
package com.albedor.sdk.i;

public interface ILogHookListener {
    public void afterSignUp( );
    public void afterPurchase( String price, String currencyCode, String productId );
}
