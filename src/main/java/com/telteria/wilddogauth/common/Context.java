package com.telteria.wilddogauth.common;

import com.telteria.wilddogauth.android.AndroidPlatform;
import com.telteria.wilddogauth.cache.CredentialStore;

/**
 * The client's runtime settings. freeze() builds the platform from the Android context given to
 * setAndroidContext, and from it the logger and the credential store.
 */
public class Context {

    private static final String SESSION_PERSISTENCE_KEY = "default";

    private static final Logger.Level LOG_LEVEL = Logger.Level.INFO;

    private static android.content.Context androidContext;

    private Logger logger;
    private CredentialStore credentialStore;

    public static synchronized void setAndroidContext(android.content.Context context) {
        androidContext = context;
    }

    public void freeze() {
        Platform platform = new AndroidPlatform(androidContext);
        logger = platform.newLogger(this, LOG_LEVEL, null);
        credentialStore = platform.newCredentialStore(this);
    }

    public CredentialStore getCredentialStore() {
        return credentialStore;
    }

    public LogWrapper getLogger(String component) {
        return new LogWrapper(logger, component);
    }

    public String getSessionPersistenceKey() {
        return SESSION_PERSISTENCE_KEY;
    }
}
