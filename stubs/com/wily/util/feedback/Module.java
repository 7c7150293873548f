// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.feedback;

/**
 * A named part of the agent, whose log lines carry its name.
 */
public class Module {

    private final String name;

    /** @param name the part's name */
    public Module(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
