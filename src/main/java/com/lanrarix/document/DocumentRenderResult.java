package com.lanrarix.document;

/**
 * The outcome of a render: its page count and the fields left without data.
 */
public class DocumentRenderResult {

    private final long documentPageCount;
    private final int documentErrorCount;

    public DocumentRenderResult(long documentPageCount, int documentErrorCount) {
        this.documentPageCount = documentPageCount;
        this.documentErrorCount = documentErrorCount;
    }

    public long getDocumentPageCount() {
        return documentPageCount;
    }

    public int getDocumentErrorCount() {
        return documentErrorCount;
    }

    public boolean isErrorsDetectedInDocument() {
        return documentErrorCount > 0;
    }
}
