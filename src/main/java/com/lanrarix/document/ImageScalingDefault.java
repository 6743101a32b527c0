package com.lanrarix.document;

/**
 * How an image placed in a template's picture is sized.
 */
public enum ImageScalingDefault {
    /** The image fills the picture's box in the template. */
    SYSTEM_SETTINGS("system");

    private final String value;

    ImageScalingDefault(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
