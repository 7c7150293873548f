// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.feedback;

/**
 * A module's view of the agent's log: its lines go to the agent's log, led by the module's name.
 */
public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {

    private final IModuleFeedbackChannel channel;

    private final Module module;

    /**
     * @param channel the agent's log
     * @param module the module writing through this channel
     */
    public DelegatingFeedbackChannel(IModuleFeedbackChannel channel, Module module) {
        this.channel = channel;
        this.module = module;
    }

    @Override
    public void print(String level, String message, Throwable t) {
        channel.print(level, "[" + module + "] " + message, t);
    }

    @Override
    public boolean isDebugEnabled(Module module) {
        return channel.isDebugEnabled(module);
    }
}
