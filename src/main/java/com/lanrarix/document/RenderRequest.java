package com.lanrarix.document;

import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;

import java.io.OutputStream;

/**
 * What DocumentProcessor renders: a template from a store, populated from data, in the formats of
 * a conversion instruction, to an output stream.
 */
public class RenderRequest {

    TemplateIdentifier templateIdentifier;
    DataProvider dataProvider;
    ConversionInstruction conversionInstruction;
    OutputStream outputStream;
    boolean populationErrorsFatal;
    TemplateStore templateStore;
    ImageSupplier imageSupplier;
    ImageScalingDefault imageScalingDefault;
    Boolean processStylesInText;

    public RenderRequest setTemplateIdentifier(TemplateIdentifier templateIdentifier) {
        this.templateIdentifier = templateIdentifier;
        return this;
    }

    public RenderRequest setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        return this;
    }

    public RenderRequest setConversionInstruction(ConversionInstruction conversionInstruction) {
        this.conversionInstruction = conversionInstruction;
        return this;
    }

    public RenderRequest setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    /**
     * @param populationErrorsFatal whether a field or image without data fails the render
     */
    public RenderRequest setPopulationErrorsFatal(boolean populationErrorsFatal) {
        this.populationErrorsFatal = populationErrorsFatal;
        return this;
    }

    public RenderRequest setTemplateStore(TemplateStore templateStore) {
        this.templateStore = templateStore;
        return this;
    }

    public RenderRequest setImageSupplier(ImageSupplier imageSupplier) {
        this.imageSupplier = imageSupplier;
        return this;
    }

    public RenderRequest setImageScalingDefault(ImageScalingDefault imageScalingDefault) {
        this.imageScalingDefault = imageScalingDefault;
        return this;
    }

    /**
     * @param processStylesInText whether styles written in text values are applied; values are
     *                            placed as plain text
     */
    public RenderRequest setProcessStylesInText(Boolean processStylesInText) {
        this.processStylesInText = processStylesInText;
        return this;
    }
}
