/*
 * Singleton wrapper around the AppsFlyer SDK that PluginManager initializes along with the other
 * plugins. init registers a conversion listener with the dev key, passes the Android ID and IMEI
 * from GameMiscSingleton to the SDK, and then starts tracking on the application. The logging
 * methods each build a parameter map and send it with trackEvent through the shared AppsFlyerLib
 * instance.
 */
package com.fennetra.plugin;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.fennetra.lib.GameMiscSingleton;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PluginAppsFlyer extends PluginBase {

    private static PluginAppsFlyer instance = null;
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    private PluginAppsFlyer() {
    }

    /**
     * Synchronized lazy creation: the first call builds the instance, and every later call returns
     * that same object.
     */
    public static synchronized PluginAppsFlyer getInstance() {
        if (null == instance) {
            instance = new PluginAppsFlyer();
        }
        return instance;
    }

    @Override
    public void init(final Activity activity) {
        AppsFlyerConversionListener conversionDataListener =new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        // The SDK is initialized first, and the device identifiers are set before startTracking is
        // called on the application.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener);
        String androidId = GameMiscSingleton.getInstance().getAndroidId();
        String imei = GameMiscSingleton.getInstance().getImei();
        AppsFlyerLib.getInstance().setImeiData(imei);
        AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }

    public void log(Context context, String name) {
        Map<String, Object> eventValue = new HashMap<>();
        AppsFlyerLib.getInstance().trackEvent(context, name, eventValue);
    }

    public void log_level(Context context, String level) {
        Map<String, Object> eventValue = new HashMap<>();
        // The level arrives as text and is parsed, so "12" becomes 12; a non-numeric string throws
        // NumberFormatException before any event is sent.
        eventValue.put(AFInAppEventParameterName.LEVEL, Integer.valueOf(level));
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
    }

    public void log_purchase(Context context, String skuid, String price, String currency) {
        // A price of "4.99" is parsed exactly and then sent as the float 4.99; a malformed string
        // throws NumberFormatException, and null throws NullPointerException.
        BigDecimal reealprice = new BigDecimal(price);
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.REVENUE, reealprice.floatValue());
        // The SKU fills both content type and content ID, and each purchase event records a
        // quantity of 1.
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, skuid);
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, skuid);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
        eventValue.put(AFInAppEventParameterName.QUANTITY, 1);
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
    }

    public void updateServerUninstallToken(final Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }
}
