// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.properties.hot;

import com.wily.util.properties.IndexedProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands registered properties their values from the agent profile, at once and on every change.
 */
public class ConfigurationManager {

    private final IndexedProperties profile;

    private final Map<String, ConfigurationProperty> properties = new ConcurrentHashMap<>();

    /** @param profile the agent profile */
    public ConfigurationManager(IndexedProperties profile) {
        this.profile = profile;
    }

    /**
     * Registers the property and hands it its value from the profile, or its default.
     *
     * @param property the property
     */
    public void add(ConfigurationProperty property) {
        properties.put(property.getName(), property);
        String text = profile.getProperty(property.getName());
        property.set(text == null ? property.getDefaultValue() : property.parse(text));
    }

    /**
     * Changes a profile value, as the agent does when its profile changes, and hands it to the
     * property registered under that key.
     *
     * @param name the property's key in the profile
     * @param text its new value
     */
    public void changeProperty(String name, String text) {
        profile.setProperty(name, text);
        ConfigurationProperty property = properties.get(name);
        if (property != null) {
            property.set(property.parse(text));
        }
    }
}
