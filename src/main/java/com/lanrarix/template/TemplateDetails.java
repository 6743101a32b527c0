package com.lanrarix.template;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * What a store holds about one stored template.
 */
public class TemplateDetails {

    private final TemplateIdentifier identifier;
    private final long storedTime;

    public TemplateDetails(TemplateIdentifier identifier, long storedTime) {
        this.identifier = identifier;
        this.storedTime = storedTime;
    }

    public TemplateIdentifier getIdentifier() {
        return identifier;
    }

    public long getStoredTime() {
        return storedTime;
    }
}
