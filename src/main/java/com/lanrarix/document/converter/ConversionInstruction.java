/*
 * Carries the formats and PDF options of a render as set through bean accessors. DocumentProcessor
 * reads the formats, and LibreOfficeConverter.convertTo turns the PDF settings into converter
 * options.
 */
package com.lanrarix.document.converter;

/**
 * The formats a render produces and the options of its PDF.
 */
public class ConversionInstruction {

    /**
     * Starts empty; the renderer treats an empty or null array as DOCX only.
     */
    private ConversionFormat[] conversionFormats = new ConversionFormat[0];
    /**
     * 0, the default, leaves the Quality option out of the converter's options.
     */
    private int pdfImageCompressionQuality;
    /**
     * Null or empty means the PDF is not encrypted.
     */
    private String pdfPassword;
    private String pdfWatermark;
    /**
     * Makes the converter options set SelectPdfVersion to 2.
     */
    private boolean pdfArchiveMode;
    private boolean pdfTagged;

    public ConversionFormat[] getConversionFormats() {
        return conversionFormats;
    }

    public void setConversionFormats(ConversionFormat[] conversionFormats) {
        this.conversionFormats = conversionFormats;
    }

    public int getPdfImageCompressionQuality() {
        return pdfImageCompressionQuality;
    }

    /**
     * @param quality JPEG quality of the PDF's images, 1 to 100; 0 leaves the converter's default
     */
    public void setPdfImageCompressionQuality(int quality) {
        this.pdfImageCompressionQuality = quality;
    }

    public String getPdfPassword() {
        return pdfPassword;
    }

    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }

    public String getPdfWatermark() {
        return pdfWatermark;
    }

    public void setPdfWatermark(String pdfWatermark) {
        this.pdfWatermark = pdfWatermark;
    }

    public boolean isPdfArchiveMode() {
        return pdfArchiveMode;
    }

    public void setPdfArchiveMode(boolean pdfArchiveMode) {
        this.pdfArchiveMode = pdfArchiveMode;
    }

    public boolean isPdfTagged() {
        return pdfTagged;
    }

    public void setPdfTagged(boolean pdfTagged) {
        this.pdfTagged = pdfTagged;
    }
}
