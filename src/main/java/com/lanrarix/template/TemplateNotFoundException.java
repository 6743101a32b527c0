package com.lanrarix.template;

import java.io.IOException;

/**
 * The store has no template under the identifier.
 */
public class TemplateNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    public TemplateNotFoundException(String message) {
        super(message);
    }
}
