/*
 * Feeds JSON and XML text through DataProviderBuilder and inspects the resulting
 * MemoryDataProvider tree. Scalar values are read back as strings. Objects and repeated XML
 * elements become lists of child providers, and the children are fetched by key and position.
 */
package com.lanrarix.template.population;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DataProviderBuilderTest {

    /**
     * Casts the provider and returns the i-th child listed under key; the cast throws
     * ClassCastException for any other provider type.
     */
    private static MemoryDataProvider child(DataProvider dp, String key, int i) {
        return (MemoryDataProvider) ((MemoryDataProvider) dp).getDataProviders(key).get(i);
    }

    @Test
    public void jsonBecomesNestedProviders() {
        DataProviderBuilder b = new DataProviderBuilder();
        b.addJSONString("{\"templateName\":\"t.docx\",\"n\":3,\"none\":null,"
                + "\"data\":{\"name\":\"Joe\",\"lines\":[{\"q\":1},{\"q\":2}],\"tags\":[\"a\",\"b\"]}}");
        DataProvider dp = b.getDataProvider();
        // Keys keep their JSON order, and the null-valued "none" is left out of the key list, yet
        // getString("none") still answers null.
        assertEquals("[templateName, n, data]", ((MemoryDataProvider) dp).getStringKeys().toString());
        assertEquals("3", dp.getString("n"));
        assertNull(dp.getString("none"));
        MemoryDataProvider data = child(dp, "data", 0);
        assertEquals("Joe", data.getString("name"));
        assertEquals("2", child(data, "lines", 1).getString("q"));
        // An array of plain strings stays as its JSON text, whereas the array of objects under
        // "lines" became child providers.
        assertEquals("[\"a\",\"b\"]", data.getString("tags"));
    }

    @Test
    public void xmlRootAttributesAndChildElements() throws Exception {
        DataProviderBuilder b = new DataProviderBuilder();
        String xml = "<render templateName=\"t.docx\"><data><name>Jo &amp; Al</name><line q=\"1\"/><line q=\"2\"/></data></render>";
        // The XML root's attributes become top-level keys, while the root element's own name does
        // not appear among the keys.
        b.addXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, false);
        DataProvider dp = b.getDataProvider();
        assertEquals(Arrays.asList("templateName", "data"), Arrays.asList(((MemoryDataProvider) dp).getStringKeys().toArray()));
        MemoryDataProvider data = child(dp, "data", 0);
        // The &amp; entity is decoded in the stored value.
        assertEquals("Jo & Al", data.getString("name"));
        // The two sibling line elements become two children under "line", so index 1 is the one
        // with q=2.
        assertEquals("2", child(data, "line", 1).getString("q"));
    }
}
