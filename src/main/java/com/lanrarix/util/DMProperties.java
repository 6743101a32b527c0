package com.lanrarix.util;

/**
 * Reads the service's settings, which the start copies into the system properties.
 */
public class DMProperties {

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(System.getProperty(key));
    }
}
