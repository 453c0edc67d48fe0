/*
 * Binds a Logger to one component name and stamps each message with the current wall-clock time
 * before handing it on.
 */
package com.telteria.wilddogauth.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A Logger bound to one component name, used as the log tag.
 */
public class LogWrapper {

    private final Logger logger;
    private final String component;

    public LogWrapper(Logger logger, String component) {
        this.logger = logger;
        this.component = component;
    }

    public boolean logsDebug() {
        // True only when the logger's minimum level is DEBUG, the lowest, so callers can skip
        // building debug text otherwise.
        return logger.getLogLevel().ordinal() <= Logger.Level.DEBUG.ordinal();
    }

    public void debug(String message) {
        logger.onLogMessage(Logger.Level.DEBUG, component, message, System.currentTimeMillis());
    }

    public void warn(String message, Throwable e) {
        // The full stack trace follows the message after a newline, so e must not be null.
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        logger.onLogMessage(Logger.Level.WARN, component, message + "\n" + trace, System.currentTimeMillis());
    }
}
