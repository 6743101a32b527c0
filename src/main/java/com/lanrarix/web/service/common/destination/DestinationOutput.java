package com.lanrarix.web.service.common.destination;

import java.io.File;
import java.util.List;

/**
 * The files made for one destination: a document a format, or one zip.
 */
public class DestinationOutput {

    private final List<File> content;

    public DestinationOutput(List<File> content) {
        this.content = content;
    }

    public List<File> getContent() {
        return content;
    }
}
