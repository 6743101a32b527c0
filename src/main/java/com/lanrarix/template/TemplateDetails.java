package com.lanrarix.template;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * What a store holds about one stored template.
 */
public class TemplateDetails {

    private final TemplateIdentifier identifier;

    public TemplateDetails(TemplateIdentifier identifier) {
        this.identifier = identifier;
    }

    public TemplateIdentifier getIdentifier() {
        return identifier;
    }
}
