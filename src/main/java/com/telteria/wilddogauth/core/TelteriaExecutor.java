/*
 * A lazily created singleton Executor that queues each Runnable on a Handler bound to the main
 * looper.
 */
package com.telteria.wilddogauth.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs listener callbacks on the main thread.
 */
public class TelteriaExecutor implements Executor {

    private static TelteriaExecutor instance;

    /**
     * Bound to the main looper, so the instance can be created from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TelteriaExecutor() {
    }

    public static synchronized TelteriaExecutor getInstance() {
        if (instance == null) {
            instance = new TelteriaExecutor();
        }
        return instance;
    }

    @Override
    public void execute(Runnable runnable) {
        // Always queued, never run inline, even when called on the main thread.
        handler.post(runnable);
    }
}
