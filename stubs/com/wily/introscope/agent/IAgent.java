// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.util.Locale;

/**
 * The agent as a service sees it.
 */
public interface IAgent {

    /** @return the agent's log */
    IModuleFeedbackChannel IAgent_getModuleFeedback();

    /** @return the manager of the properties that may change while the agent runs */
    ConfigurationManager IAgent_getConfigurationManager();

    /** @return the locale of the agent's messages */
    Locale IAgent_getStringLocalizer();

    /** @return the agent profile */
    IndexedProperties IAgent_getIndexedProperties();

    /** @return the connection to the Enterprise Manager */
    IsengardServerConnectionManager IAgent_getIsengardServerConnection();

    /** @return the agent profile's resource */
    IResource IAgent_getConfigurationResource();

    /** @return host, process and agent name */
    String[] IAgent_getHostProcessAgentTriplet();

    /** @param listener gets every traced component before the trace is sent */
    void addTransactionTraceEventPostProcessor(IEventListener listener);
}
