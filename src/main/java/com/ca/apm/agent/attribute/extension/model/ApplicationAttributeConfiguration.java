package com.ca.apm.agent.attribute.extension.model;

/**
 * An attribute that decorates the traced components of one application, or of every
 * application when the application name is {@code all}.
 */
public class ApplicationAttributeConfiguration {

    private String applicationName;

    private String attributeName;

    private String value;

    /** @return the application's name, as the component's {@code Application Name} parameter gives it */
    public String getApplicationName() {
        return applicationName;
    }

    /** @param applicationName the application's name, or {@code all} */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /** @return the attribute's name */
    public String getAttributeName() {
        return attributeName;
    }

    /** @param attributeName the attribute's name */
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
        return "ApplicationAttributeConfiguration [applicationName=" + applicationName + ", attributeName=" + attributeName
                + ", value=" + value + "]";
    }
}
