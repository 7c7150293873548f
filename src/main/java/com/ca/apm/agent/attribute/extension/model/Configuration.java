package com.ca.apm.agent.attribute.extension.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension's whole configuration, read from a JSON file or from the agent profile. Every
 * section starts empty, so a section left out reads as empty, and every list can be cleared.
 */
public class Configuration {

    private List<String> environmentProperties = new ArrayList<>();

    private List<String> systemProperties = new ArrayList<>();

    private List<StaticAttributeConfiguration> staticAttributeConfiguration = new ArrayList<>();

    private List<ExternalFileConfiguration> externalFileConfiguration = new ArrayList<>();

    private List<SentinelFileConfiguration> sentinelFileConfiguration = new ArrayList<>();

    private List<ApplicationAttributeConfiguration> applicationConfiguration = new ArrayList<>();

    private List<ManifestFileConfiguration> manifestFileConfiguration = new ArrayList<>();

    /** @return the environment variables to report */
    public List<String> getEnvironmentProperties() {
        return environmentProperties;
    }

    /** @param environmentProperties the environment variables to report */
    public void setEnvironmentProperties(List<String> environmentProperties) {
        this.environmentProperties = new ArrayList<>(environmentProperties);
    }

    /** @return the system properties to report */
    public List<String> getSystemProperties() {
        return systemProperties;
    }

    /** @param systemProperties the system properties to report */
    public void setSystemProperties(List<String> systemProperties) {
        this.systemProperties = new ArrayList<>(systemProperties);
    }

    /** @return the static attributes */
    public List<StaticAttributeConfiguration> getStaticAttributeConfiguration() {
        return staticAttributeConfiguration;
    }

    /** @param staticAttributeConfiguration the static attributes */
    public void setStaticAttributeConfiguration(List<StaticAttributeConfiguration> staticAttributeConfiguration) {
        this.staticAttributeConfiguration = new ArrayList<>(staticAttributeConfiguration);
    }

    /** @return the external attribute files */
    public List<ExternalFileConfiguration> getExternalFileConfiguration() {
        return externalFileConfiguration;
    }

    /** @param externalFileConfiguration the external attribute files */
    public void setExternalFileConfiguration(List<ExternalFileConfiguration> externalFileConfiguration) {
        this.externalFileConfiguration = new ArrayList<>(externalFileConfiguration);
    }

    /** @return the sentinel files */
    public List<SentinelFileConfiguration> getSentinelFileConfiguration() {
        return sentinelFileConfiguration;
    }

    /** @param sentinelFileConfiguration the sentinel files */
    public void setSentinelFileConfiguration(List<SentinelFileConfiguration> sentinelFileConfiguration) {
        this.sentinelFileConfiguration = new ArrayList<>(sentinelFileConfiguration);
    }

    /** @return the application attributes */
    public List<ApplicationAttributeConfiguration> getApplicationConfiguration() {
        return applicationConfiguration;
    }

    /** @param applicationConfiguration the application attributes */
    public void setApplicationConfiguration(List<ApplicationAttributeConfiguration> applicationConfiguration) {
        this.applicationConfiguration = new ArrayList<>(applicationConfiguration);
    }

    /** @return the manifest files */
    public List<ManifestFileConfiguration> getManifestFileConfiguration() {
        return manifestFileConfiguration;
    }

    /** @param manifestFileConfiguration the manifest files */
    public void setManifestFileConfiguration(List<ManifestFileConfiguration> manifestFileConfiguration) {
        this.manifestFileConfiguration = new ArrayList<>(manifestFileConfiguration);
    }

    @Override
    public String toString() {
        return "Configuration [environmentProperties=" + environmentProperties + ", systemProperties=" + systemProperties
                + ", staticAttributeConfiguration=" + staticAttributeConfiguration + ", externalFileConfiguration="
                + externalFileConfiguration + ", sentinelFileConfiguration=" + sentinelFileConfiguration
                + ", applicationConfiguration=" + applicationConfiguration + ", manifestFileConfiguration="
                + manifestFileConfiguration + "]";
    }
}
