package com.lanrarix.template.store;

/**
 * A store that can name the root its templates are kept under.
 */
public interface TemplateRootContextSupplier {

    String getRootContext();
}
