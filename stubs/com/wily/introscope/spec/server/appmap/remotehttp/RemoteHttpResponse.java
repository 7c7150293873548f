// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.spec.server.appmap.remotehttp;

/**
 * The Enterprise Manager's answer to a request.
 */
public class RemoteHttpResponse {

    private final int httpCode;

    private final String reasonPhrase;

    private final byte[] responseBody;

    /**
     * @param httpCode the status code
     * @param reasonPhrase the status text
     * @param responseBody the body, or null
     */
    public RemoteHttpResponse(int httpCode, String reasonPhrase, byte[] responseBody) {
        this.httpCode = httpCode;
        this.reasonPhrase = reasonPhrase;
        this.responseBody = responseBody;
    }

    /** @return the status code */
    public int getHttpCode() {
        return httpCode;
    }

    /** @return the status text */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /** @return the body, or null */
    public byte[] getResponseBody() {
        return responseBody;
    }
}
