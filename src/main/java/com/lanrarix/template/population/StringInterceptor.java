package com.lanrarix.template.population;

/**
 * Visited with every string value of a data provider.
 */
public interface StringInterceptor {

    /**
     * @param provider the provider holding the value
     * @return true when the value was handled
     */
    boolean process(String name, String value, MutableDataProvider provider) throws StringInterceptorException;
}
