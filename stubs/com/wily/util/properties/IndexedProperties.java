// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.properties;

import java.util.Properties;

/**
 * The agent profile's properties.
 */
public class IndexedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * @param key the property's name
     * @param defaultValue the answer when the property is not set
     * @return true when the property's value is {@code true} in any case
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
