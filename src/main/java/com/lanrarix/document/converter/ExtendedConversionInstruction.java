package com.lanrarix.document.converter;

/**
 * A conversion instruction that also says how DOCX templates are processed.
 */
public class ExtendedConversionInstruction extends ConversionInstruction {

    private boolean forceInternalConverterForDocXTemplates;

    public boolean isForceInternalConverterForDocXTemplates() {
        return forceInternalConverterForDocXTemplates;
    }

    /**
     * @param force true to process a DOCX template as it is, without the converter's DOCX round trip
     */
    public void setForceInternalConverterForDocXTemplates(boolean force) {
        this.forceInternalConverterForDocXTemplates = force;
    }
}
