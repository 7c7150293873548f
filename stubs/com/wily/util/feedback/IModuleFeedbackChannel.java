// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.feedback;

/**
 * The agent's log. Every form of every level comes to {@link #print}.
 */
public interface IModuleFeedbackChannel {

    /**
     * Writes one line, or leaves a debug line out when debug lines are not asked for.
     *
     * @param level INFO, WARN, DEBUG or ERROR
     * @param message the line
     * @param t what went wrong, or null
     */
    void print(String level, String message, Throwable t);

    /** @return whether debug lines are written for the module */
    boolean isDebugEnabled(Module module);

    /** @return whether info lines are written for the module: always */
    default boolean isInfoEnabled(Module module) {
        return true;
    }

    /** @param message an info line */
    default void info(String message) {
        print("INFO", message, null);
    }

    /** @param message a warning */
    default void warn(String message) {
        print("WARN", message, null);
    }

    /** @param message a debug line */
    default void debug(String message) {
        print("DEBUG", message, null);
    }

    /** @param t what went wrong, as a debug line */
    default void debug(Throwable t) {
        print("DEBUG", String.valueOf(t), null);
    }

    /**
     * @param message a debug line
     * @param t what went wrong
     */
    default void debug(String message, Throwable t) {
        print("DEBUG", message, t);
    }

    /** @param message an error */
    default void error(String message) {
        print("ERROR", message, null);
    }

    /** @param t what went wrong, as an error */
    default void error(Throwable t) {
        print("ERROR", String.valueOf(t), null);
    }

    /**
     * @param message an error
     * @param t what went wrong
     */
    default void error(String message, Throwable t) {
        print("ERROR", message, t);
    }

    /**
     * @param module the part the error is in
     * @param message an error
     */
    default void error(Module module, String message) {
        print("ERROR", message, null);
    }
}
