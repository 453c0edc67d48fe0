package com.telteria.wilddogauth.common;

/**
 * Sink of the client's log messages.
 */
public interface Logger {

    /**
     * In rising order of severity; NONE logs nothing.
     */
    enum Level {
        DEBUG, INFO, WARN, ERROR, NONE
    }

    void onLogMessage(Level level, String tag, String message, long msTimestamp);

    Level getLogLevel();
}
