package com.lanrarix.util.logging;

/**
 * Hands out the project's loggers, one per class, over java.util.logging.
 */
public class LogManager {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
