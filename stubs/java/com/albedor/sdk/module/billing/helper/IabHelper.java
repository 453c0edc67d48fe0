/*
 * Stand-in for the Google Play in-app billing helper (IabHelper), which talks to the Play Store's
 * billing service. Setup succeeds only when the device has that service (the Play Store's
 * "com.android.vending.billing.InAppBillingService.BIND"); the store lists no product details
 * (prices fall back to the backend's defaults) unless a test lists some. The store signs a purchase with the app's licence
 * key, which this stand-in does not hold: every purchase flow ends as cancelled by the user.
 * Only a test may play the store's side of a paid purchase, by setting sTestLicenceKey.
 * Owned purchases (bought, not consumed) are kept by the store and answered by inventory queries.
 */
package com.albedor.sdk.module.billing.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.albedor.sdk.module.billing.Security;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Test-only: the private half of the app's licence key. While it is null (always, outside
     * tests) the store answers every purchase flow as cancelled by the user.
     */
    static PrivateKey sTestLicenceKey;

    /** Test-only: product details the store lists, as JSON by SKU; empty outside tests. */
    static final Map<String, String> sTestListing = new LinkedHashMap<>();

    /** Test-only: the next inventory query fails, as on a passing store error; false outside tests. */
    static boolean sTestQueryFails;

    /** The store's record of owned purchases, by SKU. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(PLAY_STORE_PACKAGE);
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            logDebug("Billing service unavailable on device.");
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** Only what a test listed; see the top of the file. */
    public List<SkuDetails> getSkuDetails(List<String> skus) throws JSONException {
        checkSetupDone("getSkuDetails");
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            if (sTestListing.containsKey(sku)) {
                details.add(new SkuDetails(sTestListing.get(sku)));
            }
        }
        return details;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final Inventory inv;
        synchronized (sOwned) {
            inv = new Inventory(new ArrayList<>(sOwned.values()));
        }
        final boolean fails = sTestQueryFails;
        sTestQueryFails = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(fails ? new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory.")
                        : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * Plays the store's purchase screen: its answer comes back through handleActivityResult with
     * the request code, as the screen's result would.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        final int request = requestCode;
        final Intent data = new Intent();
        final int resultCode = storeAnswer(act.getPackageName(), sku, extraData, data);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(request, resultCode, data);
            }
        });
    }

    /** The store's side: a signed purchase only when a test gave it the licence key. */
    private int storeAnswer(String packageName, String sku, String payload, Intent data) {
        if (sTestLicenceKey == null) {
            return Activity.RESULT_CANCELED;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", "GPA." + UUID.randomUUID());
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", payload);
            o.put("purchaseToken", UUID.randomUUID().toString());
            String json = o.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(sTestLicenceKey);
            signer.update(json.getBytes());
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            synchronized (sOwned) {
                sOwned.put(sku, new Purchase(json, signature));
            }
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, json);
            data.putExtra(RESPONSE_INAPP_SIGNATURE, signature);
            return Activity.RESULT_OK;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns false for results that are not the pending purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            boolean verified;
            try {
                verified = Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature);
            } catch (IOException e) {
                verified = false;
            }
            if (!verified) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        final IabResult result;
        synchronized (sOwned) {
            Purchase owned = sOwned.get(purchase.getSku());
            if (owned != null && owned.getToken().equals(purchase.getToken())) {
                sOwned.remove(purchase.getSku());
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public boolean asyncInProgress() {
        return mAsyncInProgress;
    }

    /** The helper holds no service binding here; after this it is no longer set up. */
    public void dispose() {
        mSetupDone = false;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
