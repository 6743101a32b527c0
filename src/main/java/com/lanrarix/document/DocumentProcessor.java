/*
 * Renders a stored DOCX template. Each body, header and footer part is parsed; any text in a
 * single w:t element that matches the template's field prefix and suffix is replaced with the data
 * value, and pictures whose alt text is a field get new image parts. The populated DOCX is then
 * converted by LibreOffice into each requested format. Pages are counted in a PDF of the result,
 * and a single output is written as it is, several as a zip. All temporary files and the template
 * are released in the finally block, whether the render succeeds or fails.
 */
package com.lanrarix.document;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.LibreOfficeConverter;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Renders a document: the template's fields are replaced with the data's values, pictures whose
 * alt text is a field get their images, and the result is written in each format of the
 * instruction (one document, or a zip of one document a format).
 */
public class DocumentProcessor {

    /**
     * Namespaces used to find drawing properties (wp:docPr) and image references (a:blip), to
     * write r:embed attributes, and to add entries to the relationship and content-type parts.
     */
    private static final String WP = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String PR = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String CT = "http://schemas.openxmlformats.org/package/2006/content-types";

    public static DocumentRenderResult renderDoc(RenderRequest request) throws IOException, ProcessingException,
            TemplateStoreException, ConversionException, NoConvertersRunningException {
        // The template is fetched before the try block, so a store failure leaves nothing to clean
        // up.
        Template template = request.templateStore.getTemplate(request.templateIdentifier);
        File populated = FileUtilities.createTempFile("pop", ".docx");
        // A LinkedHashMap keeps the requested order, so the zip entries follow the order of the
        // instruction's formats.
        Map<ConversionFormat, File> outputs = new LinkedHashMap<ConversionFormat, File>();
        File pagesPdf = null;
        try {
            TemplateAnalysis analysis = template.getAnalysis();
            // Builds one pattern per render from the analysed prefix and suffix. With padded
            // fields allowed, spaces inside the delimiters are dropped from the name, so "{{ name
            // }}" gives "name" where the other form would give " name ". The lazy group stops at
            // the first suffix, so two fields in one text both match.
            Pattern field = Pattern.compile(Pattern.quote(analysis.getFieldPrefix())
                    + (analysis.getProcessedAllowingPaddedFields() ? "\\s*(.+?)\\s*" : "(.+?)")
                    + Pattern.quote(analysis.getFieldSuffix()));
            DocxPackage docx = new DocxPackage(template.getFile());
            int errors = 0;
            // Each text part is parsed, populated and serialized back before the next one. Images
            // are added to the same package, so their relationship parts are updated as the parts
            // are walked.
            for (String part : docx.textParts()) {
                Document doc = docx.parse(part);
                errors += populateText(doc, field, request);
                errors += populateImages(doc, part, docx, field, request);
                docx.put(part, doc);
            }
            try (OutputStream out = new FileOutputStream(populated)) {
                docx.write(out);
            }

            ConversionFormat[] formats = request.conversionInstruction.getConversionFormats();
            // A null or empty list of formats means the populated DOCX alone.
            if (formats == null || formats.length == 0) {
                formats = new ConversionFormat[] {ConversionFormat.DOCX};
            }
            for (ConversionFormat format : formats) {
                File file = populated;
                // DOCX needs no conversion: the populated file itself is the output. Any other
                // format gets its own temporary file, which is registered in outputs before
                // converting, so the finally block deletes it even when the conversion throws.
                if (format != ConversionFormat.DOCX) {
                    file = FileUtilities.createTempFile("conv", "." + format.getExtension());
                    outputs.put(format, file);
                    LibreOfficeConverter.convert(populated, "document.docx",
                            LibreOfficeConverter.convertTo(format, request.conversionInstruction), file);
                }
                // Only matters for DOCX, where this registers the populated file; for a converted
                // format the entry already exists and is kept. A repeated format keeps its first
                // entry.
                outputs.putIfAbsent(format, file);
            }
            // The pages are those of the populated document, counted in a PDF of it whatever the formats.
            File pdf = outputs.get(ConversionFormat.PDF);
            // When PDF was not requested, an extra PDF is made just for counting pages. It is kept
            // in pagesPdf so that it is deleted but never sent.
            if (pdf == null) {
                pdf = pagesPdf = FileUtilities.createTempFile("pages", ".pdf");
                LibreOfficeConverter.convert(populated, "document.docx", ConversionFormat.PDF.getConverterFilter(), pdf);
            }
            // Reading the file as ISO-8859-1 maps every byte to one char, so binary content cannot
            // break the decoding. The lookahead skips "/Type /Pages" tree nodes, so a three-page
            // PDF normally gives 3. Pages inside compressed object streams are not seen.
            long pages = count(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1),
                    "/Type\\s*/Page(?![A-Za-z])");

            // One format, for example PDF only, is copied unwrapped; two or more, such as PDF and
            // DOCX, become document.pdf and document.docx inside a zip.
            if (outputs.size() == 1) {
                Files.copy(outputs.values().iterator().next().toPath(), request.outputStream);
            } else {
                ZipOutputStream zos = new ZipOutputStream(request.outputStream);
                for (Map.Entry<ConversionFormat, File> e : outputs.entrySet()) {
                    zos.putNextEntry(new ZipEntry("document." + e.getKey().getExtension()));
                    Files.copy(e.getValue().toPath(), zos);
                    zos.closeEntry();
                }
                // finish() rather than close(), so the caller's output stream stays open after the
                // zip trailer is written.
                zos.finish();
            }
            request.outputStream.flush();
            return new DocumentRenderResult(pages, errors);
        } finally {
            template.cleanup();
            FileUtilities.delete(populated);
            // pagesPdf is null unless the counting PDF was made; populated may also sit in outputs
            // as DOCX, so it can be passed to delete twice.
            FileUtilities.delete(pagesPdf);
            for (File f : outputs.values()) {
                FileUtilities.delete(f);
            }
        }
    }

    /**
     * Counts matches that do not overlap, scanning from left to right.
     */
    private static int count(String text, String regex) {
        int n = 0;
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static int populateText(Document doc, Pattern field, RenderRequest request) throws ProcessingException {
        int errors = 0;
        // Matching happens inside each w:t element alone, so a field whose text Word has split
        // across several runs is not found here.
        NodeList ts = doc.getElementsByTagNameNS(DocxPackage.W, "t");
        for (int i = 0; i < ts.getLength(); i++) {
            Element t = (Element) ts.item(i);
            Matcher m = field.matcher(t.getTextContent());
            if (!m.find()) {
                continue;
            }
            StringBuffer text = new StringBuffer();
            do {
                // The trimmed or raw name inside the delimiters is looked up. A missing value
                // either aborts the whole render or counts as one error and is replaced with an
                // empty string.
                String value = request.dataProvider.getString(m.group(1));
                if (value == null) {
                    if (request.populationErrorsFatal) {
                        throw new ProcessingException("No data for field [" + m.group(1) + "]");
                    }
                    errors++;
                    value = "";
                }
                // quoteReplacement stops any "$" or "\" in the data from being read as a group
                // reference; "$5" is written literally.
                m.appendReplacement(text, Matcher.quoteReplacement(value));
            } while (m.find());
            m.appendTail(text);
            // Replaces the element's whole text and keeps the spaces around values.
            DocxPackage.setText(t, text.toString());
        }
        return errors;
    }

    private static int populateImages(Document doc, String part, DocxPackage docx, Pattern field, RenderRequest request)
            throws IOException, ProcessingException {
        int errors = 0;
        // Every picture's wp:docPr carries its alt text in the descr attribute; the blip is looked
        // up under the docPr's parent, the inline or anchor element.
        NodeList docPrs = doc.getElementsByTagNameNS(WP, "docPr");
        for (int i = 0; i < docPrs.getLength(); i++) {
            Element docPr = (Element) docPrs.item(i);
            Matcher m = field.matcher(docPr.getAttribute("descr"));
            NodeList blips = ((Element) docPr.getParentNode()).getElementsByTagNameNS(A, "blip");
            // The whole alt text must be a field; a descr like "Logo {{logo}}" is skipped. So is a
            // picture with no a:blip.
            if (!m.matches() || blips.getLength() == 0) {
                continue;
            }
            byte[] image = image(m.group(1), request);
            if (image == null) {
                if (request.populationErrorsFatal) {
                    throw new ProcessingException("No image for field [" + m.group(1) + "]");
                }
                errors++;
                continue;
            }
            // Guesses the image type from its leading bytes: FF D8 gives jpeg, "GIF" gives gif,
            // and anything else is stored as png.
            String ext = (image.length > 1 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8) ? "jpeg"
                    : (image.length > 2 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F') ? "gif" : "png";
            // Strips "word/" and ".xml", so "word/header1.xml" gives "header1". With picture index
            // 2, the id becomes "lrx_header1_2", which is unique per part and per picture.
            String name = part.substring(5, part.length() - 4);
            String id = "lrx_" + name + "_" + i;
            docx.put("word/media/" + id + "." + ext, image);
            ((Element) blips.item(0)).setAttributeNS(R, "r:embed", id);

            // Each part has its own relationship file. The new Relationship reuses the id as its
            // Id, so the r:embed set on the blip now points at the new media part.
            String relsName = "word/_rels/" + name + ".xml.rels";
            // Parsing the relationship part needs an existing entry for it in the package.
            Document rels = docx.parse(relsName);
            Element rel = rels.createElementNS(PR, "Relationship");
            rel.setAttribute("Id", id);
            rel.setAttribute("Type", R + "/image");
            rel.setAttribute("Target", "media/" + id + "." + ext);
            rels.getDocumentElement().appendChild(rel);
            docx.put(relsName, rels);

            // A plain text search of the content types, so an extension is declared only once,
            // however many images use it. The string form "image/jpeg" fits all three guessed
            // types.
            if (!new String(docx.get("[Content_Types].xml"), StandardCharsets.UTF_8).contains("Extension=\"" + ext + "\"")) {
                Document types = docx.parse("[Content_Types].xml");
                Element def = types.createElementNS(CT, "Default");
                def.setAttribute("Extension", ext);
                def.setAttribute("ContentType", "image/" + ext);
                types.getDocumentElement().appendChild(def);
                docx.put("[Content_Types].xml", types);
            }
        }
        return errors;
    }

    /**
     * The image set in the data under the field's name, else the one the supplier gives for the
     * field's value; null when there is neither.
     */
    private static byte[] image(String name, RenderRequest request) throws IOException {
        // Only a MemoryDataProvider can hold image files by field name; other providers go
        // straight to the supplier.
        if (request.dataProvider instanceof MemoryDataProvider) {
            File file = ((MemoryDataProvider) request.dataProvider).getImage(name);
            if (file != null) {
                return Files.readAllBytes(file.toPath());
            }
        }
        // Falls back to the field's text value as the key passed to the supplier. With no value,
        // no supplier, or a null stream, the result is null.
        String value = request.dataProvider.getString(name);
        if (value != null && request.imageSupplier != null) {
            try (InputStream in = request.imageSupplier.getImage(value)) {
                if (in != null) {
                    return in.readAllBytes();
                }
            }
        }
        return null;
    }
}
