/*
 * Supplies the Android pieces behind the SDK's Platform interface: a main-thread event target, an
 * Android logger, a user agent built from the SDK level, plain background threads and an Android
 * credential store. The constructor keeps only the application context, and the credential store
 * is built from it.
 */
package com.telteria.wilddogauth.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telteria.wilddogauth.cache.CredentialStore;
import com.telteria.wilddogauth.common.EventTarget;
import com.telteria.wilddogauth.common.Logger;
import com.telteria.wilddogauth.common.Platform;

import java.util.List;

public class AndroidPlatform implements Platform {

    private final Context applicationContext;

    public AndroidPlatform(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained by this
        // object.
        this.applicationContext = context.getApplicationContext();
    }

    @Override
    public EventTarget newEventTarget(com.telteria.wilddogauth.common.Context ctx) {
        return new AndroidEventTarget();
    }

    @Override
    public Logger newLogger(com.telteria.wilddogauth.common.Context ctx, Logger.Level level, List enabledLoggingComponents) {
        return new AndroidLogger(level, enabledLoggingComponents);
    }

    @Override
    public String getUserAgent(com.telteria.wilddogauth.common.Context ctx) {
        // For example, API level 30 yields "30/Android".
        return Build.VERSION.SDK_INT + "/Android";
    }

    @Override
    public void runBackgroundTask(com.telteria.wilddogauth.common.Context ctx, final Runnable r) {
        // Each call starts a new, unpooled thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    Log.e("Telteria", "An unexpected error occurred. Please contact support@vendor.example. Details: " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
    }

    @Override
    public String getPlatformVersion() {
        return "android-2.0.2";
    }

    @Override
    public CredentialStore newCredentialStore(com.telteria.wilddogauth.common.Context ctx) {
        return new AndroidCredentialStore(applicationContext);
    }
}
