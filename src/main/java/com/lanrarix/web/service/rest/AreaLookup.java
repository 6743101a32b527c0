package com.lanrarix.web.service.rest;

import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;

/**
 * Finds a resource's audit area from its @Audited annotation.
 */
public class AreaLookup {

    public static AuditArea forClass(Class<?> resource) {
        return resource.getAnnotation(Audited.class).area();
    }
}
