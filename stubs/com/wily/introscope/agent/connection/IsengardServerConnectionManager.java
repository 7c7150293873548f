// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.agent.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's connection to its Enterprise Manager (EM).
 */
public class IsengardServerConnectionManager {

    private final List<IServerConnectionNotification> observers = new CopyOnWriteArrayList<>();

    private volatile EnterpriseManager connectedServer;

    /** @param observer told from now on when the connection goes up or down */
    public void addConnectionObserver(IServerConnectionNotification observer) {
        observers.add(observer);
    }

    /** @return whether data may be sent: true while the connection is up */
    public boolean shouldSendData() {
        return connectedServer != null;
    }

    /** @return the EM connected to, or null while the connection is down */
    public EnterpriseManager getConnectedServer() {
        return connectedServer;
    }

    /**
     * Brings the connection up, as the agent does when it reaches its EM, and tells the
     * observers.
     *
     * @param server the EM connected to
     */
    public void connect(EnterpriseManager server) {
        connectedServer = server;
        for (IServerConnectionNotification observer : observers) {
            observer.connectionUp();
        }
    }
}
