package com.lanrarix.web.service.rest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of response data: named attributes, named child nodes and named lists of child nodes.
 */
public class JsonBuilder {

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Map<String, JsonBuilder> children = new LinkedHashMap<String, JsonBuilder>();
    private final Map<String, List<JsonBuilder>> childLists = new LinkedHashMap<String, List<JsonBuilder>>();

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, JsonBuilder> getChildren() {
        return children;
    }

    public Map<String, List<JsonBuilder>> getChildLists() {
        return childLists;
    }

    /**
     * @return the items when this node stands for several documents, else null
     */
    public List<JsonBuilder> getItems() {
        return null;
    }
}
