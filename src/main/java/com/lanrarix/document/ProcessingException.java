package com.lanrarix.document;

/**
 * A template could not be populated or converted.
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
