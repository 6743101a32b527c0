/*
 * Typed readers over the system properties, so each lookup sees what the start copied in from the
 * settings file.
 */
package com.lanrarix.web.service.init;

/**
 * The service's settings, read from the system properties that the start fills from its settings
 * file.
 */
public class ServiceProperties {

    public static final String CAPTURE_BUCKET = "s3.captureBucket";

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        // Null or blank gives the default; any other text is true only for "true" in any case, so
        // "yes" reads as false.
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static String[] getStringSplit(String key, String defaultValue, String separator) {
        String value = System.getProperty(key, defaultValue);
        // The separator is quoted, so "," or "|" splits literally; a missing key with a null
        // default gives null.
        return value == null ? null : value.split(java.util.regex.Pattern.quote(separator));
    }

    public static String getCaptureBucket() {
        return System.getProperty(CAPTURE_BUCKET);
    }
}
