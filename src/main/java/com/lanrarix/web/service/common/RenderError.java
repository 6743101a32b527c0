package com.lanrarix.web.service.common;

/**
 * A render that failed, with its error code.
 */
public class RenderError extends RenderResult {

    private final Throwable throwable;
    private final String message;
    private final String code;
    private final boolean clientError;

    /**
     * @param clientError whether the caller is answered with a client error (400) and may retry;
     *                    otherwise a server error (500)
     */
    public RenderError(Throwable throwable, String message, String code, boolean clientError, String requestId) {
        super(requestId);
        this.throwable = throwable;
        this.message = message;
        this.code = code;
        this.clientError = clientError;
    }

    @Override
    public boolean hasError() {
        return true;
    }

    @Override
    public boolean isTransient() {
        return clientError;
    }

    @Override
    public boolean isClientError() {
        return clientError;
    }

    @Override
    public String getShortMessage() {
        return message;
    }

    @Override
    public String getLongMessage() {
        return "Error " + code + ": " + message;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }
}
