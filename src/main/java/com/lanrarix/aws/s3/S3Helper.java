/*
 * Reads and writes S3 objects for the remote storage layer, using one AWS client that is built
 * lazily from system properties and shared by every call. downloadFile streams an object through a
 * caller-supplied stream transform into a local file. uploadFile stores a local file, with an
 * optional public-read ACL, and can delete the file afterwards. Both methods map AWS SDK
 * exceptions onto the RemoteService exception types: an error response from S3 becomes a response
 * or not-found exception, and an error on the client side becomes a failure exception.
 */
package com.lanrarix.aws.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.lanrarix.remote.storage.DownloadedFile;
import com.lanrarix.remote.storage.RemoteService.ServiceFailureException;
import com.lanrarix.remote.storage.RemoteService.ServiceNotFoundException;
import com.lanrarix.remote.storage.RemoteService.ServiceResponseException;
import com.lanrarix.remote.storage.RemoteService.ServiceTransferException;
import com.lanrarix.remote.storage.StorageLocation;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * S3 through the AWS SDK. Settings: s3.endpoint, s3.region (default us-east-1), s3.accessKey,
 * s3.secretKey and s3.pathStyle (default true).
 */
public class S3Helper {

    /**
     * Built on the first call to client() and kept for the life of the class, so the s3.*
     * properties are read only once; changing them later has no effect on this client.
     */
    private static AmazonS3 client;

    /**
     * Synchronized so that threads making their first call at the same time build a single client
     * rather than several. The endpoint and the credentials come straight from properties that
     * have no defaults.
     */
    private static synchronized AmazonS3 client() {
        if (client == null) {
            client = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("s3.endpoint"),
                            System.getProperty("s3.region", "us-east-1")))
                    .withPathStyleAccessEnabled(Boolean.parseBoolean(System.getProperty("s3.pathStyle", "true")))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                            System.getProperty("s3.accessKey"), System.getProperty("s3.secretKey"))))
                    .withChunkedEncodingDisabled(true).build();
        }
        return client;
    }

    /**
     * Fetches the object into the file, through the coder that turns the stored bytes into the
     * file's.
     */
    public static DownloadedFile downloadFile(StorageLocation location, File file, Function<InputStream, InputStream> coder)
            throws ServiceNotFoundException, ServiceFailureException, ServiceResponseException, ServiceTransferException {
        // Resources close in reverse order: the file stream first, then the coder's stream, then
        // the S3 object. The coder wraps the object's content stream, so whatever it returns is
        // closed before the object itself.
        try (S3Object object = client().getObject(location.getBucket(), location.getPath());
             InputStream in = coder.apply(object.getObjectContent());
             OutputStream out = new FileOutputStream(file)) {
            // Copies the decoded bytes into the file in 8 KB chunks; the DownloadedFile is
            // returned only after the whole stream has been copied.
            FileUtilities.streamOut(in, out, new byte[8192]);
            return new DownloadedFile(location, file);
        } catch (AmazonServiceException e) {
            // Only an HTTP 404 from S3 is reported as not found; every other status, such as 403,
            // becomes a ServiceResponseException that carries S3's error message.
            if (e.getStatusCode() == 404) {
                throw new ServiceNotFoundException("Not found: " + location, e);
            }
            throw new ServiceResponseException("S3 refused " + location + ": " + e.getErrorMessage(), e);
        } catch (SdkClientException e) {
            // Reached for SDK errors that come with no service response, such as connection
            // failures. AmazonServiceException is a subclass, so it must be caught first, as
            // above.
            throw new ServiceFailureException("Unable to reach S3 for " + location + ": " + e.getMessage(), e);
        } catch (IOException e) {
            // Read or write errors during the copy, including errors raised by the coder's stream
            // or by opening the output file.
            throw new ServiceTransferException("Unable to fetch " + location + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stores the file as the object.
     *
     * @param deleteAfterUpload whether the file is deleted once stored
     * @param publicRead        whether anybody may read the object
     */
    public static void uploadFile(String bucket, String key, File file, boolean deleteAfterUpload, boolean publicRead)
            throws ServiceFailureException, ServiceResponseException {
        try {
            // The request takes the local file as its content; a null key or file fails inside the
            // SDK call.
            PutObjectRequest put = new PutObjectRequest(bucket, key, file);
            if (publicRead) {
                // Without publicRead the request carries no ACL, so the bucket's default applies.
                put.withCannedAcl(CannedAccessControlList.PublicRead);
            }
            client().putObject(put);
            // The file is deleted only after putObject returns, so a failed upload leaves the
            // local file in place for a retry.
            if (deleteAfterUpload) {
                FileUtilities.delete(file);
            }
        } catch (AmazonServiceException e) {
            throw new ServiceResponseException("S3 refused s3://" + bucket + "/" + key + ": " + e.getErrorMessage(), e);
        } catch (SdkClientException e) {
            throw new ServiceFailureException("Unable to reach S3 for s3://" + bucket + "/" + key + ": " + e.getMessage(), e);
        }
    }
}
