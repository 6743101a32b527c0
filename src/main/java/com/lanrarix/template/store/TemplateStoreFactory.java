package com.lanrarix.template.store;

import java.io.File;

/**
 * The process's own template store: processed templates in the folder the template.store.location
 * setting names (default: lanrarix-templates in the temporary folder). Local templates are processed
 * into it, and in cloud mode it caches the templates fetched from S3.
 */
public class TemplateStoreFactory {

    private static TemplateStore store;

    public static File getStoreFolder() {
        return new File(System.getProperty("template.store.location",
                new File(System.getProperty("java.io.tmpdir"), "lanrarix-templates").getPath()));
    }

    public static synchronized TemplateStore getStore() {
        if (store == null) {
            store = new FileTemplateStore(getStoreFolder(), null);
        }
        return store;
    }
}
