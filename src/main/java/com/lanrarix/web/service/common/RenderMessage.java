package com.lanrarix.web.service.common;

/**
 * A note about a render for its caller, such as where a document was sent.
 */
public class RenderMessage {

    private final String text;

    public RenderMessage(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderMessage && text.equals(((RenderMessage) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
