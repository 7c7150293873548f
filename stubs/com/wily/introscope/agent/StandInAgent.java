// Stand-in for the monitoring agent that loads the extension. It is no agent: it holds a profile,
// hands registered properties their values, keeps the post-processors it is given and hands them
// traced components. It is not shipped.
package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An agent made from a profile file. The profile's {@code agent.processName} and
 * {@code agent.agentName} name it, and {@code agent.debug=true} writes debug lines.
 */
public class StandInAgent implements IAgent {

    private final File profile;

    private final IndexedProperties properties = new IndexedProperties();

    private final ConfigurationManager configurationManager = new ConfigurationManager(properties);

    private final IsengardServerConnectionManager connection = new IsengardServerConnectionManager();

    private final List<IEventListener> postProcessors = new CopyOnWriteArrayList<>();

    private final IModuleFeedbackChannel feedback = new IModuleFeedbackChannel() {

        @Override
        public void print(String level, String message, Throwable t) {
            if (!"DEBUG".equals(level) || isDebugEnabled(null)) {
                System.out.println(level + " " + message + (t == null ? "" : ": " + t));
            }
        }

        @Override
        public boolean isDebugEnabled(Module module) {
            return properties.getBooleanProperty("agent.debug", false);
        }
    };

    /** @param profile the agent profile, a properties file */
    public StandInAgent(File profile) throws IOException {
        this.profile = profile.getAbsoluteFile();
        try (InputStream in = new FileInputStream(profile)) {
            properties.load(in);
        }
    }

    @Override
    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    @Override
    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    @Override
    public Locale IAgent_getStringLocalizer() {
        return Locale.getDefault();
    }

    @Override
    public IndexedProperties IAgent_getIndexedProperties() {
        return properties;
    }

    @Override
    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
        return connection;
    }

    @Override
    public IResource IAgent_getConfigurationResource() {
        return new IResource() {

            @Override
            public boolean IResource_isFileResource() {
                return true;
            }

            @Override
            public String IResource_getLocation() {
                return profile.getPath();
            }
        };
    }

    @Override
    public String[] IAgent_getHostProcessAgentTriplet() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return new String[] { host, properties.getProperty("agent.processName", "Java"), properties.getProperty("agent.agentName", "Agent") };
    }

    @Override
    public void addTransactionTraceEventPostProcessor(IEventListener listener) {
        postProcessors.add(listener);
    }

    /**
     * Hands a traced component to every post-processor, as the agent does when a trace ends.
     *
     * @param component the traced component
     */
    public void traceComponent(TransactionComponentData component) {
        for (IEventListener postProcessor : postProcessors) {
            postProcessor.noticeEvent(component);
        }
    }
}
