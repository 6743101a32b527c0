package com.lanrarix.template.population;

import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data held in memory: strings and nested providers by name, and images kept in temporary files
 * until cleanup.
 */
public class MemoryDataProvider implements MutableDataProvider, Cleanable {

    private final Map<String, String> strings = new LinkedHashMap<String, String>();
    private final Map<String, List<DataProvider>> children = new LinkedHashMap<String, List<DataProvider>>();
    private final Map<String, File> images = Collections.synchronizedMap(new LinkedHashMap<String, File>());
    private String dataFormat;

    @Override
    public String getString(String key) {
        return strings.get(key);
    }

    /**
     * @return the names that hold a string or nested providers
     */
    public Set<String> getStringKeys() {
        Set<String> keys = new LinkedHashSet<String>(strings.keySet());
        keys.addAll(children.keySet());
        return keys;
    }

    /**
     * @return the providers nested under the name (several for a repeated element), possibly none
     */
    public List<DataProvider> getDataProviders(String key) {
        List<DataProvider> list = children.get(key);
        return list == null ? Collections.<DataProvider>emptyList() : list;
    }

    /**
     * @return "json" or "xml" when the values were read from JSON or XML, else null
     */
    public String getDataFormat() {
        return dataFormat;
    }

    void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    void putString(String key, String value) {
        strings.put(key, value);
    }

    void addDataProvider(String key, DataProvider provider) {
        children.computeIfAbsent(key, k -> new ArrayList<DataProvider>()).add(provider);
    }

    @Override
    public void setImage(String name, InputStream image) throws IOException {
        File file = FileUtilities.createTempFile("dpimg", ".img");
        try (OutputStream out = new FileOutputStream(file)) {
            FileUtilities.streamOut(image, out, new byte[8192]);
        }
        FileUtilities.delete(images.put(name, file));
    }

    /**
     * @return the image stored for the name, or null
     */
    public File getImage(String name) {
        return images.get(name);
    }

    /**
     * Deletes the images' temporary files, here and in nested providers.
     */
    @Override
    public void cleanup() {
        synchronized (images) {
            for (File f : images.values()) {
                FileUtilities.delete(f);
            }
            images.clear();
        }
        for (List<DataProvider> list : children.values()) {
            for (DataProvider child : list) {
                ((Cleanable) child).cleanup();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : strings.entrySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(e.getValue());
        }
        for (Map.Entry<String, List<DataProvider>> e : children.entrySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(e.getValue());
        }
        synchronized (images) {
            for (Map.Entry<String, File> e : images.entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append("=<image ")
                        .append(e.getValue().length()).append(" bytes>");
            }
        }
        return sb.append('}').toString();
    }
}
