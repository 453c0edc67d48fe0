/*
 * Drives Google Play in-app purchases through IabHelper. init sets up the helper, loads store SKU
 * details, queries owned purchases and starts a self-rescheduling one-second loop. Each purchase
 * is tracked in mPurchases by order id as an MPurchase, whose state moves from
 * StatePurchaseComplete to StateServerProcess while the server checks it, then to
 * StateWaitingConsume, then to StateConsume. The consume callback then removes it. pay allows only
 * one purchase at a time, generates an order and launches the purchase flow. The caller's listener
 * hears success only after the purchase is consumed, and the progress dialog stays open from pay
 * until success or failure.
 */
package com.albedor.sdk.module.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.albedor.sdk.FenneTra;
import com.albedor.sdk.module.billing.helper.IabHelper;
import com.albedor.sdk.module.billing.helper.IabResult;
import com.albedor.sdk.module.billing.helper.Inventory;
import com.albedor.sdk.module.billing.helper.Purchase;
import com.albedor.sdk.module.billing.helper.SkuDetails;
import com.albedor.sdk.module.billing.util.GenOrder;
import com.albedor.sdk.module.billing.util.SendToServer;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleBillingManager {

    private static final int LOOP_INTERVAL = 1000;    //ms

    private static GoogleBillingManager m_instance = null;

    /**
     * Lazily creates the single shared instance; every later call returns the same object.
     */
    public static synchronized GoogleBillingManager getInstance( ) {
        if ( m_instance == null ) {
            synchronized ( GoogleBillingManager.class ) {
                if ( m_instance == null ) {
                    m_instance = new GoogleBillingManager( );
                }
            }
        }
        return m_instance;
    }

    private IabHelper mHelper;
    private Context   mContext;
    private String    mPublicKey;
    /**
     * Server SKU table, keyed by the id callers pass to pay and getPrice. Each entry gives the
     * store SKU id.
     */
    private Map<String, Sku.SkuS> mSkuFromServers;
    /**
     * Store SKU details keyed by store SKU id, filled after setup succeeds. They supply displayed
     * prices, the amounts sent to the server, and the purchase hook's price.
     */
    private final Map<String, SkuDetails> mSkuFromClients = new HashMap<>( );
    /**
     * Set only by a successful setup callback; isAvailable needs it together with a non-null
     * helper.
     */
    private boolean mInitSuccess     = false;

    /**
     * Listener of the pay in progress. Non-null means a pay is running; it is cleared right after
     * being told success or failure.
     */
    private IBillingListener m_cb;
    private SpotsDialog mDialog = null;
    /**
     * Store SKU id of the pending pay. Only a purchase of this SKU answers m_cb.
     */
    private String     m_skuId;
    private String m_skuSid;

    /**
     * Set true only by a successful inventory query and not reset in this class; pay refuses until
     * it is set.
     */
    private boolean isQueryComplete = false;

    /**
     * Tracked purchases keyed by store order id. An entry stays until it is consumed, or dropped
     * after a server failure without consume.
     */
    private final Map<String, MPurchase> mPurchases;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
    private Handler m_handler;
    private Runnable runnable;

    private GoogleBillingManager( ) {
        this.mPurchases = new HashMap<String, MPurchase>();
        this.mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Logger.d("Query inventory finished.");
                // Each owned purchase with a valid signature is added at StatePurchaseComplete, so
                // earlier unconsumed purchases get sent to the server by the loop. A failed query
                // leaves isQueryComplete as it was.
                if(result.isFailure()) {
                    Logger.d("Failed to query inventory: %s", result);
                } else {
                    List<Purchase> purchases = inventory.getAllPurchases();
                    int size = purchases.size();

                    for(int i = 0; i < size; ++i) {
                        Purchase tmp = purchases.get(i);
                        GoogleBillingManager.this.handlePurchase(tmp);
                    }

                    GoogleBillingManager.this.isQueryComplete = true;
                }

            }
        };
        this.mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Logger.d("Purchase finished: " + result + ", purchase: " + purchase);
                if(result.isFailure()) {
                    Logger.i("Error purchasing: " + result);
                    // On response code 7 the inventory is queried again, so any purchase it
                    // returns enters the loop. The caller is still failed with 16 in every failure
                    // case.
                    if(result.getResponse() == 7) {
                        GoogleBillingManager.this.tryQueryInventory();
                    }

                    GoogleBillingManager.this.onClientFaild();
                } else {
                    Logger.d("Purchase successful. Send to Server");
                    // Success here only starts tracking the purchase. The caller hears success
                    // later, after the server check and the consume.
                    GoogleBillingManager.this.onClientSuccess(purchase);
                }

            }
        };
        this.mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
                // onSuccess runs whatever the consume result is.
                GoogleBillingManager.this.onSuccess(purchase);
            }
        };
        // This handler is bound to the looper of the thread that first calls getInstance, so every
        // tick after the first runs there.
        this.m_handler = new Handler();
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // The next tick is scheduled before the work runs, so an exception from loop_work
                // does not stop the loop.
                GoogleBillingManager.this.handler_loop();

                try {
                    GoogleBillingManager.this.loop_work();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * If the helper is already working, a repeat call only queries the inventory again. Otherwise
     * any old helper is disposed and a new one is set up asynchronously. A successful setup loads
     * SKU details, queries the inventory on the UI thread and starts the loop.
     */
    public void init( Context context, String public_key, Map<String, Sku.SkuS> skus, boolean isDebug ) {
        mContext = context;
        mPublicKey = public_key;
        mSkuFromServers = skus;
        final List<String> skuList = new ArrayList<>( );
        // These store SKU ids feed both the details lookup and the inventory queries.
        for ( Sku.SkuS skuS : skus.values( ) ) {
            skuList.add( skuS.getSkuId( ) );
        }

        if ( ( mHelper == null ) || !isAvailable( ) ) {
            if ( mHelper != null ) {
                mHelper.dispose( );
            }
            mHelper = new IabHelper( mContext, mPublicKey );
        } else {
            try {
                mHelper.queryInventoryAsync( true, skuList, null, mGotInventoryListener );
            } catch ( Exception ex ) {
                ex.printStackTrace( );
            }
            return;
        }

        mHelper.enableDebugLogging( isDebug );                 //控制台Log
        try {
            mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener( ) {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if(!result.isSuccess()) {
                        Logger.d("Problem setting up in-app billing: %s", result);
                    } else if(GoogleBillingManager.this.mHelper != null) {
                        GoogleBillingManager.this.mInitSuccess = true;

                        try {
                            // Details are loaded only here. If the lookup throws, the map keeps
                            // its earlier contents, which are empty on the first setup, and
                            // getPrice falls back to server defaults.
                            List<SkuDetails> skuDetails = GoogleBillingManager.this.mHelper.getSkuDetails(skuList);
                            GoogleBillingManager.this.mSkuFromClients.clear();

                            for(int i = 0; i < skuDetails.size(); ++i) {
                                GoogleBillingManager.this.mSkuFromClients.put(skuDetails.get(i).getSku(), skuDetails.get(i));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Logger.d("Setup successful. Querying inventory.");
                        ((Activity)GoogleBillingManager.this.mContext).runOnUiThread(new Runnable() {
                            // mContext must be an Activity, because the query is posted through
                            // runOnUiThread.
                            @Override
                            public void run() {
                                try {
                                    GoogleBillingManager.this.mHelper.queryInventoryAsync(true, skuList, null, GoogleBillingManager.this.mGotInventoryListener);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });
                        // Starts the loop. From then on it reschedules itself every second.
                        GoogleBillingManager.this.handler_loop_main_thread();
                    }
                }
            } );
        } catch ( Exception ex ) {
            ex.printStackTrace( );
            // Dropping the helper keeps isAvailable false, so the next init builds a fresh one.
            mHelper = null;
        }
    }

    /**
     * Failure codes: 15 if not available; 14 while busy (query unfinished, a helper call running,
     * a pay pending, or any purchase still tracked); 17 for an unknown id; 16 if the flow cannot
     * launch; otherwise GenOrder's own code.
     */
    public void pay(Context context, final String id, String order_id, final String custom_order_id, final IBillingListener cb) {
        if(!this.isAvailable()) {
            cb.onFaild(15);
        } else if(!this.isQueryComplete) {
            // A failed inventory query is tried again, so a later pay can go on.
            this.tryQueryInventory();
            cb.onFaild(14);
        } else if(this.mHelper.asyncInProgress()) {
            cb.onFaild(14);
        } else if(this.m_cb != null) {
            cb.onFaild(14);
        } else if(this.mPurchases.size() > 0) {
            // Any tracked purchase, even one for another SKU, blocks new pays until it is consumed
            // or dropped.
            cb.onFaild(14);
        } else {
            Sku.SkuS skuS = this.mSkuFromServers.get(id);
            if(skuS == null) {
                cb.onFaild(17);
            } else {
                // m_cb is set before the order request, so a second pay made while the order is
                // being generated gets 14.
                this.mContext = context;
                this.m_skuId = skuS.getSkuId();
                this.m_skuSid = id;
                this.m_cb = cb;
                this.openUI(context);
                // On either failure path m_cb is cleared and the dialog closed, so the next pay
                // can start.
                GenOrder.work(id, custom_order_id, 1, new GenOrder.iListener() {
                    @Override
                    public void onSuccess(String order) {
                        if(!GoogleBillingManager.this.purchase(GoogleBillingManager.this.m_skuId, order)) {
                            GoogleBillingManager.this.closeUI();
                            GoogleBillingManager.this.m_cb = null;
                            cb.onFaild(16);
                        }

                    }

                    @Override
                    public void onFaild(int errno) {
                        GoogleBillingManager.this.closeUI();
                        GoogleBillingManager.this.m_cb = null;
                        cb.onFaild(errno);
                    }
                });
            }
        }
    }

    public boolean isAvailable() {
        return this.mHelper != null && this.mInitSuccess;
    }

    /**
     * Returns the store's formatted price when details exist. Otherwise it returns the server
     * default currency code followed by the default price, e.g. "USD" and "0.99" give "USD0.99".
     * An unknown id gives "". It reads mSkuFromServers, which init sets.
     */
    public String getPrice(String id) {
        Sku.SkuS skuS = this.mSkuFromServers.get(id);
        String price_temp;
        if(skuS == null) {
            price_temp = "";
        } else {
            SkuDetails kd = this.mSkuFromClients.get(skuS.getSkuId());
            if(kd == null) {
                price_temp = skuS.getDefaultPriceCurrencyCode() + skuS.getDefaultPrice();
            } else {
                price_temp = kd.getPrice();
            }
        }

        return price_temp;
    }

    /**
     * Reuses the existing dialog if there is one; closeUI clears it so the next pay builds a new
     * one.
     */
    private void openUI(Context context) {
        if(this.mDialog == null) {
            this.mDialog = new SpotsDialog(context);
        }

        this.mDialog.show();
    }

    private void closeUI() {
        if(this.mDialog != null) {
            this.mDialog.dismiss();
            // The next pay makes its dialog on its own activity.
            this.mDialog = null;
        }

    }

    private void hideUI() {
        if(this.mDialog != null) {
            this.mDialog.hide();
        }

    }

    private void setUIText(String text) {
        if(this.mDialog != null) {
            this.mDialog.setMessage(text);
        }

    }

    /**
     * Returns false while another helper call is running. The generated order string is handed to
     * the purchase flow, and the result comes back through onActivityResult under request code
     * 20002.
     */
    private boolean purchase(String skuid, String orderid) {
        if(this.mHelper.asyncInProgress()) {
            return false;
        } else {
            try {
                this.mHelper.launchPurchaseFlow((Activity)this.mContext, skuid, 20002, this.mPurchaseFinishedListener, orderid);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Runs after a consume. It drops the entry, and a state other than StateConsume is only
     * logged.
     */
    private void onSuccess(Purchase purchase) {
        String orderId = purchase.getOrderId();
        if(this.mPurchases.containsKey(orderId)) {
            GoogleBillingManager.MPurchase p = this.mPurchases.get(orderId);
            if(p.state != 4) {
                Logger.w("order %s state error!! state %d -- desired state %d", orderId, p.state, 4);
            }

            this.mPurchases.remove(orderId);
        } else {
            Logger.w("order %s don't exist!!", orderId);
        }

        // Purchases of other SKUs, such as ones found by the inventory query, are consumed without
        // touching the pending caller.
        if(this.m_cb != null && this.m_skuId.equals(purchase.getSku())) {
            this.closeUI();
            this.m_cb.onSuccess();
            this.m_cb = null;
        }

    }

    /**
     * Moves a StateServerProcess entry to StateWaitingConsume so the next tick consumes it. It
     * also reports the price to the purchase hook, e.g. 990000 micros becomes "0.99". Missing SKU
     * details skip the hook.
     */
    private void onServerSuccess(String orderId) {
        if(this.mPurchases.containsKey(orderId)) {
            GoogleBillingManager.MPurchase p = this.mPurchases.get(orderId);
            if(p.state != 2) {
                Logger.w("order %s state error!! state %d -- desired state %d", orderId, p.state, 2);
            } else {
                p.state = 3;
                String skuId = p.purchase.getSku();
                SkuDetails kd = this.mSkuFromClients.get(skuId);
                if(kd != null) {
                    String price = String.valueOf(kd.getPriceAmountMicros() / 1000000.0D);
                    String currencyCode = kd.getPriceCurrencyCode();
                    FenneTra.getInstance().afterPurchase(price, currencyCode, skuId);
                }
            }
        } else {
            Logger.w("order %s don't exist!!", orderId);
        }

    }

    /**
     * With retry set, the entry goes back to StatePurchaseComplete and is sent again on the next
     * tick, without touching the caller. Without retry, a matching pending pay fails with 16. The
     * entry is then either queued for consume, when consume is set, or dropped.
     */
    private void onServerFaild(String orderId, boolean retry, boolean consume) {
        GoogleBillingManager.MPurchase p = null;
        if(this.mPurchases.containsKey(orderId)) {
            p = this.mPurchases.get(orderId);
            if(p.state != 2) {
                Logger.w("order %s state error!! state %d -- desired state %d", orderId, p.state, 2);
            }
        } else {
            Logger.w("order %s don't exist!!", orderId);
        }

        if(retry) {
            if(p != null) {
                p.state = 1;
            }

            return;
        }

        if(this.m_cb != null && p != null && this.m_skuId.equals(p.purchase.getSku())) {
            this.onClientFaild();
        }

        if(consume && p != null) {
            p.state = 3;
        } else {
            this.mPurchases.remove(orderId);
        }

    }

    /**
     * A duplicate order id keeps the existing entry and its state, so a repeated query does not
     * restart a purchase already in progress.
     */
    private void onClientSuccess(Purchase purchase) {
        String orderId = purchase.getOrderId();
        if(this.mPurchases.containsKey(orderId)) {
            Logger.w("order %s already exist!!", orderId);
        } else {
            GoogleBillingManager.MPurchase p = new GoogleBillingManager.MPurchase(purchase);
            this.mPurchases.put(orderId, p);
        }

    }

    /**
     * The dialog is closed even when no pay is pending.
     */
    private void onClientFaild() {
        this.closeUI();
        if(this.m_cb != null) {
            this.m_cb.onFaild(16);
            this.m_cb = null;
        }

    }

    /**
     * Does nothing unless setup succeeded and no helper call is running. Results go through the
     * same inventory listener.
     */
    private void tryQueryInventory() {
        if(this.mHelper != null && this.isAvailable() && !this.mHelper.asyncInProgress()) {
            List<String> skuList = new ArrayList<>();

            for(Sku.SkuS skuS : this.mSkuFromServers.values()) {
                skuList.add(skuS.getSkuId());
            }

            try {
                this.mHelper.queryInventoryAsync(true, skuList, null, this.mGotInventoryListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void comsume(Purchase p) throws IabHelper.IabAsyncInProgressException {
        this.mHelper.consumeAsync(p, this.mConsumeFinishedListener);
    }

    private void handlePurchase(Purchase purchase) {
        if(!this.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Logger.d("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
        } else {
            Logger.d("Got a verified purchase: " + purchase);
            this.onClientSuccess(purchase);
        }

    }

    /**
     * Throws when the key still contains the placeholder text. An IOException during verification
     * counts as a bad signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        boolean result = false;
        if(this.mPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");
        } else {
            try {
                result = Security.verifyPurchase(this.mPublicKey, signedData, signature);
            } catch (IOException e) {
                Logger.e(e, "Got an exception trying to validate a purchase");
            }

            return result;
        }
    }

    private void handler_loop_main_thread() {
        // The first tick runs on the context's main looper; each later tick is posted through
        // m_handler.
        Handler main_handler = new Handler(this.mContext.getMainLooper());
        main_handler.post(this.runnable);
    }

    private void handler_loop() {
        this.m_handler.postDelayed(this.runnable, 1000L);
    }

    /**
     * Each tick sends every StatePurchaseComplete entry to the server and tries to consume every
     * StateWaitingConsume entry. Entries in StateServerProcess or StateConsume wait for their
     * callbacks.
     */
    private void loop_work() {
        for(Map.Entry<String, MPurchase> entry : this.mPurchases.entrySet()) {
            boolean is_consume = false;
            GoogleBillingManager.MPurchase p = entry.getValue();
            switch(p.state) {
                case 1:
                    this.processSendToServer(entry.getKey(), p);
                    break;
                case 2:
                default:
                    break;
                case 3:
                    if(!is_consume) {
                        this.processConsume(p);
                    }
            }
        }

    }

    private void processSendToServer(final String orderId, GoogleBillingManager.MPurchase mp) {
        final String orijson = mp.purchase.getOriginalJson();
        final String signature = mp.purchase.getSignature();
        final String skuid = mp.purchase.getSku();
        // These defaults, "0" and "USD", are sent when the SKU has no loaded details.
        String priceAmountMicros = "0";
        String priceCurrencyCode = "USD";

        for(Map.Entry<String, SkuDetails> entry : this.mSkuFromClients.entrySet()) {
            if(entry.getValue().getSku().equals(skuid)) {
                priceAmountMicros = String.valueOf(entry.getValue().getPriceAmountMicros());
                priceCurrencyCode = entry.getValue().getPriceCurrencyCode();
                break;
            }
        }

        // The entry is marked before the request goes out, so later ticks do not resend it while
        // the server answers.
        mp.state = 2;
        SendToServer.gpWork(orijson, signature, priceAmountMicros, priceCurrencyCode, new SendToServer.iListener() {
            @Override
            public void onSuccess() {
                GoogleBillingManager.this.onServerSuccess(orderId);
            }

            @Override
            public void onFaild(int errno, boolean consume, boolean retry) {
                GoogleBillingManager.this.onServerFaild(orderId, retry, consume);
            }
        });
    }

    private void processConsume(GoogleBillingManager.MPurchase mp) {
        // Skipped while another helper call runs; the entry stays in StateWaitingConsume and is
        // retried next tick. It becomes StateConsume only once consumeAsync accepts it.
        if(!this.mHelper.asyncInProgress()) {
            try {
                this.comsume(mp.purchase);
                mp.state = 4;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Ignored until setup succeeds.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(this.isAvailable()) {
            this.mHelper.handleActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Pairs a purchase with its loop state, one of the four constants; the code elsewhere uses
     * their literal values 1 to 4. New entries start at StatePurchaseComplete.
     */
    private class MPurchase {
        static final int StatePurchaseComplete = 1;
        static final int StateServerProcess = 2;
        static final int StateWaitingConsume = 3;
        static final int StateConsume = 4;
        Purchase purchase;
        int state;

        MPurchase() {
        }

        MPurchase(Purchase purchase) {
            this.state = 1;
            this.purchase = purchase;
        }

        MPurchase(int state, Purchase purchase) {
            this.state = state;
            this.purchase = purchase;
        }
    }
}
