package com.lanrarix.template;

/**
 * A template is already stored under the identifier.
 */
public class TemplateAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateAlreadyExistsException(String message) {
        super(message);
    }
}
