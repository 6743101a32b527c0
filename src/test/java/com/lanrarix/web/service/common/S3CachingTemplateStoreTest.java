/*
 * Checks S3CachingTemplateStore against an S3 proxy. The store fetches a user's template into the
 * local template store and keeps serving the cached copy until the processing flags change, and it
 * reports failures with specific exception types. NAME_ASCENDING runs cachesAndRefetchesTemplates
 * before failuresAndRootContext, which stops the proxy at its end. CloudImageSupplier is also
 * checked, reading from the same bucket.
 */
package com.lanrarix.web.service.common;

import static com.lanrarix.TestDocx.docx;
import static com.lanrarix.TestDocx.p;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.TestS3Proxy;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.connector.config.SourceContext;
import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class S3CachingTemplateStoreTest {

    /**
     * Every fetch uses this source and the identifier derived from it, so all of them hit the same
     * cache entry.
     */
    private static final SourceContext SOURCE = new SourceContext("42", "a.docx");
    private static final TemplateIdentifier ID = SOURCE.getIdentifier();
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("template.store.location", Files.createTempDirectory("store").toString());
        dir = Files.createTempDirectory("tpl").toFile();
        TestS3Proxy.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestS3Proxy.stop();
    }

    /**
     * Every call writes the same local file v.docx, so the returned file always holds the latest
     * upload; the image check later compares against its length.
     */
    private static File put(String key, String text) throws Exception {
        File f = docx(dir, "v.docx", p(text));
        S3Helper.uploadFile("templates", key, f, false, false);
        return f;
    }

    /**
     * getTemplate fetches or reuses the cached template, and cleanup releases the working copy.
     * The analysis is then read from the shared store that the fetch filled.
     */
    private static TemplateAnalysis fetch(boolean padded, boolean forceInternal) throws Exception {
        new S3CachingTemplateStore(SOURCE, padded, forceInternal).getTemplate(ID).cleanup();
        return TemplateStoreFactory.getStore().getTemplateAnalysis(ID);
    }

    @Test
    public void cachesAndRefetchesTemplates() throws Exception {
        put("42/a.docx", "one");
        String first = fetch(false, false).getOriginalMD5();
        assertTrue(TemplateStoreFactory.getStore().getTemplateAnalysis(ID).getProcessedWithExternalConverter());

        File original = put("42/a.docx", "two");
        // Uploading "two" with unchanged flags still gives the first MD5, so the cached copy was
        // served. Switching padded to true forces a refetch, which changes the MD5.
        assertEquals(first, fetch(false, false).getOriginalMD5());
        TemplateAnalysis padded = fetch(true, false);
        assertTrue(padded.getProcessedAllowingPaddedFields());
        assertFalse(first.equals(padded.getOriginalMD5()));
        // getOriginalTemplate returns exactly the bytes of the latest upload.
        assertArrayEquals(Files.readAllBytes(original.toPath()),
                new S3CachingTemplateStore(SOURCE, true, false).getOriginalTemplate(ID).readAllBytes());

        put("42/a.docx", "three");
        // Turning on forceInternal refetches "three", and the new analysis is not marked as
        // processed by the external converter. Uploading "four" with the same flags keeps the
        // cached MD5.
        TemplateAnalysis internal = fetch(true, true);
        assertFalse(internal.getProcessedWithExternalConverter());
        assertFalse(padded.getOriginalMD5().equals(internal.getOriginalMD5()));
        put("42/a.docx", "four");
        assertEquals(internal.getOriginalMD5(), fetch(true, true).getOriginalMD5());
    }

    @Test
    public void failuresAndRootContext() throws Exception {
        S3CachingTemplateStore store = new S3CachingTemplateStore(new SourceContext("42", "none.docx"), false, false);
        // The root context is the user id followed by a slash.
        assertEquals("42/", store.getRootContext());
        try {
            store.getTemplate(new TemplateIdentifier("/42/none.docx"));
            fail();
        } catch (TemplateNotFoundException expected) {
        }

        // A docx is uploaded under an image key. The supplier returns bytes of the same length as
        // that file, and for a missing key, with false as its first argument, it returns null
        // instead of throwing.
        put("42/pic.png", "");
        ApiSession user = new ApiSession("a", "b", 42L, null, -1L, null, "k", true, null, null, false, null, true, false,
                null, null, null, false, null, false, false, null, null, null, null, null, null);
        assertEquals(new File(dir, "v.docx").length(), new CloudImageSupplier(true, user).getImage("pic.png").readAllBytes().length);
        assertNull(new CloudImageSupplier(false, user).getImage("nopic.png"));

        // With the bucket property cleared, the fetch fails with a TemplateStoreException whose
        // message keeps only the last segment of the path. The property is restored so that later
        // code finds the bucket again.
        System.clearProperty("s3.templateBucket");
        try {
            store.getTemplate(new TemplateIdentifier("/a/b/c.docx"));
            fail();
        } catch (TemplateStoreException e) {
            assertEquals("Unable to get template:/c.docx", e.getMessage());
        }
        System.setProperty("s3.templateBucket", "templates");

        // With the proxy stopped, a template that was never cached fails as a
        // TemplateStoreException. That is the general type here, not TemplateNotFoundException.
        TestS3Proxy.stop();
        try {
            store.getTemplate(new TemplateIdentifier("/42/other.docx"));
            fail();
        } catch (TemplateStoreException expected) {
        }
    }

}
