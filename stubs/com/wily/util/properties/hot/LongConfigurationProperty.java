// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.Locale;

/**
 * A whole-number profile property. Only the name and default are used by this stand-in; the
 * other arguments are taken as the agent's API takes them.
 */
public abstract class LongConfigurationProperty extends ConfigurationProperty {

    /**
     * @param name the property's key in the profile
     * @param defaultValue the value when the profile does not set it
     * @param description what the property is for
     * @param units the unit of the value, or null
     * @param positive not used by this stand-in
     * @param optional not used by this stand-in
     * @param feedback the log
     * @param module the module that owns the property
     * @param localizer the locale of messages
     */
    public LongConfigurationProperty(String name, long defaultValue, String description, String units, boolean positive,
            boolean optional, IModuleFeedbackChannel feedback, Module module, Locale localizer) {
        super(name, defaultValue);
    }

    @Override
    public Object parse(String text) {
        return Long.valueOf(text.trim());
    }
}
