package com.ca.apm.agent.attribute.extension.model;

import java.util.List;
import java.util.Map;

/**
 * A graph of vertices and edges, as the graph store takes it.
 */
public class Graph {

    private List<Vertex> vertices;

    private List<Map<String, String>> edges;

    /** @param vertices the vertices */
    public void setVertices(List<Vertex> vertices) {
        this.vertices = vertices;
    }

    /** @param edges the edges */
    public void setEdges(List<Map<String, String>> edges) {
        this.edges = edges;
    }
}
