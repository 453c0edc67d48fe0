/*
 * Singleton that holds a FirebaseAnalytics handle and a stored FCM token string. init must run
 * before log, because log uses the analytics field that only init assigns. The token is just
 * stored and returned; nothing here sends it anywhere.
 */
package com.fennetra.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PluginFirebase extends PluginBase{

    private static PluginFirebase instance = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    private PluginFirebase() {}
    private String fcmToken = "";
    public static synchronized PluginFirebase getInstance() {
        if (null == instance) {
            instance = new PluginFirebase();
        }
        return instance;
    }
    public void setFCMToken(String token){
        fcmToken = token;
    }
    public String getFCMToken(){
        return fcmToken;
    }
    @Override
    public void init(final Activity activity) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

    }

    public void log(String name, String value) {
        Bundle bundle = new Bundle();
        // Every event carries its value under the single key "param", so log("level", "5") sends
        // the event "level" with param=5.
        bundle.putString("param", value);
        mFirebaseAnalytics.logEvent(name, bundle);
    }
}
