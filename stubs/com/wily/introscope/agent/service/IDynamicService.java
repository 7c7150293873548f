// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.agent.service;

/**
 * A service that the agent loads as an extension.
 */
public interface IDynamicService extends IAgentService {
}
