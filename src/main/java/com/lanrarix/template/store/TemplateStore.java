/*
 * Contract for keeping templates by identifier, each with its original, processed DOCX and
 * analysis, and for finding or deleting them by context.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps templates: for each, the original, the processed template and its analysis.
 */
public interface TemplateStore {

    /**
     * StoreHelper passes allowOverwrite true, a null preview and previewPresent false.
     */
    TemplateDetails storeTemplate(TemplateIdentifier key, InputStream originalTemplate, InputStream processedTemplate,
            TemplateAnalysis analysis, InputStream preview, boolean allowOverwrite, boolean previewPresent, String name,
            String description, boolean published) throws IOException, TemplateAlreadyExistsException, TemplateStoreException;

    /**
     * StoreHelper.templateExists reads TemplateNotFoundException from here as "no" and cleans up
     * any Template that is returned.
     */
    Template getTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException, TemplateStoreException;

    TemplateDetails[] findByContext(TemplateContext tc, boolean subTree) throws IOException, TemplateStoreException;

    InputStream getOriginalTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException;

    TemplateAnalysis getTemplateAnalysis(TemplateIdentifier key)
            throws IOException, TemplateNotFoundException, TemplateStoreException;

    void deleteTemplate(TemplateIdentifier key) throws TemplateStoreException;

    void deleteTemplates(TemplateContext context, boolean subTree) throws TemplateStoreException;

    void deleteAll() throws TemplateStoreException;

    /**
     * FileTemplateStore answers with the analysis file's modification time in milliseconds and
     * wraps a missing template in TemplateStoreException.
     */
    long getTemplateStoredTime(TemplateIdentifier key) throws TemplateStoreException;
}
