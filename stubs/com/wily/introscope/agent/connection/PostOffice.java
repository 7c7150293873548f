// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.agent.connection;

import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;

/**
 * Carries requests over the connection to the Enterprise Manager.
 */
public interface PostOffice {

    /**
     * @param path the path the request is for
     * @param body the request's body
     * @return the Enterprise Manager's answer
     */
    RemoteHttpResponse deliver(String path, String body);
}
