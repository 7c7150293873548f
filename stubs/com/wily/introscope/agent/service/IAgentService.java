// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/**
 * A service that the agent starts and stops.
 */
public interface IAgentService {

    /**
     * @param agent the agent that starts the service
     * @param parameterMap the service's start parameters
     */
    @SuppressWarnings("rawtypes")
    void IAgentService_startService(IAgent agent, Map parameterMap) throws Exception;

    /** @param agent the agent that stops the service */
    void IAgentService_stopService(IAgent agent) throws Exception;

    /** @return the version of the service interface that the service implements */
    int IAgentService_getServiceVersion();
}
