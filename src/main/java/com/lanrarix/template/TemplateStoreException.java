package com.lanrarix.template;

/**
 * Raised by a template store.
 */
public class TemplateStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateStoreException(String message) {
        super(message);
    }
}
