package com.ca.apm.agent.attribute.extension.model;

/**
 * A jar whose manifest main attributes decorate the traced components of one application.
 */
public class ManifestFileConfiguration {

    private String applicationName;

    private String fileName;

    /** @return the application's name, or {@code all} */
    public String getApplicationName() {
        return applicationName;
    }

    /** @param applicationName the application's name, or {@code all} */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /** @return the jar's file name, absolute or relative to the agent profile's folder */
    public String getFileName() {
        return fileName;
    }

    /** @param fileName the jar's file name, absolute or relative to the agent profile's folder */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "ManifestFileConfiguration [applicationName=" + applicationName + ", fileName=" + fileName + "]";
    }
}
