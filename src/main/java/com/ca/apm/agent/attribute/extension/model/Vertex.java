package com.ca.apm.agent.attribute.extension.model;

import java.util.Map;

/**
 * A vertex of the graph: its id and its attributes.
 */
public class Vertex {

    private String id;

    private Map<String, String> attributes;

    /** @param id the vertex id */
    public void setId(String id) {
        this.id = id;
    }

    /** @param attributes the attributes */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
