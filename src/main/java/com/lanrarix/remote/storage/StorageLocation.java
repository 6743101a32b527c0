package com.lanrarix.remote.storage;

/**
 * An object, or a folder of objects, in an S3 bucket.
 */
public class StorageLocation {

    private final String bucket;
    private final String path;

    public StorageLocation(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "s3://" + bucket + "/" + path;
    }
}
