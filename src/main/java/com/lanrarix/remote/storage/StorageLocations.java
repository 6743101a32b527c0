package com.lanrarix.remote.storage;

import com.lanrarix.connector.config.SourceContext;
import com.lanrarix.template.store.TemplateIdentifier;

/**
 * Where templates are kept in S3: in the bucket the s3.templateBucket setting names, each owner's
 * under a folder of its own ("42/invoice.docx", "system/letter.docx").
 */
public class StorageLocations {

    private static String bucket() throws StorageException {
        String bucket = System.getProperty("s3.templateBucket");
        if (bucket == null || bucket.isEmpty()) {
            throw new StorageException("No template bucket is configured (s3.templateBucket)");
        }
        return bucket;
    }

    public static StorageLocation resolveLocation(TemplateIdentifier identifier) throws StorageException {
        return new StorageLocation(bucket(), identifier.getFullPath().substring(1));
    }

    public static StorageLocation resolveRootLocation(SourceContext context) throws StorageException {
        return new StorageLocation(bucket(), context.getOwner() + "/");
    }
}
