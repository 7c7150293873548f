// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.Locale;

/**
 * A true/false profile property. The log, module and localizer are taken as the agent's API
 * takes them; this stand-in does not use them.
 */
public abstract class BooleanConfigurationProperty extends ConfigurationProperty {

    /**
     * @param name the property's key in the profile
     * @param defaultValue the value when the profile does not set it
     * @param feedback the log
     * @param module the module that owns the property
     * @param localizer the locale of messages
     */
    public BooleanConfigurationProperty(String name, boolean defaultValue, IModuleFeedbackChannel feedback, Module module,
            Locale localizer) {
        super(name, defaultValue);
    }

    @Override
    public Object parse(String text) {
        return Boolean.valueOf(text.trim());
    }
}
