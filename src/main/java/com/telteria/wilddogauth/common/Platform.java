package com.telteria.wilddogauth.common;

import com.telteria.wilddogauth.cache.CredentialStore;

import java.util.List;

/**
 * What the client needs from the system it runs on.
 */
public interface Platform {

    EventTarget newEventTarget(Context ctx);

    Logger newLogger(Context ctx, Logger.Level level, List enabledLoggingComponents);

    String getUserAgent(Context ctx);

    void runBackgroundTask(Context ctx, Runnable r);

    String getPlatformVersion();

    CredentialStore newCredentialStore(Context ctx);
}
