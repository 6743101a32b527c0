/*
 * Serves templates from local source folders through a FileTemplateStore that holds their
 * processed form. getTemplate and getTemplateAnalysis first call process, which finds the source
 * file and stores it again unless the stored analysis matches the configured padded-field setting,
 * field prefix and suffix, and, in dev mode, the source is no newer than the stored copy.
 * getOriginalTemplate reads the source folder directly. Storing, listing, stored time and deleting
 * go straight to the backing store without touching the sources.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.FileTemplateStore;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Local server mode's templates: read from the template source folders, processed with the
 * configured markup and padded-field setting into the process's template store. A template is
 * processed when it is first used, when it was processed with other settings, and in dev mode
 * again when its file has changed.
 */
public class LocalTemplateStore implements TemplateStore {

    private final String[] paths;
    private final boolean devMode;
    private final String prefix;
    private final String suffix;
    private final boolean allowPaddedFields;
    private final FileTemplateStore store;

    public LocalTemplateStore(String[] paths, boolean devMode, String prefix, String suffix, boolean allowPaddedFields) {
        this.paths = paths == null ? new String[0] : paths;
        this.devMode = devMode;
        // With no markers configured, fields are written between "<<" and ">>", as in <<name>>.
        this.prefix = prefix == null ? "<<" : prefix;
        this.suffix = suffix == null ? ">>" : suffix;
        this.allowPaddedFields = allowPaddedFields;
        // The backing store gets the same padded-field setting as the one process compares
        // against.
        this.store = new FileTemplateStore(TemplateStoreFactory.getStoreFolder(), allowPaddedFields);
    }

    /**
     * Folders are searched in their given order, so a template in an earlier folder hides one with
     * the same path in a later folder. With no folders, or no match, TemplateNotFoundException is
     * thrown.
     */
    private File source(TemplateIdentifier key) throws TemplateNotFoundException {
        for (String path : paths) {
            File f = new File(path, key.getFullPath());
            if (f.isFile()) {
                return f;
            }
        }
        throw new TemplateNotFoundException("Template not found:" + key.getFullPath());
    }

    private void process(TemplateIdentifier key) throws IOException, TemplateStoreException {
        // The source is looked up before the stored copy, so a template whose source file is gone
        // is reported as not found even when a processed copy remains.
        File source = source(key);
        try {
            TemplateAnalysis a = store.getTemplateAnalysis(key);
            // Example: stored with "<<", ">>" and padded fields allowed, and configured the same,
            // it returns at once. A copy stored with another prefix fails the prefix check and is
            // stored again. In dev mode, a source modified after the stored time also forces a new
            // store.
            if (a.getProcessedAllowingPaddedFields() == allowPaddedFields && prefix.equals(a.getFieldPrefix())
                    && suffix.equals(a.getFieldSuffix())
                    && !(devMode && source.lastModified() > store.getTemplateStoredTime(key))) {
                return;
            }
        } catch (TemplateNotFoundException notProcessedYet) {
            // processed below
        }
        try {
            StoreHelper.storeTemplate(key, source, store, prefix, suffix);
        } catch (ConversionException | NoConvertersRunningException e) {
            // Conversion failures become a TemplateStoreException carrying only the message; the
            // cause is not attached.
            throw new TemplateStoreException("Unable to process template " + key + ": " + e.getMessage());
        }
    }

    @Override
    public Template getTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException, TemplateStoreException {
        // Processing first makes the returned template match the current settings and, in dev
        // mode, the current source file.
        process(key);
        return store.getTemplate(key);
    }

    @Override
    public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier key)
            throws IOException, TemplateNotFoundException, TemplateStoreException {
        process(key);
        return store.getTemplateAnalysis(key);
    }

    @Override
    public InputStream getOriginalTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException {
        // Streams the unprocessed source file; the caller must close it.
        return new FileInputStream(source(key));
    }

    @Override
    public long getTemplateStoredTime(TemplateIdentifier key) throws TemplateStoreException {
        // This is the time the processed copy was stored, not the source file's modification time.
        return store.getTemplateStoredTime(key);
    }

    @Override
    public TemplateDetails storeTemplate(TemplateIdentifier key, InputStream originalTemplate, InputStream processedTemplate,
            TemplateAnalysis analysis, InputStream preview, boolean allowOverwrite, boolean previewPresent, String name,
            String description, boolean published) throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
        // Writes only to the backing store; getTemplate still needs a source file for the key,
        // since process looks it up first.
        return store.storeTemplate(key, originalTemplate, processedTemplate, analysis, preview, allowOverwrite,
                previewPresent, name, description, published);
    }

    @Override
    public TemplateDetails[] findByContext(TemplateContext tc, boolean subTree) throws IOException, TemplateStoreException {
        return store.findByContext(tc, subTree);
    }

    @Override
    public void deleteTemplate(TemplateIdentifier key) throws TemplateStoreException {
        // Removes only the processed copy. The source file stays, so the next getTemplate
        // processes it again.
        store.deleteTemplate(key);
    }

    @Override
    public void deleteTemplates(TemplateContext context, boolean subTree) throws TemplateStoreException {
        store.deleteTemplates(context, subTree);
    }

    @Override
    public void deleteAll() throws TemplateStoreException {
        store.deleteAll();
    }
}
