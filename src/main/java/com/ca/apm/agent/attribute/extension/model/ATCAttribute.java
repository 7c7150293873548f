package com.ca.apm.agent.attribute.extension.model;

/**
 * The body posted to the Enterprise Manager's graph store: a layer and its graph.
 */
public class ATCAttribute {

    private String layer;

    private Graph graph;

    /** @param layer the layer the graph belongs to */
    public void setLayer(String layer) {
        this.layer = layer;
    }

    /** @param graph the graph */
    public void setGraph(Graph graph) {
        this.graph = graph;
    }
}
