package com.lanrarix.web.service.rest;

import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The audit area a REST resource's records are filed under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Audited {

    AuditArea area();
}
