package com.lanrarix.web.service.common;

import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;
import com.lanrarix.web.service.rest.ResponseBuilder;
import com.lanrarix.web.service.rest.RestResponse;

import java.io.File;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The outcome of a render: a RenderError, or a RenderResponse holding the document.
 */
public abstract class RenderResult {

    private final String requestId;

    protected RenderResult(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public abstract boolean hasError();

    public boolean isTransient() {
        return false;
    }

    public boolean isClientError() {
        return false;
    }

    public String getMessage() {
        return getShortMessage();
    }

    public abstract String getShortMessage();

    public abstract String getLongMessage();

    public Throwable getThrowable() {
        return null;
    }

    public long getPageCount() {
        return 0;
    }

    /**
     * @return the document to stream back, or null
     */
    public File getResultFile() {
        return null;
    }

    public String getOutputName() {
        return null;
    }

    public int getDocumentErrorCount() {
        return 0;
    }

    /**
     * Adds this result's headers to a streamed answer.
     */
    public void addHeaders(Response.ResponseBuilder builder) {
    }

    /**
     * Answers in JSON or XML with the given headers; an error is audited, a document released.
     */
    public Response toResponse(boolean isJSON, long userId, AuditArea area, String urid, String[][] headers) {
        RestResponse response = ResponseBuilder.forStatus(hasError()
                ? (isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR) : Response.Status.OK)
                .setShortMsg(getShortMessage()).setLongMsg(getLongMessage()).setRequestId(requestId).setHeaders(headers);
        if (hasError()) {
            response.recordError(userId, area, urid);
        }
        release(this);
        return response.buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
    }

    /**
     * Deletes what the result holds; null is ignored.
     */
    public static void release(RenderResult result) {
        if (result != null) {
            result.release();
        }
    }

    protected void release() {
    }
}
