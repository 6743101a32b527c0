package com.lanrarix.connector.config;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * Where a cloud render's template comes from: its owner (a user id, or "system" for the shared
 * templates) and its name.
 */
public class SourceContext {

    private final String owner;
    private final String templateName;

    public SourceContext(String owner, String templateName) {
        this.owner = owner;
        this.templateName = templateName;
    }

    public String getOwner() {
        return owner;
    }

    public TemplateIdentifier getIdentifier() {
        return new TemplateIdentifier("/" + owner + "/" + (templateName.startsWith("/") ? templateName.substring(1) : templateName));
    }
}
