// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.agent.connection;

/**
 * Told when the connection to the Enterprise Manager goes up or down.
 */
public interface IServerConnectionNotification {

    /** The connection is up. */
    void connectionUp();

    /** The connection is down. */
    void connectionDown();
}
