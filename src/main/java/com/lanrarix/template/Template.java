package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.FileUtilities;

import java.io.File;

/**
 * A processed template ready to populate: a temporary copy of the store's file, deleted by
 * cleanup.
 */
public class Template {

    private final File file;
    private final TemplateAnalysis analysis;

    public Template(File file, TemplateAnalysis analysis) {
        this.file = file;
        this.analysis = analysis;
    }

    public File getFile() {
        return file;
    }

    public TemplateAnalysis getAnalysis() {
        return analysis;
    }

    public void cleanup() {
        FileUtilities.delete(file);
    }
}
