package com.lanrarix.platform.settings;

import com.lanrarix.document.ImageScalingDefault;

/**
 * A tenant's image settings.
 */
public class ScalingSettings {

    private final ImageScalingDefault defaultScaling;

    public ScalingSettings(ImageScalingDefault defaultScaling) {
        this.defaultScaling = defaultScaling;
    }

    /**
     * @return how images are sized by default, or null to leave it to the system
     */
    public ImageScalingDefault getDefaultScaling() {
        return defaultScaling;
    }
}
