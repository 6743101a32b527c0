package com.lanrarix.document.converter;

/**
 * The formats a document can be rendered to. DOCX is the populated template itself; the others
 * are made from it by the converter.
 */
public enum ConversionFormat {
    DOCX("docx", null, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    PDF("pdf", "pdf:writer_pdf_Export", "application/pdf"),
    ODT("odt", "odt:writer8", "application/vnd.oasis.opendocument.text"),
    DOC("doc", "doc:MS Word 97", "application/msword"),
    RTF("rtf", "rtf:Rich Text Format", "application/rtf");

    private final String extension;
    private final String converterFilter;
    private final String mimeType;

    ConversionFormat(String extension, String converterFilter, String mimeType) {
        this.extension = extension;
        this.converterFilter = converterFilter;
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * @return the converter's --convert-to value, or null for DOCX
     */
    public String getConverterFilter() {
        return converterFilter;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the format with the name or extension (any case), or null when there is none
     */
    public static ConversionFormat forName(String name) {
        for (ConversionFormat f : values()) {
            if (f.extension.equalsIgnoreCase(name.trim())) {
                return f;
            }
        }
        return null;
    }
}
