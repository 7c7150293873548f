package com.ca.apm.agent.attribute.extension.model;

/**
 * An attribute whose value tells whether a file exists.
 */
public class SentinelFileConfiguration {

    private String attributeName;

    private String fileName;

    private String valueIfFound;

    private String valueIfNotFound;

    private String setValueIfNotFound;

    /** @return the attribute's name, without its prefix */
    public String getAttributeName() {
        return attributeName;
    }

    /** @param attributeName the attribute's name, without its prefix */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /** @return the name of the file looked for */
    public String getFileName() {
        return fileName;
    }

    /** @param fileName the name of the file looked for */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** @return the value reported when the file exists */
    public String getValueIfFound() {
        return valueIfFound;
    }

    /** @param valueIfFound the value reported when the file exists */
    public void setValueIfFound(String valueIfFound) {
        this.valueIfFound = valueIfFound;
    }

    /** @return the value reported when the file is missing */
    public String getValueIfNotFound() {
        return valueIfNotFound;
    }

    /** @param valueIfNotFound the value reported when the file is missing */
    public void setValueIfNotFound(String valueIfNotFound) {
        this.valueIfNotFound = valueIfNotFound;
    }

    /** @return {@code "true"} when a missing file is reported with valueIfNotFound */
    public String getSetValueIfNotFound() {
        return setValueIfNotFound;
    }

    /** @param setValueIfNotFound {@code "true"} to report a missing file with valueIfNotFound */
    public void setSetValueIfNotFound(String setValueIfNotFound) {
        this.setValueIfNotFound = setValueIfNotFound;
    }

    @Override
    public String toString() {
        return "SentinelFileConfiguration [attributeName=" + attributeName + ", fileName=" + fileName + ", valueIfFound="
                + valueIfFound + ", valueIfNotFound=" + valueIfNotFound + ", setValueIfNotFound=" + setValueIfNotFound + "]";
    }
}
