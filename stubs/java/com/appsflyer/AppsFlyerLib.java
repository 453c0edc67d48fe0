/*
 * Stand-in for AppsFlyer's SDK entry (com.appsflyer.AppsFlyerLib): a singleton that keeps the dev
 * key, device ids, the application it tracks and every event handed to it, so a run can read them
 * back. Nothing is sent anywhere, so no conversion data comes back and the listener is not kept.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    /** One tracked event: its name and a copy of its values. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String devKey;
    public String imei;
    public String androidId;
    public Application trackedApplication;
    public String uninstallToken;
    public final List<Event> events = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener) {
        devKey = key;
        return this;
    }

    public void setImeiData(String data) {
        imei = data;
    }

    public void setAndroidIdData(String data) {
        androidId = data;
    }

    public void startTracking(Application application) {
        trackedApplication = application;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, new HashMap<>(eventValues)));
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }
}
