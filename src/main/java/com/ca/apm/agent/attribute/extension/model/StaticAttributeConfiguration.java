package com.ca.apm.agent.attribute.extension.model;

/**
 * A fixed attribute from the configuration, reported as {@code usr.<attributeName>}.
 */
public class StaticAttributeConfiguration {

    private String attributeName;

    private String value;

    /** @return the attribute's name, without its prefix */
    public String getAttributeName() {
        return attributeName;
    }

    /** @param attributeName the attribute's name, without its prefix */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /** @return the attribute's value */
    public String getValue() {
        return value;
    }

    /** @param value the attribute's value */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "StaticAttributeConfiguration [attributeName=" + attributeName + ", value=" + value + "]";
    }
}
