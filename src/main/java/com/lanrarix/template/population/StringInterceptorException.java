package com.lanrarix.template.population;

/**
 * Raised by a StringInterceptor to stop the visit.
 */
public class StringInterceptorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param fatal whether the value makes the data unusable
     */
    public StringInterceptorException(String message, boolean fatal) {
        super(message);
    }
}
