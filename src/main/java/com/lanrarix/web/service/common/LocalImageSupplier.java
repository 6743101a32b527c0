/*
 * Looks an image up under each source folder in turn and opens the first regular file found. When
 * none matches it returns null, or throws when errorOnMissing is set.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.template.population.ImageSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Local server mode's images: files in the template source folders.
 */
public class LocalImageSupplier implements ImageSupplier {

    private final boolean errorOnMissing;
    private final String[] paths;

    public LocalImageSupplier(boolean errorOnMissing, String[] paths) {
        this.errorOnMissing = errorOnMissing;
        // A null folder list counts as empty, so every lookup misses.
        this.paths = paths == null ? new String[0] : paths;
    }

    @Override
    public InputStream getImage(String name) throws IOException {
        for (String path : paths) {
            File f = new File(path, name);
            if (f.isFile()) {
                return new FileInputStream(f);
            }
        }
        if (errorOnMissing) {
            throw new IOException("Image not found:" + name);
        }
        return null;
    }
}
