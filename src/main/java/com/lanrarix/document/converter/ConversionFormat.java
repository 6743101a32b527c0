package com.lanrarix.document.converter;

/**
 * The formats a document can be rendered to. DOCX is the populated template itself; the others
 * are made from it by the converter.
 */
public enum ConversionFormat {
    DOCX("docx", null),
    PDF("pdf", "pdf:writer_pdf_Export"),
    ODT("odt", "odt:writer8"),
    DOC("doc", "doc:MS Word 97"),
    RTF("rtf", "rtf:Rich Text Format");

    private final String extension;
    private final String converterFilter;

    ConversionFormat(String extension, String converterFilter) {
        this.extension = extension;
        this.converterFilter = converterFilter;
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
