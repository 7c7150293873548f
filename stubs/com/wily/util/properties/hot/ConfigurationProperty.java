// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.properties.hot;

/**
 * A profile property whose value the agent hands on when it is registered and whenever it
 * changes.
 */
public abstract class ConfigurationProperty {

    private final String name;

    private final Object defaultValue;

    /**
     * @param name the property's key in the profile
     * @param defaultValue the value when the profile does not set it
     */
    protected ConfigurationProperty(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** @return the property's key in the profile */
    public String getName() {
        return name;
    }

    /** @return the value when the profile does not set it */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param text the value as the profile writes it
     * @return the value
     */
    public abstract Object parse(String text);

    /** @param value the property's new value */
    public abstract void set(Object value);
}
