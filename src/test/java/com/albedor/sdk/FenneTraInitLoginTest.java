/*
 * Checks SDK init and anonymous login against a bare Activity, with the servers started and the
 * SDK reset before each test. Init outcomes and login errors are collected in events as strings,
 * and successful logins in logins. Init goes on only after a policy dialog, which acceptPolicy
 * confirms. Errors found before that dialog are already in events when sdkInitialize returns,
 * while backend failures come after acceptance, so only those are waited for.
 */
package com.albedor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.i.ILoginListener;
import com.albedor.sdk.i.ISdkInitListener;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.module.login.LoginUserData;
import com.albedor.sdk.util.Config;
import com.albedor.sdk.util.Storage;
import com.wbtech.ums.UmsAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BackendHandler;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (FenneTra.sdkInitialize) and 2 (anonymous FenneTra.login), as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class FenneTraInitLoginTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final List<LoginUserData> logins = new ArrayList<>();

    @Before
    public void setUp() {
        TestEnv.startServers();
        TestEnv.resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void firstInitAsksPolicyThenTakesBackendSetup() throws Exception {
        // Emptied first, so the later equality proves that init took the key from the backend.
        Config.wechatKey = "";
        FenneTra.getInstance().sdkInitialize(activity, initListener());
        acceptPolicy();
        TestEnv.waitFor(() -> !events.isEmpty());

        assertEquals(Arrays.asList("init ok"), events);
        // Expected values come from backend.json in the directory named by the standin.data
        // property.
        JSONObject backend = JSON.parseObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("standin.data"), "backend.json")), "UTF-8"));
        Storage storage = Storage.getInstance();
        assertNotNull(storage.getAppData("fragon_device_id"));
        assertEquals(backend.getString("fromcn"), storage.getAppData("fragon_country"));
        assertEquals(Account.ACCOUNT_TYPE_ANONYMOUS, storage.getAppData("fragon_account_type"));
        assertEquals(backend.getString("wechatKey"), Config.wechatKey);
        assertEquals(backend.getString("wilddogid"), Config.telteriaAppId);

        // a repeated init reports success at once
        FenneTra.getInstance().sdkInitialize(activity, initListener());
        // Asserted without waiting and without a second policy dialog, so the repeated init
        // answers synchronously.
        assertEquals(Arrays.asList("init ok", "init ok"), events);
    }

    @Test
    public void initErrors() {
        // offline at start gives 3 at once; the init still runs, and a failing backend gives 4
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the error is already in events when sdkInitialize returns.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Queued before init, so the /init request made after the policy is accepted fails.
        BackendHandler.failNext("/init", "1");
        FenneTra.getInstance().sdkInitialize(activity, initListener());
        assertEquals(Arrays.asList("init error 3"), events);
        acceptPolicy();
        TestEnv.waitFor(() -> events.size() == 2);
        assertEquals("init error 4", events.get(1));

        // a manifest without FragonAppId gives 2
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("FragonAppId");
        // Checked right after the call: a missing FragonAppId fails before any dialog.
        FenneTra.getInstance().sdkInitialize(activity, initListener());
        assertEquals("init error 2", events.get(2));
    }

    @Test
    public void initWithoutManifestMetaDataKeepsTheDefaultStatisticsKey() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = null;
        // The five-argument init still succeeds when the manifest has no metaData at all.
        FenneTra.getInstance().sdkInitialize(activity, initListener(), false, 1001, "googleplay");
        acceptPolicy();
        TestEnv.waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("init ok"), events);
        // With no metaData, the statistics agent keeps Config.umsAppKey.
        assertEquals(Config.umsAppKey, UmsAgent.appKey);
    }

    @Test
    public void anonymousLogin() {
        FenneTra.getInstance().sdkInitialize(activity, initListener());
        acceptPolicy();
        TestEnv.waitFor(() -> events.contains("init ok"));
        // Cleared so that login errors start at index 0.
        events.clear();
        FenneTra.getInstance().setLoginCallback(loginListener());

        FenneTra.getInstance().login();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first login shows a SpotsDialog loader while it runs.
        assertTrue(dialog instanceof SpotsDialog && dialog.isShowing());
        FenneTra.getInstance().login();
        // A second login while the first is pending is refused at once with 9.
        assertEquals(Arrays.asList("login error 9"), events);
        TestEnv.waitFor(() -> logins.size() == 1);

        LoginUserData user = logins.get(0);
        assertNotEquals("", user.account);
        assertNotEquals("", user.token);
        // A first login on a new device is new and anonymous and named with the anonymous string;
        // the loader is dismissed afterwards.
        assertTrue(user.isNew && user.isAnonymous);
        assertEquals(activity.getString(R.string.anonymous), user.displayName);
        assertTrue(Account.getInstance().isLogin());
        assertFalse(dialog.isShowing());

        // the backend keeps the device's account
        FenneTra.getInstance().login();
        TestEnv.waitFor(() -> logins.size() == 2);
        // The second login returns the same account and is no longer new.
        assertEquals(user.account, logins.get(1).account);
        assertFalse(logins.get(1).isNew);

        BackendHandler.failNext("/login/index", "1");
        FenneTra.getInstance().login();
        TestEnv.waitFor(() -> events.size() == 2);
        // A failed /login/index gives 8, stored at index 1 after the earlier 9.
        assertEquals("login error 8", events.get(1));
    }

    private void acceptPolicy() {
        // Waits for a showing dialog other than the SpotsDialog loader, which is the policy
        // dialog, then accepts it.
        TestEnv.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && !(d instanceof SpotsDialog) && d.isShowing();
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ISdkInitListener initListener() {
        return new ISdkInitListener() {
            @Override
            public void onSuccess() {
                events.add("init ok");
            }

            @Override
            public void onError(int errorCode) {
                events.add("init error " + errorCode);
            }
        };
    }

    private ILoginListener loginListener() {
        return new ILoginListener() {
            @Override
            public void onSuccess(LoginUserData data) {
                logins.add(data);
            }

            @Override
            public void onSwitchAccount(LoginUserData data) {
            }

            @Override
            public void onBindAccount(LoginUserData data) {
            }

            @Override
            public void onError(int errorCode) {
                events.add("login error " + errorCode);
            }
        };
    }
}
