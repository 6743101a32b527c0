/*
 * Turns an uploaded template file into the processed DOCX that stores keep, and records its
 * analysis. storeTemplate converts or copies the file into a temporary DOCX and rewrites every
 * text part so each field, the text from prefix to suffix, sits in one w:t element. It then checks
 * the main document for unbreakable rows with vertically merged cells and stores the original, the
 * processed file and the analysis together. The temporary DOCX is removed whatever the outcome.
 */
package com.lanrarix.template.store;

import com.lanrarix.document.DocxPackage;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ExtendedConversionInstruction;
import com.lanrarix.document.converter.ExtendedConversionInstructionProvider;
import com.lanrarix.document.converter.LibreOfficeConverter;
import com.lanrarix.document.converter.NoConvertersRunningException;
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
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Template processing: a template file is made into the processed DOCX that renders populate, and
 * its analysis.
 */
public class StoreHelper {

    /**
     * Loads the template only to test that it is present, then cleans up the Template it got. Only
     * TemplateNotFoundException means false; other failures propagate.
     */
    public static boolean templateExists(TemplateIdentifier id, TemplateStore store) throws IOException, TemplateStoreException {
        try {
            store.getTemplate(id).cleanup();
            return true;
        } catch (TemplateNotFoundException e) {
            return false;
        }
    }

    /**
     * Processes the template file with the cloud markup (<< and >>) and stores it.
     */
    public static TemplateDetails storeTemplate(TemplateIdentifier id, File template, TemplateStore store)
            throws IOException, TemplateStoreException, ConversionException, NoConvertersRunningException {
        return storeTemplate(id, template, store, "<<", ">>");
    }

    /**
     * Processes the template file and stores original, processed template and analysis. A template
     * that is not DOCX, or a DOCX one unless the store forces internal processing, goes through the
     * converter to DOCX first. Each field Word split across runs is joined into one run.
     */
    public static TemplateDetails storeTemplate(TemplateIdentifier id, File template, TemplateStore store, String prefix,
            String suffix) throws IOException, TemplateStoreException, ConversionException, NoConvertersRunningException {
        // Forcing needs a store that supplies a conversion instruction, and that instruction must
        // be an ExtendedConversionInstruction because it is cast.
        boolean forceInternal = store instanceof ExtendedConversionInstructionProvider
                && ((ExtendedConversionInstruction) ((ExtendedConversionInstructionProvider) store).getConversionInstruction())
                        .isForceInternalConverterForDocXTemplates();
        boolean isDocx;
        try (InputStream in = new FileInputStream(template)) {
            isDocx = FileUtilities.isDocxFormat(in);
        }
        TemplateAnalysis analysis = new TemplateAnalysis();
        analysis.setOriginalMD5(md5(template));
        // The converter is skipped only for a DOCX file when internal processing is forced; a DOCX
        // without forcing, or any other format, is converted.
        analysis.setProcessedWithExternalConverter(!isDocx || !forceInternal);
        analysis.setFieldPrefix(prefix);
        analysis.setFieldSuffix(suffix);

        File processed = FileUtilities.createTempFile("proc", ".docx");
        try {
            if (analysis.getProcessedWithExternalConverter()) {
                // The last path segment becomes the document name, for example "invoice.docx" for
                // "/invoices/invoice.docx".
                String name = id.getFullPath().substring(id.getFullPath().lastIndexOf('/') + 1);
                LibreOfficeConverter.convert(template, name, "docx:MS Word 2007 XML", processed);
            } else {
                Files.copy(template.toPath(), processed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            DocxPackage docx = new DocxPackage(processed);
            // The reluctant .*? ends each field at the first suffix, so "<<a>> and <<b>>" gives
            // two fields rather than one. Quoting keeps markup characters literal.
            Pattern field = Pattern.compile(Pattern.quote(prefix) + ".*?" + Pattern.quote(suffix));
            for (String part : docx.textParts()) {
                Document doc = docx.parse(part);
                for (List<Element> texts : DocxPackage.paragraphTexts(doc).values()) {
                    joinSplitFields(texts, field);
                }
                // Only the main body decides the merged-rows flag; other parts are rejoined but
                // leave the flag alone.
                if (part.equals("word/document.xml")) {
                    analysis.setTableWithMergedNonBreakingRows(hasMergedNonBreakingRows(doc));
                }
                docx.put(part, doc);
            }
            try (OutputStream out = new FileOutputStream(processed)) {
                docx.write(out);
            }
            try (InputStream original = new FileInputStream(template); InputStream in = new FileInputStream(processed)) {
                // Overwrite is allowed and no preview is passed, so storing again under the same
                // identifier replaces the template. The full path doubles as the name.
                return store.storeTemplate(id, original, in, analysis, null, true, false, id.getFullPath(), null, true);
            } catch (TemplateAlreadyExistsException e) {
                throw new TemplateStoreException(e.getMessage());
            }
        } finally {
            // By this point the store has read the processed bytes, so the temporary file goes on
            // success and failure alike.
            FileUtilities.delete(processed);
        }
    }

    /**
     * Moves the whole text of each field that spans several w:t elements into the first of them.
     */
    private static void joinSplitFields(List<Element> texts, Pattern field) {
        // Concatenates the paragraph's texts so fields can be matched across element boundaries.
        // starts[i] is where element i begins, and a final sentinel holds the total length.
        StringBuilder all = new StringBuilder();
        int[] starts = new int[texts.size() + 1];
        for (int i = 0; i < texts.size(); i++) {
            starts[i] = all.length();
            all.append(texts.get(i).getTextContent());
        }
        starts[texts.size()] = all.length();
        List<int[]> matches = new ArrayList<int[]>();
        Matcher m = field.matcher(all);
        while (m.find()) {
            matches.add(new int[] {m.start(), m.end()});
        }
        // Matches are applied from last to first so each edit leaves earlier text at its recorded
        // offsets. Going forward, an element holding the end of one field and the start of the
        // next would be cut at stale offsets.
        for (int k = matches.size() - 1; k >= 0; k--) {
            int start = matches.get(k)[0];
            int end = matches.get(k)[1];
            // The end is taken at end - 1, the field's last character. A field lying inside one
            // element, a equal to b, needs no change.
            int a = node(starts, start);
            int b = node(starts, end - 1);
            if (a == b) {
                continue;
            }
            String first = texts.get(a).getTextContent();
            // Example: texts "Dear <<na" and "me>>!" give starts {0, 9, 14}. The match 5..13 puts
            // "Dear <<name>>" in the first element, and the last keeps "!" from offset 13 - 9 = 4.
            DocxPackage.setText(texts.get(a), first.substring(0, start - starts[a]) + all.substring(start, end));
            for (int i = a + 1; i < b; i++) {
                DocxPackage.setText(texts.get(i), "");
            }
            DocxPackage.setText(texts.get(b), texts.get(b).getTextContent().substring(end - starts[b]));
        }
    }

    private static int node(int[] starts, int offset) {
        int i = 0;
        // Returns the element holding the offset, stepping past empty elements. With starts {0, 4,
        // 4, 8}, offset 4 gives 2, and the offset must stay below the sentinel.
        while (starts[i + 1] <= offset) {
            i++;
        }
        return i;
    }

    /**
     * @return whether a row marked cantSplit holds a cell with vMerge
     */
    private static boolean hasMergedNonBreakingRows(Document doc) {
        NodeList rows = doc.getElementsByTagNameNS(DocxPackage.W, "tr");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            NodeList cantSplit = row.getElementsByTagNameNS(DocxPackage.W, "cantSplit");
            boolean noBreak = false;
            for (int j = 0; j < cantSplit.getLength(); j++) {
                String val = ((Element) cantSplit.item(j)).getAttributeNS(DocxPackage.W, "val");
                // An absent val comes back as an empty string and so counts as set; only "0" and
                // "false" switch cantSplit off.
                noBreak |= !val.equals("0") && !val.equals("false");
            }
            if (noBreak && row.getElementsByTagNameNS(DocxPackage.W, "vMerge").getLength() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String md5(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Files.readAllBytes(file.toPath()));
            // Signum 1 keeps the digest positive and %032x keeps leading zeros, so the hash is
            // always 32 hex digits.
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
