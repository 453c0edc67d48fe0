/*
 * Covers pay, price lookup and role info, with Play Store billing either registered on the package
 * manager or absent and the backend country set by a system property. start applies both, inits
 * the SDK and can log in; pay records each outcome in events as "success" or "faild N".
 * TestPlayStore drives the Play Store side. tearDown resets its signing key and the billing
 * managers, so no billing state reaches the next test.
 */
package com.albedor.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.i.ILoginListener;
import com.albedor.sdk.i.ILogHookListener;
import com.albedor.sdk.i.IPayListener;
import com.albedor.sdk.module.billing.GoogleBillingManager;
import com.albedor.sdk.module.billing.OtherPayManager;
import com.albedor.sdk.module.billing.helper.TestPlayStore;
import com.albedor.sdk.module.billing.ui.CashierActivity;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.module.login.LoginUserData;
import com.albedor.sdk.util.VolleyUtil;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 (FenneTra.pay, Google Play and cashier paths, error codes), 7 (Pay.getPriceStr) and 9
 * (role info in pay URLs).
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Activity activity;
    /**
     * Parsed backend.json; it supplies the private key that signs purchases.
     */
    private JSONObject backend;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a fresh SDK, as on a first start of the app; billing is set up again at init
        TestEnv.resetSdk(GoogleBillingManager.class, OtherPayManager.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        backend = JSON.parseObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("standin.data"), "backend.json")), "UTF-8"));
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.country");
        // Clears the signing key set by the paid-purchase test.
        TestPlayStore.signWith(null);
        TestEnv.resetSdk(GoogleBillingManager.class, OtherPayManager.class);
    }

    @Test
    public void priceWithGoogleBillingIsBackendDefault() {
        start(true, "0", false);
        // With billing and country "0", product "1" costs "USD0.99"; an unknown id such as "99"
        // gives an empty string.
        assertEquals("USD0.99", Pay.getInstance().getPriceStr("1"));
        assertEquals("", Pay.getInstance().getPriceStr("99"));
    }

    @Test
    public void priceWithoutGoogleBillingInChinaIsYuan() {
        start(false, "1", false);
        // Without billing and with country "1", the same product is priced in yuan.
        assertEquals("￥6", Pay.getInstance().getPriceStr("1"));
    }

    @Test
    public void unpaidPurchaseFlowGives16() {
        start(true, "0", true);
        pay("1");
        // The loader is already showing when pay returns; a flow with no paid purchase ends in 16
        // with the loader closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SpotsDialog);
        TestEnv.waitFor(() -> !events.isEmpty());
        assertEquals("faild 16", events.get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a pay from the next screen, the first one gone, shows its dialog there
        Activity first = activity;
        // A new activity takes over and the first is finished; the second pay's loader must be
        // built on the new one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        first.finish();
        pay("1");
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        TestEnv.waitFor(() -> events.size() == 2);
        assertEquals("faild 16", events.get(1));
    }

    @Test
    public void payAfterAFailedInventoryQueryAsksTheStoreAgain() {
        // The store fails its next query; the first pay below reports 14 without any wait.
        TestPlayStore.failNextQuery();
        start(true, "0", true);
        pay("1");
        assertEquals("faild 14", events.get(0));
        // Runs pending main-thread work before retrying; the second pay queries the store again
        // and gets the unpaid result 16.
        shadowOf(Looper.getMainLooper()).idle();
        pay("1");
        TestEnv.waitFor(() -> events.size() == 2);
        assertEquals("faild 16", events.get(1));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndSucceeds() throws Exception {
        // Purchases are signed with the PKCS#8 private key from backend.json, so the verification
        // step can succeed.
        TestPlayStore.signWith(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(backend.getString("base64privatekey")))));
        // A price of 4,990,000 micros in USD, which afterPurchase receives as "4.99" (4,990,000 /
        // 1,000,000).
        TestPlayStore.list("com.fennetra.acg.gp.gem300", "$4.99", 4990000, "USD");
        start(true, "0", true);
        FenneTra.getInstance().addLogHookListener(new ILogHookListener() {
            @Override
            public void afterSignUp() {
            }

            @Override
            public void afterPurchase(String price, String currencyCode, String productId) {
                events.add("afterPurchase " + price + " " + currencyCode + " " + productId);
            }
        });
        pay("2");
        // the order loop runs once a second; afterPurchase comes a tick before the outcome
        TestEnv.waitFor(() -> {
            // Each round moves the main looper clock on by one second; the wait ends once the last
            // event is something other than afterPurchase.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !events.isEmpty() && !events.get(events.size() - 1).startsWith("afterPurchase");
        });
        // success is reported only once the store has consumed the purchase
        assertEquals("success", events.get(events.size() - 1));
        assertTrue(events.contains("afterPurchase 4.99 USD com.fennetra.acg.gp.gem300"));
    }

    @Test
    public void payErrors() {
        start(true, "0", false);
        pay("1");
        // Before any login, pay gives 18 synchronously.
        assertEquals("faild 18", events.get(0));

        login();
        pay("99");
        // After login, an unknown product "99" gives 17.
        assertEquals("faild 17", events.get(1));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, pay gives 3; all three errors are asserted without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        pay("1");
        assertEquals("faild 3", events.get(2));
    }

    @Test
    public void cashierInChinaPaysWithAlipayAndBackCancels() {
        start(false, "1", true);
        pay("1");
        // Country "1" without billing opens the CashierActivity, which shows the yuan price and
        // the description passed to pay.
        CashierActivity cashier = TestEnv.start(activity, CashierActivity.class);
        assertEquals("￥6", TestEnv.text(cashier, R.id.price));
        assertEquals("60 gems", TestEnv.text(cashier, R.id.desc));

        // A failed payment shows a snackbar but leaves the cashier open and reports nothing; only
        // back finishes it and reports 16.
        cashier.findViewById(R.id.btn_pay).performClick();
        TestEnv.waitFor(() -> TestEnv.snackbar(cashier) != null);
        assertEquals("支付失败", TestEnv.snackbar(cashier));
        assertFalse(cashier.isFinishing());
        assertTrue(events.isEmpty());

        cashier.onBackPressed();
        assertTrue(cashier.isFinishing());
        assertEquals("faild 16", events.get(0));
    }

    @Test
    public void noGoogleBillingOutsideChinaGives13() {
        start(false, "0", true);
        pay("1");
        // Outside China, with no billing service, pay gives 13.
        assertEquals("faild 13", events.get(0));
    }

    @Test
    public void roleInfoGoesIntoPayUrlsUntilCleared() {
        start(true, "0", true);
        // Synchronized because the queue's listener adds entries while waitFor reads them; it
        // collects the URL of every finished request on the default queue.
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        RequestQueue.RequestFinishedListener<Object> sent = request -> urls.add(request.getUrl());
        VolleyUtil.getInstance().defaultQueue().addRequestFinishedListener(sent);
        try {
            // Role id, server id, name and level; the space in the name reaches the URL as "+".
            FenneTra.getInstance().setUserInfo("7", "s1", "Ann Lee", "3");
            pay("1");
            TestEnv.waitFor(() -> events.size() == 1 && urls.size() == 1);
            FenneTra.getInstance().clearUserInfo();
            pay("1");
            TestEnv.waitFor(() -> events.size() == 2 && urls.size() == 2);
        } finally {
            // Removed in finally so that the listener does not stay on the shared queue.
            VolleyUtil.getInstance().defaultQueue().removeRequestFinishedListener(sent);
        }
        assertTrue(urls.get(0), urls.get(0).contains("/id/index?")
                && urls.get(0).endsWith("&roleid=7&serverid=s1&rolename=Ann+Lee&rolelevel=3"));
        // After clearUserInfo the four parameters are still sent, but empty.
        assertTrue(urls.get(1), urls.get(1).endsWith("&roleid=&serverid=&rolename=&rolelevel="));
    }

    /** Init (the Play Store's billing service present or not, the backend's country) and login. */
    private void start(boolean playStore, String country, boolean login) {
        if (playStore) {
            // Registers the Play Store billing service and its BIND intent filter so the SDK can
            // resolve it; leaving both out is the no-billing case.
            ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
            shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        }
        // Set before init so the backend's answer at start follows it; tearDown clears it.
        System.setProperty("standin.country", country);
        TestEnv.initSdk(activity);
        if (login) {
            login();
        }
    }

    private void login() {
        // The callbacks do nothing; login is judged done by Account.isLogin instead.
        FenneTra.getInstance().setLoginCallback(new ILoginListener() {
            @Override
            public void onSuccess(LoginUserData data) {
            }

            @Override
            public void onSwitchAccount(LoginUserData data) {
            }

            @Override
            public void onBindAccount(LoginUserData data) {
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        FenneTra.getInstance().login();
        TestEnv.waitFor(() -> Account.getInstance().isLogin());
    }

    private void pay(String id) {
        // Uses a fixed description, "60 gems" (the cashier shows it), and a fixed order id; each
        // outcome is added to events.
        FenneTra.getInstance().pay(activity, id, "60 gems", "game-order-1", new IPayListener() {
            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFaild(int errno) {
                events.add("faild " + errno);
            }
        });
    }
}
