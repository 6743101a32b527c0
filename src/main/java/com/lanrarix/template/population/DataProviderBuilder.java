/*
 * Turns request data into one MemoryDataProvider, which is created with the builder and returned
 * by getDataProvider. Plain values go straight in. JSON text and XML streams are walked
 * recursively by addJSON and addXML, which store scalars as strings and open a fresh
 * MemoryDataProvider for each nested object or structured element. The JSON and XML entry points
 * also mark the provider's data format, so using both leaves whichever ran last.
 */
package com.lanrarix.template.population;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds a MemoryDataProvider from values, JSON and XML. JSON objects and XML elements with
 * attributes or child elements become nested providers; other values become strings.
 */
public class DataProviderBuilder {

    private final MemoryDataProvider provider = new MemoryDataProvider();

    /**
     * Adds a string; a null value is left out.
     */
    public void add(String name, String value) {
        if (value != null) {
            provider.putString(name, value);
        }
    }

    public void add(DataProvider child, String name) {
        provider.addDataProvider(name, child);
    }

    /**
     * Adds {name, value} pairs.
     */
    public void addAll(String[][] pairs) {
        for (String[] pair : pairs) {
            // Each pair needs at least two elements; a null second element is dropped by add.
            add(pair[0], pair[1]);
        }
    }

    /**
     * Adds the members of a JSON object; null or blank text adds nothing.
     */
    public void addJSONString(String json) throws JSONException {
        if (json != null && !json.trim().isEmpty()) {
            addJSON(provider, new JSONObject(json));
            // The format is set only after parsing succeeds, so bad JSON throws before anything is
            // added or marked.
            provider.setDataFormat("json");
        }
    }

    private static void addJSON(MemoryDataProvider target, JSONObject json) {
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                MemoryDataProvider child = new MemoryDataProvider();
                addJSON(child, (JSONObject) value);
                target.addDataProvider(key, child);
            } else if (value instanceof JSONArray && isObjectArray((JSONArray) value)) {
                for (Object item : (JSONArray) value) {
                    MemoryDataProvider child = new MemoryDataProvider();
                    addJSON(child, (JSONObject) item);
                    target.addDataProvider(key, child);
                }
            } else if (value != JSONObject.NULL) {
                // Numbers, booleans and arrays that fail isObjectArray become their JSON text, so
                // [1,2] is stored as "[1,2]"; JSON null adds nothing.
                target.putString(key, value.toString());
            }
        }
    }

    private static boolean isObjectArray(JSONArray array) {
        for (Object item : array) {
            if (!(item instanceof JSONObject)) {
                return false;
            }
        }
        // An empty array does not count as an object array, so [] is kept as the string "[]".
        return !array.isEmpty();
    }

    /**
     * Adds the root element's attributes and children.
     *
     * @param encoding   the encoding of the stream, or null to take it from the document
     * @param validating whether the parser validates against the document's DTD
     */
    public void addXMLStream(InputStream xml, String encoding, boolean validating)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validating);
        InputSource source = new InputSource(xml);
        // A null encoding leaves the parser to detect it from the document.
        source.setEncoding(encoding);
        // Only the root's contents are added; the root's own tag name is not used.
        addXML(provider, factory.newDocumentBuilder().parse(source).getDocumentElement());
        provider.setDataFormat("xml");
    }

    private static void addXML(MemoryDataProvider target, Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            target.putString(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                // An element with attributes or child elements becomes a nested provider, and then
                // only its attributes and child elements are taken, so the text "pen" in <item
                // sku="1">pen</item> is lost. For <order id="7"><item>pen</item></order> the
                // result holds id "7" and item "pen".
                if (child.hasAttributes() || hasChildElements(child)) {
                    MemoryDataProvider nested = new MemoryDataProvider();
                    addXML(nested, child);
                    target.addDataProvider(child.getTagName(), nested);
                } else {
                    target.putString(child.getTagName(), child.getTextContent());
                }
            }
        }
    }

    private static boolean hasChildElements(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }

    public DataProvider getDataProvider() {
        return provider;
    }
}
