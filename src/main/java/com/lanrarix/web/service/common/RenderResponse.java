/*
 * A successful render whose document comes from its DestinationWriter on demand. getResultFile,
 * getOutputName and release all go through the writer, and release closes it. toResponse releases
 * the result, so the file must be taken before that. The delivery messages become both the long
 * message and the response headers.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.web.service.common.destination.DestinationWriter;
import com.lanrarix.web.service.common.destination.DestinationWriter.DestinationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * A render that succeeded: the document in the request's formats, and the messages of its
 * deliveries.
 */
public class RenderResponse extends RenderResult {

    private final DestinationWriter writer;
    private final long pageCount;
    private final List<RenderMessage> messages;
    private final boolean errorsDetected;

    public RenderResponse(DestinationWriter writer, String requestId, long pageCount, List<RenderMessage> messages,
            boolean errorsDetected) {
        super(requestId);
        this.writer = writer;
        this.pageCount = pageCount;
        this.messages = messages;
        this.errorsDetected = errorsDetected;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public String getShortMessage() {
        return "Render succeeded";
    }

    @Override
    public String getLongMessage() {
        // With no messages the long message is null; otherwise it is the list's text, so two
        // messages A and B give "[A, B]".
        return messages.isEmpty() ? null : messages.toString();
    }

    @Override
    public long getPageCount() {
        return pageCount;
    }

    @Override
    public File getResultFile() {
        try {
            return writer.getResultFile();
        } catch (IOException | DestinationException e) {
            // Checked failures from the writer become an unchecked IllegalStateException, because
            // the overridden method declares no checked exceptions.
            throw new IllegalStateException("Unable to produce the result: " + e.getMessage(), e);
        }
    }

    @Override
    public String getOutputName() {
        // Each call asks the writer for the result file again.
        return getResultFile().getName();
    }

    @Override
    public int getDocumentErrorCount() {
        // Only whether errors were found is recorded, so the count is 0 or 1, never the real
        // number.
        return errorsDetected ? 1 : 0;
    }

    @Override
    public void addHeaders(Response.ResponseBuilder builder) {
        for (RenderMessage message : messages) {
            // One header per message, all under the same name, in list order.
            builder.header("X-Lanrarix-Message", message.toString());
        }
    }

    @Override
    protected void release() {
        writer.close();
    }
}
