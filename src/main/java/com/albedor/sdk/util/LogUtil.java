package com.albedor.sdk.util;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

/**
 * Sets up the orhanobut Logger: logcat output, and the disk log, only in debug builds.
 */
public class LogUtil {
    private static final String TAG = "FenneTra";

    /**
     * Replaces any adapters from an earlier init, so a repeated init does not print twice.
     */
    public static void init(final boolean isDebug) {
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter(PrettyFormatStrategy.newBuilder().tag(TAG).build()) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return isDebug;
            }
        });
    }

    /**
     * Call after init; the disk log is written under external storage's "logger" folder.
     */
    public static void init_disklog(boolean isDebug) {
        if (isDebug) {
            Logger.addLogAdapter(new DiskLogAdapter());
        }
    }
}
