// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * One component of a transaction trace: its resource and its parameters.
 */
public class TransactionComponentData {

    private final String resource;

    private final boolean servlet;

    private final Map<String, String> parameters;

    /**
     * @param resource the component's resource, such as {@code Frontends|Apps|shop}
     * @param servlet whether the component is a servlet
     * @param parameters the component's parameters, which the post-processors add to
     */
    public TransactionComponentData(String resource, boolean servlet, Map<String, String> parameters) {
        this.resource = resource;
        this.servlet = servlet;
        this.parameters = parameters;
    }

    /** @return the component's resource */
    public String getResource() {
        return resource;
    }

    /** @return whether the component is a servlet */
    public boolean isServlet() {
        return servlet;
    }

    /** @return the component's parameters */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * @param key the parameter's name
     * @param value its value
     */
    public void setParameterValue(String key, String value) {
        parameters.put(key, value);
    }
}
