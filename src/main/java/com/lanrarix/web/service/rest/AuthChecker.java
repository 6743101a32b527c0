package com.lanrarix.web.service.rest;

import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import java.util.Arrays;

import javax.ws.rs.core.HttpHeaders;

/**
 * Refuses the callers the service.blockedCallers setting lists (comma separated): each entry is
 * matched with the caller's address as X-Forwarded-For gives it, and with its User-Agent.
 */
public class AuthChecker {

    public static boolean isBlocked(HttpHeaders headers, AuditArea area, Logger logger) {
        String[] blocked = ServiceProperties.getStringSplit("service.blockedCallers", "", ",");
        String forwarded = headers.getRequestHeaders().getFirst("X-Forwarded-For");
        String caller = forwarded == null ? null : forwarded.split(",")[0].trim();
        String agent = headers.getRequestHeaders().getFirst("User-Agent");
        for (String entry : blocked) {
            if (!entry.trim().isEmpty() && Arrays.asList(caller, agent).contains(entry.trim())) {
                logger.warn("Refused caller [" + entry.trim() + "] in area " + area);
                return true;
            }
        }
        return false;
    }
}
