/*
 * Fetches a named image from the user's cloud storage. The user ID and name give a storage
 * location, the file is downloaded into a temporary file and read fully into memory, and the
 * temporary file is deleted before returning. A missing file gives null, or an IOException when
 * errorOnMissing is set; any other failure is wrapped in an IOException.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.connector.config.SourceContext;
import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.remote.storage.RemoteService.ServiceNotFoundException;
import com.lanrarix.remote.storage.StorageLocation;
import com.lanrarix.remote.storage.StorageLocations;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.util.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Cloud mode's images: files in the user's storage, beside the user's templates.
 */
public class CloudImageSupplier implements ImageSupplier {

    private final boolean errorOnMissing;
    private final ApiSession user;

    public CloudImageSupplier(boolean errorOnMissing, ApiSession user) {
        this.errorOnMissing = errorOnMissing;
        this.user = user;
    }

    @Override
    public InputStream getImage(String name) throws IOException {
        File file = FileUtilities.createTempFile("cimg", ".img");
        try {
            StorageLocation location = StorageLocations.resolveLocation(
                    new SourceContext(String.valueOf(user.getUserId()), name).getIdentifier());
            S3Helper.downloadFile(location, file, CoderProvider.getCoder());
            // Because the bytes are copied into memory, the finally block can delete the temporary
            // file while the caller still reads the returned stream.
            return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
        } catch (ServiceNotFoundException e) {
            if (errorOnMissing) {
                throw new IOException("Image not found:" + name, e);
            }
            return null;
        } catch (Exception e) {
            throw new IOException("Unable to get image " + name + ": " + e.getMessage(), e);
        } finally {
            // Runs on success, on a missing image and on failure alike, so no temporary file is
            // left behind.
            FileUtilities.delete(file);
        }
    }
}
