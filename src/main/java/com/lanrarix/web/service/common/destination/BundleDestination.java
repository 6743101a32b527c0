package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;

import java.util.List;

/**
 * A bundle: one zip of the destination's formats, which the e-mails after it attach.
 */
public class BundleDestination extends OutputDestination {

    public BundleDestination(List<ConversionFormat> formats) {
        super("bundle", formats);
    }

    @Override
    public boolean isBundle() {
        return true;
    }

    public boolean isSingleBundle() {
        return true;
    }
}
