package com.ca.apm.agent.attribute.extension.model;

/**
 * A file of {@code name<delimiter>value} lines whose entries are reported as attributes.
 */
public class ExternalFileConfiguration {

    private String fileName;

    private String delimiter;

    private String prefix;

    private String includePrefix;

    private String excludePrefix;

    private String includeSuffix;

    private String excludeSuffix;

    /** @return the file's name, absolute or relative to the agent profile's folder */
    public String getFileName() {
        return fileName;
    }

    /** @param fileName the file's name, absolute or relative to the agent profile's folder */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** @return the character between a name and its value */
    public String getDelimiter() {
        return delimiter;
    }

    /** @param delimiter the character between a name and its value */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /** @return the text put with a dot before each name, or null */
    public String getPrefix() {
        return prefix;
    }

    /** @param prefix the text put with a dot before each name */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** @return the start that a name must have, or null */
    public String getIncludePrefix() {
        return includePrefix;
    }

    /** @param includePrefix the start that a name must have */
    public void setIncludePrefix(String includePrefix) {
        this.includePrefix = includePrefix;
    }

    /** @return the start that a name must not have, or null */
    public String getExcludePrefix() {
        return excludePrefix;
    }

    /** @param excludePrefix the start that a name must not have */
    public void setExcludePrefix(String excludePrefix) {
        this.excludePrefix = excludePrefix;
    }

    /** @return the end that a name must have, or null */
    public String getIncludeSuffix() {
        return includeSuffix;
    }

    /** @param includeSuffix the end that a name must have */
    public void setIncludeSuffix(String includeSuffix) {
        this.includeSuffix = includeSuffix;
    }

    /** @return the end that a name must not have, or null */
    public String getExcludeSuffix() {
        return excludeSuffix;
    }

    /** @param excludeSuffix the end that a name must not have */
    public void setExcludeSuffix(String excludeSuffix) {
        this.excludeSuffix = excludeSuffix;
    }

    @Override
    public String toString() {
        return "ExternalFileConfiguration [fileName=" + fileName + ", delimiter=" + delimiter + ", prefix=" + prefix
                + ", includePrefix=" + includePrefix + ", excludePrefix=" + excludePrefix + ", includeSuffix=" + includeSuffix
                + ", excludeSuffix=" + excludeSuffix + "]";
    }
}
