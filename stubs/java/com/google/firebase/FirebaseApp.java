/*
 * Stand-in for FirebaseApp (com.google.firebase): the default app of the process, holding the
 * application context that the Firebase Auth stand-in keeps its signed-in user in.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /** Makes (or, for another application, remakes) the default app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        if (sDefault == null || sDefault.mContext != app) {
            sDefault = new FirebaseApp(app);
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
