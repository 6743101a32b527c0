package com.lanrarix.document.converter;

/**
 * A conversion failed.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean dueToServiceFailure;

    /**
     * @param dueToServiceFailure true when the converter itself failed (such as a time-out), not the
     *                            document
     */
    public ConversionException(String message, boolean dueToServiceFailure) {
        super(message);
        this.dueToServiceFailure = dueToServiceFailure;
    }

    public boolean isDueToServiceFailure() {
        return dueToServiceFailure;
    }
}
