/*
 * Checks that calls the game makes on PluginAppsFlyer, PluginFirebase and FenneTra end up as
 * entries recorded by AppsFlyerLib, FirebaseAnalytics and UmsAgent. Each test makes its calls and
 * then reads back only the newest entries of those recorded lists. Because of that, entries left
 * in the lists by earlier calls do not affect the checks. The last test first resets the SDK and
 * then initialises it, so it can show that page tracking is gated on initialisation.
 */
package com.fennetra.plugin;

import android.app.Activity;
import android.app.Application;

import com.albedor.sdk.FenneTra;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wbtech.ums.UmsAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Events the game's scripts send through the plugins and the SDK's statistics. */
@RunWith(RobolectricTestRunner.class)
public class PluginEventsTest {
    /**
     * Robolectric's application, used as the context for every plugin and SDK call below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void levelIsTrackedAsALevelEvent() {
        // The level goes in as the string "3", but the check below expects the integer 3 in the
        // values map, so log_level converts it before tracking.
        PluginAppsFlyer.getInstance().log_level(app, "3");
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().events;
        AppsFlyerLib.Event last = events.get(events.size() - 1);
        assertEquals(AFInAppEventType.LEVEL_ACHIEVED, last.name);
        assertEquals(3, last.values.get(AFInAppEventParameterName.LEVEL));
    }

    @Test
    public void customEventReachesStatistics() {
        // The label and count arrive in statistics unchanged, with the count boxed as an Integer.
        FenneTra.getInstance().customEvent(app, "shop_open", "gems", 5);
        UmsAgent.Event last = UmsAgent.events.get(UmsAgent.events.size() - 1);
        assertEquals("shop_open", last.name);
        assertEquals("gems", last.label);
        assertEquals(Integer.valueOf(5), last.num);
    }

    /** Job 32: purchase, custom and uninstall-token events to AppsFlyer; game events to Firebase. */
    @Test
    public void purchaseCustomTokenAndFirebaseEvents() {
        PluginAppsFlyer.getInstance().log_purchase(app, "com.fennetra.acg.gp.gem300", "4.99", "USD");
        PluginAppsFlyer.getInstance().log(app, "tutorial_done");
        PluginAppsFlyer.getInstance().updateServerUninstallToken(app, "fcm-token-1");
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().events;
        // Three calls ran, yet the purchase is second from last and tutorial_done is last, so the
        // uninstall token is stored on the library rather than added as an event.
        AppsFlyerLib.Event purchase = events.get(events.size() - 2);
        assertEquals(AFInAppEventType.PURCHASE, purchase.name);
        // The price string "4.99" must become a Float: assertEquals compares boxed objects here,
        // so a Double 4.99 would not be equal.
        assertEquals(4.99f, purchase.values.get(AFInAppEventParameterName.REVENUE));
        assertEquals("com.fennetra.acg.gp.gem300", purchase.values.get(AFInAppEventParameterName.CONTENT_ID));
        assertEquals("USD", purchase.values.get(AFInAppEventParameterName.CURRENCY));
        // The quantity is 1 even though log_purchase takes no count.
        assertEquals(1, purchase.values.get(AFInAppEventParameterName.QUANTITY));
        assertEquals("tutorial_done", events.get(events.size() - 1).name);
        assertEquals("fcm-token-1", AppsFlyerLib.getInstance().uninstallToken);

        // PluginFirebase gets an activity through init before it can log; the activity is only
        // built, not taken through its lifecycle.
        PluginFirebase.getInstance().init(Robolectric.buildActivity(Activity.class).get());
        PluginFirebase.getInstance().log("stage_clear", "3");
        List<FirebaseAnalytics.Event> logged = FirebaseAnalytics.getInstance(app).events;
        assertEquals("stage_clear", logged.get(logged.size() - 1).name);
        // The single value is stored under the parameter key "param".
        assertEquals("3", logged.get(logged.size() - 1).params.getString("param"));
    }

    /** Job 10: page resume and pause reach statistics, once the SDK is initialised. */
    @Test
    public void resumeAndPauseReachStatisticsAfterInit() {
        // Clearing the FenneTra, Account and Storage singletons makes the SDK uninitialised here,
        // whatever earlier tests did.
        TestEnv.resetSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A page left by another test would make the next check fail, so the field is cleared
        // first.
        UmsAgent.resumedPage = null;
        FenneTra.getInstance().onResume(activity);
        // Before initialisation, onResume passes nothing to statistics.
        assertNull(UmsAgent.resumedPage);

        TestEnv.initSdk(activity);
        FenneTra.getInstance().onResume(activity);
        // After initialisation the page is reported by the activity's class name, and onPause
        // clears it again.
        assertEquals(activity.getClass().getName(), UmsAgent.resumedPage);
        FenneTra.getInstance().onPause(activity);
        assertNull(UmsAgent.resumedPage);
    }
}
