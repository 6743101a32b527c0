package com.lanrarix.platform.settings;

import com.lanrarix.document.ImageScalingDefault;

/**
 * Reads a tenant's image settings: the setting image.scaling.TENANT, else image.scaling, names an
 * ImageScalingDefault.
 */
public class ScalingSettingsLoader {

    public static ScalingSettings load(Long tenantId) {
        String value = System.getProperty("image.scaling." + tenantId, System.getProperty("image.scaling"));
        return new ScalingSettings(value == null ? null : ImageScalingDefault.valueOf(value));
    }
}
