package com.lanrarix.template.population;

/**
 * The data a template is populated from: named strings, and nested providers.
 */
public interface DataProvider {

    /**
     * @return the string value of the key, or null when there is none
     */
    String getString(String key);
}
