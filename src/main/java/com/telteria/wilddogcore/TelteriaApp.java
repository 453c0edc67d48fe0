/*
 * Keeps a process-wide registry of configured apps in a static map guarded by the class lock.
 * initializeApp always registers under "[DEFAULT]", replacing any earlier default. getInstance
 * looks an app up by name and throws when none exists.
 */
package com.telteria.wilddogcore;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One configured Telteria app: its name, the application context and its options. Apps are kept
 * by name; initializeApp sets up the default one (again, if called again).
 */
public class TelteriaApp {

    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    /**
     * Shared across threads; every read and write happens inside a static synchronized method.
     */
    private static final Map<String, TelteriaApp> apps = new HashMap<>();

    private final String name;
    private final Context applicationContext;
    private final TelteriaOptions telteriaOptions;

    private TelteriaApp(String name, Context applicationContext, TelteriaOptions telteriaOptions) {
        this.name = name;
        this.applicationContext = applicationContext;
        this.telteriaOptions = telteriaOptions;
    }

    public static synchronized TelteriaApp initializeApp(Context context, TelteriaOptions telteriaOptions) {
        // Stores the application context, not the one passed in, so an Activity handed here is not
        // kept alive by the app.
        TelteriaApp app = new TelteriaApp(DEFAULT_APP_NAME, context.getApplicationContext(), telteriaOptions);
        // Replaces any earlier default; TelteriaApp objects obtained before keep their old
        // options.
        apps.put(DEFAULT_APP_NAME, app);
        return app;
    }

    public static TelteriaApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static synchronized TelteriaApp getInstance(String name) {
        TelteriaApp app = apps.get(name);
        if (app == null) {
            // Reached by getInstance() when initializeApp has not run yet, or by any name never
            // registered.
            throw new IllegalStateException("TelteriaApp with name " + name + " doesn't exist, call TelteriaApp.initializeApp first");
        }
        return app;
    }

    public String getName() {
        return name;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public TelteriaOptions getTelteriaOptions() {
        return telteriaOptions;
    }
}
