package com.fennetra.main;

import android.app.Application;

/**
 * The app's Application; getInstance gives it to code that has no context at hand.
 */
public class MApplication extends Application {
    private static MApplication instance;

    public static MApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
