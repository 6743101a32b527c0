package com.lanrarix.template.analysis;

/**
 * What processing learnt about a template, kept beside it in the store.
 */
public class TemplateAnalysis {

    private String originalMD5;
    private boolean tableWithMergedNonBreakingRows;
    private boolean processedAllowingPaddedFields;
    private boolean processedWithExternalConverter;
    private String fieldPrefix = "<<";
    private String fieldSuffix = ">>";

    public String getOriginalMD5() {
        return originalMD5;
    }

    public void setOriginalMD5(String originalMD5) {
        this.originalMD5 = originalMD5;
    }

    /**
     * @return whether a table row that may not break across pages holds a vertically merged cell
     */
    public boolean hasTableWithMergedNonBreakingRows() {
        return tableWithMergedNonBreakingRows;
    }

    public void setTableWithMergedNonBreakingRows(boolean value) {
        this.tableWithMergedNonBreakingRows = value;
    }

    public boolean getProcessedAllowingPaddedFields() {
        return processedAllowingPaddedFields;
    }

    public void setProcessedAllowingPaddedFields(boolean value) {
        this.processedAllowingPaddedFields = value;
    }

    public boolean getProcessedWithExternalConverter() {
        return processedWithExternalConverter;
    }

    public void setProcessedWithExternalConverter(boolean value) {
        this.processedWithExternalConverter = value;
    }

    /**
     * @return the text that opens a field in this template
     */
    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public void setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
    }

    public String getFieldSuffix() {
        return fieldSuffix;
    }

    public void setFieldSuffix(String fieldSuffix) {
        this.fieldSuffix = fieldSuffix;
    }
}
