/*
 * Holds the format list that DestinationWriter.formatsFor picks for one destination: its own
 * formats, or else the request's, and only when not empty.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;

import java.util.List;

/**
 * The formats one destination receives.
 */
public class DestinationFormats {

    private final List<ConversionFormat> formats;

    public DestinationFormats(List<ConversionFormat> formats) {
        this.formats = formats;
    }

    public List<ConversionFormat> getFormats() {
        return formats;
    }
}
