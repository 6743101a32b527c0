package com.lanrarix.web.service.rest.render.stats;

import com.lanrarix.usage.UsageMetrics;

/**
 * The usage figures kept per API key.
 */
public class RenderCountLookup {

    public static String pageCountKey(String apiKey) {
        return UsageMetrics.keyFor("API_KEY_PAGES", apiKey);
    }

    public static String renderCountKey(String apiKey) {
        return UsageMetrics.keyFor("API_KEY_RENDERS", apiKey);
    }
}
