/*
 * Wraps a java.util.logging logger and maps the project's levels onto it: debug to FINE, info to
 * INFO, warn to WARNING and error to SEVERE. Every public method goes through log.
 */
package com.lanrarix.util.logging;

import java.util.logging.Level;

/**
 * The project's logger: debug, info, warn and error, each with an optional throwable.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(Level.FINE, message, t);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    /**
     * A Throwable passed alone is also logged as the thrown object, so its stack trace is
     * recorded.
     */
    public void error(Object message) {
        log(Level.SEVERE, message, message instanceof Throwable ? (Throwable) message : null);
    }

    public void error(Object message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    private void log(Level level, Object message, Throwable t) {
        // The level is checked first, so a disabled level skips String.valueOf; a null message
        // logs as "null".
        if (delegate.isLoggable(level)) {
            delegate.log(level, String.valueOf(message), t);
        }
    }
}
