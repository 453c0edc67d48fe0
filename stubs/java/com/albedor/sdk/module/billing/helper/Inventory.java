/*
 * Stand-in for the Google Play in-app billing helper's Inventory: the purchases the store holds
 * as owned (bought and not yet consumed).
 */
package com.albedor.sdk.module.billing.helper;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> mPurchases;

    Inventory(List<Purchase> purchases) {
        mPurchases = new ArrayList<>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }
}
