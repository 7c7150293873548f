// Stand-in for the Enterprise Manager (EM) the agent reports to: it serves the paths it is given
// and keeps the bodies it receives on them. It is not shipped.
package com.wily.introscope.agent.connection;

import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An EM that answers 200 on the paths it serves, and 404 on any other, as an older EM does.
 */
public class EnterpriseManager {

    private final Set<String> servedPaths;

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** @param servedPaths the paths whose requests the EM takes */
    public EnterpriseManager(String... servedPaths) {
        this.servedPaths = new HashSet<>(Arrays.asList(servedPaths));
    }

    /** @return the post office that hands requests to this EM */
    public PostOffice getPostOffice() {
        return this::receive;
    }

    private RemoteHttpResponse receive(String path, String body) {
        if (!servedPaths.contains(path)) {
            return new RemoteHttpResponse(404, "Not Found", ("No handler for " + path).getBytes(StandardCharsets.UTF_8));
        }
        received.add(body);
        return new RemoteHttpResponse(200, "OK", new byte[0]);
    }

    /**
     * @param seconds how long to wait for one
     * @return the oldest body received and not yet taken, or null when none came in time
     */
    public String nextReceived(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }
}
