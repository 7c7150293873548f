// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.spec.server.appmap.remotehttp;

import com.wily.introscope.agent.connection.PostOffice;

import java.util.Map;

/**
 * Sends HTTP requests to the Enterprise Manager through the agent's connection.
 */
public class RemoteHttpCallClient {

    private final PostOffice postOffice;

    /** @param postOffice the connection's post office */
    public RemoteHttpCallClient(PostOffice postOffice) {
        this.postOffice = postOffice;
    }

    /**
     * @param path the path posted to
     * @param body the request's body
     * @param headers extra headers, or null
     * @return the answer
     */
    @SuppressWarnings("rawtypes")
    public RemoteHttpResponse doPost(String path, String body, Map headers) {
        return postOffice.deliver(path, body);
    }

    /**
     * @param path the path patched
     * @param body the request's body
     * @param headers extra headers, or null
     * @return the answer
     */
    @SuppressWarnings("rawtypes")
    public RemoteHttpResponse doPatch(String path, String body, Map headers) {
        return postOffice.deliver(path, body);
    }
}
