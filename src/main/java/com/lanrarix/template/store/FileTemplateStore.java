/*
 * Keeps each template as a folder under root whose relative path is the identifier's path. The
 * folder holds the original upload, the processed DOCX and a properties file with the analysis.
 * That analysis file marks a complete template: every read goes through existing(), which reports
 * the template missing without it, and storing writes it last. Reads hand out streams or temporary
 * copies, and listing walks the folder tree for analysis files.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A template store in a folder: each template is a folder named by its path, holding the original,
 * the processed template and the analysis.
 */
public class FileTemplateStore implements TemplateStore {

    /**
     * These are file names inside a template's folder. findByContext also searches by the analysis
     * name, so any folder holding a file of that name is listed as a template.
     */
    private static final String ORIGINAL = "original";
    private static final String PROCESSED = "processed.docx";
    private static final String ANALYSIS = "analysis.properties";

    private final File root;
    /**
     * Null leaves each analysis's own padded-fields flag as it was given; true or false overrides
     * it on every store.
     */
    private final Boolean allowPaddedFields;

    /**
     * @param allowPaddedFields when not null, stored analyses are stamped with it: the templates
     *                          stored through this store are populated with or without padded fields
     */
    public FileTemplateStore(File root, Boolean allowPaddedFields) {
        this.root = root;
        this.allowPaddedFields = allowPaddedFields;
    }

    /**
     * Drops the leading slash that TemplateIdentifier always adds, so "/invoices/invoice.docx"
     * maps to the folder root/invoices/invoice.docx.
     */
    private File folder(TemplateIdentifier key) {
        return new File(root, key.getFullPath().substring(1));
    }

    /**
     * A file counts only while the analysis file beside it exists, so a template whose write
     * stopped before the analysis is reported as not found.
     */
    private File existing(TemplateIdentifier key, String name) throws TemplateNotFoundException {
        File f = new File(folder(key), name);
        if (!new File(folder(key), ANALYSIS).isFile() || !f.isFile()) {
            throw new TemplateNotFoundException("Template not found:" + key.getFullPath());
        }
        return f;
    }

    @Override
    public TemplateDetails storeTemplate(TemplateIdentifier key, InputStream originalTemplate, InputStream processedTemplate,
            TemplateAnalysis analysis, InputStream preview, boolean allowOverwrite, boolean previewPresent, String name,
            String description, boolean published) throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
        File dir = folder(key);
        File analysisFile = new File(dir, ANALYSIS);
        // Only an existing analysis file, meaning a complete template, blocks a store without
        // allowOverwrite; a folder left without one is reused.
        if (analysisFile.exists() && !allowOverwrite) {
            throw new TemplateAlreadyExistsException("Template exists:" + key.getFullPath());
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new TemplateStoreException("Unable to create " + dir);
        }
        if (allowPaddedFields != null) {
            analysis.setProcessedAllowingPaddedFields(allowPaddedFields);
        }
        // the analysis goes last: a template is present once its analysis is
        analysisFile.delete();
        // The old analysis has already been deleted, so while these copies replace the files,
        // readers see the template as missing rather than an old analysis paired with new files.
        Files.copy(originalTemplate, new File(dir, ORIGINAL).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(processedTemplate, new File(dir, PROCESSED).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Properties p = new Properties();
        // Properties rejects null values, so the MD5, prefix and suffix must be set on the
        // analysis before storing.
        p.setProperty("originalMD5", analysis.getOriginalMD5());
        p.setProperty("mergedNonBreakingRows", String.valueOf(analysis.hasTableWithMergedNonBreakingRows()));
        p.setProperty("allowPaddedFields", String.valueOf(analysis.getProcessedAllowingPaddedFields()));
        p.setProperty("externalConverter", String.valueOf(analysis.getProcessedWithExternalConverter()));
        p.setProperty("fieldPrefix", analysis.getFieldPrefix());
        p.setProperty("fieldSuffix", analysis.getFieldSuffix());
        try (OutputStream out = new FileOutputStream(analysisFile)) {
            p.store(out, key.getFullPath());
        }
        return new TemplateDetails(key);
    }

    @Override
    public Template getTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException, TemplateStoreException {
        // The caller gets its own temporary copy of the processed DOCX, so the stored file is not
        // affected by whatever happens to the Template.
        File copy = FileUtilities.createTempFile("tpl", ".docx");
        Files.copy(existing(key, PROCESSED).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new Template(copy, getTemplateAnalysis(key));
    }

    @Override
    public InputStream getOriginalTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException {
        return new FileInputStream(existing(key, ORIGINAL));
    }

    @Override
    public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier key)
            throws IOException, TemplateNotFoundException, TemplateStoreException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(existing(key, ANALYSIS))) {
            p.load(in);
        }
        // Missing flags parse as false, and a missing prefix or suffix comes back as null.
        TemplateAnalysis analysis = new TemplateAnalysis();
        analysis.setOriginalMD5(p.getProperty("originalMD5"));
        analysis.setTableWithMergedNonBreakingRows(Boolean.parseBoolean(p.getProperty("mergedNonBreakingRows")));
        analysis.setProcessedAllowingPaddedFields(Boolean.parseBoolean(p.getProperty("allowPaddedFields")));
        analysis.setProcessedWithExternalConverter(Boolean.parseBoolean(p.getProperty("externalConverter")));
        analysis.setFieldPrefix(p.getProperty("fieldPrefix"));
        analysis.setFieldSuffix(p.getProperty("fieldSuffix"));
        return analysis;
    }

    @Override
    public long getTemplateStoredTime(TemplateIdentifier key) throws TemplateStoreException {
        try {
            // The analysis file's modification time, in milliseconds since the epoch, stands for
            // when the template was stored, because storing writes that file last.
            return existing(key, ANALYSIS).lastModified();
        } catch (TemplateNotFoundException e) {
            // An unknown key becomes a TemplateStoreException because this method does not declare
            // TemplateNotFoundException.
            throw new TemplateStoreException(e.getMessage());
        }
    }

    @Override
    public TemplateDetails[] findByContext(TemplateContext tc, boolean subTree) throws IOException, TemplateStoreException {
        File base = new File(root, tc.getPath());
        List<TemplateDetails> found = new ArrayList<TemplateDetails>();
        if (base.isDirectory()) {
            // Depth 2 reaches files in the folders directly below the context, which are the
            // templates stored there; subTree lifts the limit to every level below.
            try (Stream<java.nio.file.Path> files = Files.walk(base.toPath(), subTree ? Integer.MAX_VALUE : 2)) {
                // The identifier is the analysis file's folder relative to root. For
                // root/invoices/a.docx/analysis.properties that is invoices/a.docx, which
                // TemplateIdentifier prefixes with a slash.
                files.filter(f -> f.getFileName().toString().equals(ANALYSIS)).forEach(f -> found.add(new TemplateDetails(
                        new TemplateIdentifier(root.toPath().relativize(f.getParent()).toString()))));
            }
        }
        return found.toArray(new TemplateDetails[0]);
    }

    @Override
    public void deleteTemplate(TemplateIdentifier key) throws TemplateStoreException {
        delete(folder(key));
    }

    @Override
    public void deleteTemplates(TemplateContext context, boolean subTree) throws TemplateStoreException {
        try {
            for (TemplateDetails details : findByContext(context, subTree)) {
                // Templates are found first and then deleted one by one, so folders under the
                // context without an analysis file stay in place.
                deleteTemplate(details.getIdentifier());
            }
        } catch (IOException e) {
            throw new TemplateStoreException(e.getMessage());
        }
    }

    @Override
    public void deleteAll() throws TemplateStoreException {
        // Removes the root folder itself along with every template in it.
        delete(root);
    }

    private static void delete(File dir) throws TemplateStoreException {
        try {
            FileUtilities.deleteTree(dir.toPath());
        } catch (IOException e) {
            throw new TemplateStoreException(e.getMessage());
        }
    }
}
