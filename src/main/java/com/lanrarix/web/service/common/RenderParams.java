/*
 * Holds the fixed set of parameter names a render request recognises and answers whether a given
 * name is among them.
 */
package com.lanrarix.web.service.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The names a render request may carry.
 */
public class RenderParams {

    /**
     * LinkedHashSet keeps the listed order for names(), and the unmodifiable wrapper stops callers
     * of names() from changing the set. Lookups are case-sensitive.
     */
    private static final Set<String> NAMES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            "accessKey", "templateName", "outputName", "storeTo", "data", "outputFormat", "isSystemTemplate",
            "compressSingleFormat", "billingKey", "devMode", "requestId", "mailSubject", "mailBodyHtml", "mailBodyText",
            "mailNoZipAttachments", "sourceId", "stylesInText", "passwordProtect", "pdfArchiveMode", "pdfWatermark",
            "pdfTagged", "ignoreUnknownParams", "tags", "streamResultInResponse")));

    public static boolean isKnown(String name) {
        return NAMES.contains(name);
    }

    public static Set<String> names() {
        return NAMES;
    }
}
