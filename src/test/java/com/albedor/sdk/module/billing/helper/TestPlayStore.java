package com.albedor.sdk.module.billing.helper;

import java.security.PrivateKey;

/** Test side of the Play billing stand-in: with the licence key, its purchase flows end paid. */
public final class TestPlayStore {
    private TestPlayStore() {
    }

    /** null returns the store to its normal answer, unpaid. */
    public static void signWith(PrivateKey licenceKey) {
        IabHelper.sTestLicenceKey = licenceKey;
        if (licenceKey == null) {
            IabHelper.sTestListing.clear();
        }
    }

    /** The store's next inventory query fails. */
    public static void failNextQuery() {
        IabHelper.sTestQueryFails = true;
    }

    /** The store lists a product with its price, e.g. ("sku", "$4.99", 4990000, "USD"). */
    public static void list(String sku, String price, long micros, String currency) {
        IabHelper.sTestListing.put(sku, "{\"productId\":\"" + sku + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"" + currency + "\"}");
    }
}
