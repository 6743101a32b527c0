package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.web.service.common.RenderError;
import com.lanrarix.web.service.common.RenderMessage;
import com.lanrarix.web.service.common.ServiceRenderRequest;

import java.io.File;
import java.util.List;

/**
 * Where a rendered document goes. This base destination is the answer to the request itself: it
 * takes the request's formats and delivers nothing.
 */
public class OutputDestination {

    private final String name;
    private final List<ConversionFormat> formats;

    /**
     * @param formats the formats the destination wants, or null for the request's
     */
    public OutputDestination(String name, List<ConversionFormat> formats) {
        this.name = name;
        this.formats = formats;
    }

    public String getName() {
        return name;
    }

    public List<ConversionFormat> getFormats() {
        return formats;
    }

    public boolean isBundle() {
        return false;
    }

    public boolean isEmail() {
        return false;
    }

    /**
     * Delivers the documents made for this destination.
     *
     * @return null when delivered, else the error
     */
    public RenderError deliver(List<File> content, ServiceRenderRequest request, ApiSession user,
            List<RenderMessage> messages) {
        return null;
    }

    /**
     * @return what the delivery has to tell the caller, or null
     */
    public List<RenderMessage> getMessages() {
        return null;
    }
}
