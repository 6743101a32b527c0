/*
 * Renders templates end to end through DocumentProcessor.renderDoc and checks the produced DOCX
 * and PDF bytes. Each test writes a template into a temporary folder, builds a LocalTemplateStore
 * over it, fills a MemoryDataProvider from JSON, and calls render, which stores the output bytes
 * in the out field for the assertions. The cases cover fields split across text runs, padded and
 * missing fields, pictures, PDF password and watermark, template analysis, and the external
 * converter's timeout and absence.
 */
package com.lanrarix.document;

import static com.lanrarix.TestDocx.docx;
import static com.lanrarix.TestDocx.entry;
import static com.lanrarix.TestDocx.p;
import static com.lanrarix.TestDocx.pdfText;
import static com.lanrarix.TestDocx.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.web.service.common.LocalImageSupplier;
import com.lanrarix.web.service.common.LocalTemplateStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentProcessorTest {

    /**
     * Folder shared by all tests for templates and image files; LocalImageSupplier and every store
     * read from paths.
     */
    private static File dir;
    private static String[] paths;
    /**
     * Bytes of the most recent render, overwritten on each call and inspected after it returns.
     */
    private byte[] out;

    @BeforeClass
    public static void folders() throws IOException {
        dir = Files.createTempDirectory("tpl").toFile();
        paths = new String[] {dir.getPath()};
        // Points the template store at its own temporary folder, so processed templates from a run
        // do not leak into later ones.
        System.setProperty("template.store.location", Files.createTempDirectory("store").toString());
    }

    /**
     * Sets the requested formats on the instruction, renders into an in-memory stream, keeps the
     * bytes in out and returns the result for page and error counts.
     */
    private DocumentRenderResult render(TemplateStore store, String template, MemoryDataProvider data, boolean fatal,
            ConversionInstruction ci, ConversionFormat... formats) throws Exception {
        ci.setConversionFormats(formats);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DocumentRenderResult result = DocumentProcessor.renderDoc(new RenderRequest()
                .setTemplateIdentifier(new TemplateIdentifier(template)).setDataProvider(data).setConversionInstruction(ci)
                .setOutputStream(bytes).setPopulationErrorsFatal(fatal).setTemplateStore(store)
                .setImageSupplier(new LocalImageSupplier(false, paths)).setImageScalingDefault(ImageScalingDefault.SYSTEM_SETTINGS));
        out = bytes.toByteArray();
        return result;
    }

    /**
     * The cast depends on the builder returning a MemoryDataProvider, which the picture test needs
     * for setImage.
     */
    private static MemoryDataProvider data(String json) {
        DataProviderBuilder b = new DataProviderBuilder();
        b.addJSONString(json);
        return (MemoryDataProvider) b.getDataProvider();
    }

    /**
     * Extracts word/document.xml from a DOCX so the tests can search the raw XML text.
     */
    private static String body(byte[] docx) throws IOException {
        return new String(entry(new ByteArrayInputStream(docx), "word/document.xml"), StandardCharsets.UTF_8);
    }

    @Test
    public void fieldsPopulatedIntoDocxAndPdf() throws Exception {
        // The field <<total>> is split across three runs, so population must join runs before
        // matching the markers.
        docx(dir, "two.docx", p("Dear <<name>>, ", "total <<to", "ta", "l>> & more"));
        LocalTemplateStore store = new LocalTemplateStore(paths, false, "<<", ">>", false);
        DocumentRenderResult r = render(store, "two.docx", data("{\"name\":\"Ann <Lee>\",\"total\":\"42\"}"), true,
                new ConversionInstruction(), ConversionFormat.DOCX, ConversionFormat.PDF);
        assertEquals(1, r.getDocumentPageCount());
        assertFalse(r.isErrorsDetectedInDocument());
        String text = body(entry(new ByteArrayInputStream(out), "document.docx"));
        // In XML the angle brackets of the value are escaped, while the PDF text below shows them
        // literally next to the literal ampersand.
        assertTrue(text, text.contains("Dear Ann &lt;Lee&gt;, ") && text.contains("total 42"));
        String pdf = pdfText(entry(new ByteArrayInputStream(out), "document.pdf"), null);
        assertTrue(pdf, pdf.contains("Dear Ann <Lee>, total 42 & more"));
    }

    @Test
    public void paddedFieldsAndMissingValues() throws Exception {
        docx(dir, "pad.docx", p("[ name ] and [name] and [other]"));
        MemoryDataProvider data = data("{\"name\":\"Bo\"}");
        // With the last store flag true, [ name ] and [name] both take the value and only [other]
        // lacks data, giving one error.
        DocumentRenderResult r = render(new LocalTemplateStore(paths, false, "[", "]", true), "pad.docx", data, false,
                new ConversionInstruction(), ConversionFormat.DOCX);
        assertTrue(body(out).contains("Bo and Bo and <"));
        assertEquals(1, r.getDocumentErrorCount());
        assertEquals(1, r.getDocumentPageCount());

        r = render(new LocalTemplateStore(paths, false, "[", "]", false), "pad.docx", data, false,
                new ConversionInstruction(), ConversionFormat.DOCX);
        // With the flag false, [ name ] is treated as a field without data as well, so the error
        // count rises to two.
        assertTrue(body(out).contains("> and Bo and <"));
        assertEquals(2, r.getDocumentErrorCount());
        try {
            // Passing fatal as true turns the first missing field into a ProcessingException that
            // quotes the field as written.
            render(new LocalTemplateStore(paths, false, "[", "]", false), "pad.docx", data, true,
                    new ConversionInstruction(), ConversionFormat.DOCX);
            fail("a field without data is fatal");
        } catch (ProcessingException e) {
            assertEquals("No data for field [ name ]", e.getMessage());
        }
    }

    @Test
    public void picturesGetImagesFromDataOrFiles() throws Exception {
        // Two picture placeholders: logo gets an image from the data provider, while file names an
        // image file that is looked up in the template folder.
        docx(dir, "pic.docx", picture("<<logo>>") + picture("<<file>>"));
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2};
        Files.write(new File(dir, "sign.jpg").toPath(), jpeg);
        MemoryDataProvider data = data("{\"file\":\"sign.jpg\"}");
        data.setImage("logo", new ByteArrayInputStream("GIF89a".getBytes()));
        render(new LocalTemplateStore(paths, false, "<<", ">>", false), "pic.docx", data, true,
                new ConversionInstruction(), ConversionFormat.DOCX);
        // Media entries are numbered in picture order, and the file extension follows the image
        // data: gif for the first, jpeg for the second.
        assertArrayEquals("GIF89a".getBytes(), entry(new ByteArrayInputStream(out), "word/media/lrx_document_0.gif"));
        assertArrayEquals(jpeg, entry(new ByteArrayInputStream(out), "word/media/lrx_document_1.jpeg"));
        assertTrue(body(out).contains("r:embed=\"lrx_document_1\""));
    }

    @Test
    public void pdfOptions() throws Exception {
        docx(dir, "opt.docx", p("Secret <<x>>"));
        ConversionInstruction ci = new ConversionInstruction();
        // The password must be given when the PDF text is read, and the watermark text must appear
        // in that text.
        ci.setPdfPassword("pw1");
        ci.setPdfWatermark("DRAFTMARK");
        render(new LocalTemplateStore(paths, false, "<<", ">>", false), "opt.docx", data("{\"x\":\"y\"}"), true, ci,
                ConversionFormat.PDF);
        // Reading without the password makes pdfText return text starting with FAILED.
        assertTrue(pdfText(out, null).startsWith("FAILED"));
        String text = pdfText(out, "pw1");
        assertTrue(text, text.contains("Secret y") && text.contains("DRAFTMARK"));
    }

    @Test
    public void analysisOfProcessedTemplates() throws Exception {
        // A table whose two rows cannot split and are merged vertically is what
        // hasTableWithMergedNonBreakingRows must detect.
        File t = docx(dir, "table.docx", "<w:tbl><w:tr><w:trPr><w:cantSplit/></w:trPr><w:tc><w:tcPr><w:vMerge w:val=\"restart\"/>"
                + "</w:tcPr>" + p("<<a>>") + "</w:tc></w:tr><w:tr><w:trPr><w:cantSplit/></w:trPr><w:tc><w:tcPr><w:vMerge/>"
                + "</w:tcPr>" + p("") + "</w:tc></w:tr></w:tbl>" + p(""));
        TemplateAnalysis a = new LocalTemplateStore(paths, false, "<<", ">>", true).getTemplateAnalysis(new TemplateIdentifier("table.docx"));
        // The expected value is the lowercase hex MD5 of the template file, zero-padded to 32
        // digits.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(t.toPath())))),
                a.getOriginalMD5());
        assertTrue(a.hasTableWithMergedNonBreakingRows());
        assertTrue(a.getProcessedWithExternalConverter());
        assertTrue(a.getProcessedAllowingPaddedFields());

        // An RTF template with no table must report no merged rows and still render to DOCX with
        // its field filled.
        Files.writeString(new File(dir, "plain.rtf").toPath(), "{\\rtf1\\ansi Hi <<name>>\\par}");
        LocalTemplateStore store = new LocalTemplateStore(paths, false, "<<", ">>", false);
        assertFalse(store.getTemplateAnalysis(new TemplateIdentifier("plain.rtf")).hasTableWithMergedNonBreakingRows());
        render(store, "plain.rtf", data("{\"name\":\"Cy\"}"), true, new ConversionInstruction(), ConversionFormat.DOCX);
        assertTrue(body(out).contains("Hi Cy"));
    }

    @Test
    public void converterTimeoutAndAbsence() throws Exception {
        docx(dir, "slow.docx", p("x"));
        LocalTemplateStore store = new LocalTemplateStore(paths, false, "<<", ">>", false);
        // The analysis runs before the short timeout is set, so only the render below runs under
        // it.
        store.getTemplateAnalysis(new TemplateIdentifier("slow.docx"));
        // A 300 ms limit makes the PDF conversion fail as a service failure with the abort
        // message.
        System.setProperty("converter.timeoutMillis", "300");
        try {
            render(store, "slow.docx", data("{}"), true, new ConversionInstruction(), ConversionFormat.PDF);
            fail("timeout expected");
        } catch (ConversionException e) {
            assertTrue(e.isDueToServiceFailure());
            assertTrue(e.getMessage().contains("took too long and has been aborted"));
        } finally {
            System.clearProperty("converter.timeoutMillis");
        }
        // After a short pause, pgrep must find no soffice.bin process still running, sleeping,
        // waiting on disk or stopped, so the aborted converter has to be gone.
        Thread.sleep(500);
        Process pgrep = new ProcessBuilder("pgrep", "-r", "R,S,D,T", "-f", "soffice.bin").start();
        assertEquals("", new String(pgrep.getInputStream().readAllBytes()).trim());

        // With a converter path that does not exist, no converter can start, and the render throws
        // NoConvertersRunningException.
        System.setProperty("converter.path", "/nowhere/soffice");
        try {
            render(store, "slow.docx", data("{}"), true, new ConversionInstruction(), ConversionFormat.PDF);
            fail("no converter expected");
        } catch (NoConvertersRunningException expected) {
        } finally {
            // Both properties are cleared in finally blocks so later tests use the default
            // converter settings.
            System.clearProperty("converter.path");
        }
    }

}
