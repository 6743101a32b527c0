/*
 * Holds a DOCX zip as an ordered map from entry name to bytes, so parts can be read, parsed to
 * DOM, replaced and written back in their original order. The static helpers work on parsed parts:
 * they group w:t elements by paragraph and set text that keeps its spaces.
 */
package com.lanrarix.document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The parts of a DOCX file, read into memory and written back.
 */
public class DocxPackage {

    /**
     * The WordprocessingML namespace, shared with DocumentProcessor to find w:t elements.
     */
    public static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * Insertion order is kept, so write() emits entries in the order they were read; new parts,
     * such as added media, come last.
     */
    private final Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();

    public DocxPackage(File docx) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(docx))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // A repeated entry name keeps the last content but its first position.
                parts.put(e.getName(), zis.readAllBytes());
            }
        }
    }

    /**
     * Returns null for a name that is not in the package.
     */
    public byte[] get(String name) {
        return parts.get(name);
    }

    public void put(String name, byte[] content) {
        parts.put(name, content);
    }

    /**
     * @return the parts that hold text: the body, headers and footers
     */
    public List<String> textParts() {
        List<String> names = new ArrayList<String>();
        for (String name : parts.keySet()) {
            // Matches only the main body, headers and footers, such as "word/header2.xml";
            // footnotes, comments and other parts are not included.
            if (name.matches("word/(document|header\\d*|footer\\d*)\\.xml")) {
                names.add(name);
            }
        }
        return names;
    }

    public Document parse(String name) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the getElementsByTagNameNS lookups used by the
            // callers.
            f.setNamespaceAware(true);
            // A name that is not in the package gives a null stream here, which the catch reports
            // as an IOException.
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(parts.get(name)));
        } catch (Exception e) {
            throw new IOException("Unable to read " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Serializes the DOM with a default transformer and replaces the stored bytes; the tree is not
     * kept, so later changes need a new parse.
     */
    public void put(String name, Document doc) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            parts.put(name, out.toByteArray());
        } catch (Exception e) {
            throw new IOException("Unable to write " + name + ": " + e.getMessage(), e);
        }
    }

    public void write(OutputStream out) throws IOException {
        // finish() rather than close(), so the caller owns and closes the target stream. Every
        // entry is written again with the zip's default compression.
        ZipOutputStream zos = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
            zos.putNextEntry(new ZipEntry(e.getKey()));
            zos.write(e.getValue());
            zos.closeEntry();
        }
        zos.finish();
    }

    /**
     * @return the w:t elements of each paragraph, in order (a nested paragraph's text is its own)
     */
    public static Map<Element, List<Element>> paragraphTexts(Document doc) {
        Map<Element, List<Element>> result = new LinkedHashMap<Element, List<Element>>();
        NodeList ts = doc.getElementsByTagNameNS(W, "t");
        for (int i = 0; i < ts.getLength(); i++) {
            Node p = ts.item(i).getParentNode();
            // Walks up to the nearest w:p ancestor, so text in a paragraph nested inside another,
            // for example in a text box, is grouped under the inner paragraph.
            while (p != null && !(W.equals(p.getNamespaceURI()) && "p".equals(p.getLocalName()))) {
                p = p.getParentNode();
            }
            // A w:t with no w:p ancestor is left out.
            if (p != null) {
                // Paragraphs appear in the order of their first w:t in the document.
                result.computeIfAbsent((Element) p, k -> new ArrayList<Element>()).add((Element) ts.item(i));
            }
        }
        return result;
    }

    public static void setText(Element t, String text) {
        t.setTextContent(text);
        // Without xml:space="preserve", leading and trailing spaces of the value may be dropped
        // when the document is read.
        t.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
    }
}
