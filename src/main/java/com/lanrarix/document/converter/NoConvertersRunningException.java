package com.lanrarix.document.converter;

/**
 * No converter is available to convert with.
 */
public class NoConvertersRunningException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoConvertersRunningException(String message) {
        super(message);
    }
}
