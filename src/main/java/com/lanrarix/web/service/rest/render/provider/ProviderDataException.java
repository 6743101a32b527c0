package com.lanrarix.web.service.rest.render.provider;

/**
 * The provider-specific data of a form could not be read.
 */
public class ProviderDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProviderDataException(String message) {
        super(message);
    }
}
