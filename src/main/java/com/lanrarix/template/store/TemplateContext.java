package com.lanrarix.template.store;

/**
 * A folder of templates, such as "/invoices".
 */
public class TemplateContext {

    private final String path;

    public TemplateContext(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
