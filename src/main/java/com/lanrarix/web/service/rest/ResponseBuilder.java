package com.lanrarix.web.service.rest;

import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Starts the answers of the REST layer.
 */
public class ResponseBuilder {

    public static RestResponse forStatus(Response.Status status) {
        return new RestResponse().setStatus(status);
    }

    /**
     * The answer to a request that is not served over a secure connection, audited.
     */
    public static Response errorResponse(boolean isJSON, String accessKey, AuditArea area) {
        return refuse(isJSON, accessKey, area, "A secure connection is required");
    }

    /**
     * The answer to a refused caller, audited.
     */
    public static Response errorResponse(boolean isJSON, String accessKey, AuditArea area, HttpHeaders headers) {
        return refuse(isJSON, accessKey, area, "Request refused");
    }

    private static Response refuse(boolean isJSON, String accessKey, AuditArea area, String message) {
        return forStatus(Response.Status.FORBIDDEN).setShortMsg(message).recordErrorByAccessKey(accessKey, area, null)
                .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
    }
}
