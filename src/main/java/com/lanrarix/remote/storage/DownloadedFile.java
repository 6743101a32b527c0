package com.lanrarix.remote.storage;

import java.io.File;

/**
 * An object fetched from storage into a local file.
 */
public class DownloadedFile {

    private final StorageLocation location;
    private final File file;

    public DownloadedFile(StorageLocation location, File file) {
        this.location = location;
        this.file = file;
    }

    public StorageLocation getLocation() {
        return location;
    }

    public File getFile() {
        return file;
    }
}
