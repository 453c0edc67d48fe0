/*
 * Filters the client's log messages by level, then by tag, and passes the survivors to the
 * android.util.Log call that matches the level.
 */
package com.telteria.wilddogauth.android;

import android.util.Log;

import com.telteria.wilddogauth.common.Logger;

import java.util.List;

/**
 * Writes the client's log to android.util.Log, from the given level up; when a list of
 * components is given, only for those tags.
 */
public class AndroidLogger implements Logger {

    private final Level minLevel;
    private final List enabledComponents;

    public AndroidLogger(Level level, List enabledComponents) {
        this.minLevel = level;
        this.enabledComponents = enabledComponents;
    }

    @Override
    public Level getLogLevel() {
        return minLevel;
    }

    @Override
    public void onLogMessage(Level level, String tag, String message, long msTimestamp) {
        // Compares positions in Logger.Level's declared order: with minLevel INFO, a DEBUG message
        // (ordinal 0 < 1) is dropped, and WARN (2) passes.
        if (level.ordinal() < minLevel.ordinal()) {
            return;
        }
        // A null list lets every tag through; otherwise the tag must be in the list.
        if (enabledComponents != null && !enabledComponents.contains(tag)) {
            return;
        }
        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            // Catches ERROR and any message logged at NONE, both of which go to Log.e.
            default:
                Log.e(tag, message);
                break;
        }
    }
}
