package com.lanrarix.web.service.common;

import com.lanrarix.connector.config.SourceContext;
import com.lanrarix.remote.storage.DownloadedFile;
import com.lanrarix.template.store.FileTemplateStore;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * A template fetched from S3, to be processed into the process's template store.
 */
public class TemplateDownload {

    private static final Logger logger = LogManager.getLogger(TemplateDownload.class);

    private final SourceContext sourceContext;
    private final DownloadedFile downloadedFile;
    private final boolean allowPaddedFields;

    public TemplateDownload(SourceContext sourceContext, DownloadedFile downloadedFile, boolean allowPaddedFields) {
        this.sourceContext = sourceContext;
        this.downloadedFile = downloadedFile;
        this.allowPaddedFields = allowPaddedFields;
    }

    /**
     * @return the store the template is processed into: the process's template store, with padded
     *         fields allowed or not as this download requires
     */
    public TemplateStore createStore() {
        logger.info("Storing " + downloadedFile.getLocation() + " of " + sourceContext.getOwner()
                + " allowing padded fields:" + allowPaddedFields);
        return new FileTemplateStore(TemplateStoreFactory.getStoreFolder(), allowPaddedFields);
    }
}
