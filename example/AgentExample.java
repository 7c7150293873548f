// The example: plays the agent's part for the extension, with the agent's stand-ins in stubs/.
// It is not shipped.
import com.ca.apm.agent.attribute.extension.services.AgentAttributeDecoratorService;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.connection.EnterpriseManager;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the extension in a stand-in agent made from a profile, brings the connection to the
 * Enterprise Manager (EM) up, traces the components named on the command line, prints the first
 * report that the EM receives, stops the extension and prints the report that stopping sends.
 */
public class AgentExample {

    /** The path that the EM stand-in serves. */
    private static final String GRAPH_STORE_PATH = "/apm/appmap/ats/graph/store";

    /**
     * @param args the agent profile, then one traced component an argument: its resource,
     *            optionally followed by {@code @} and its Application Name
     */
    public static void main(String[] args) throws Exception {
        StandInAgent agent = new StandInAgent(new File(args[0]));
        AgentAttributeDecoratorService service = new AgentAttributeDecoratorService();
        service.IAgentService_startService(agent, new HashMap<String, String>());

        EnterpriseManager em = new EnterpriseManager(GRAPH_STORE_PATH);
        agent.IAgent_getIsengardServerConnection().connect(em);

        for (int i = 1; i < args.length; i++) {
            String[] component = args[i].split("@", 2);
            Map<String, String> parameters = new TreeMap<>();
            if (component.length > 1) {
                parameters.put("Application Name", component[1]);
            }
            agent.traceComponent(new TransactionComponentData(component[0], false, parameters));
            System.out.println("Traced component " + component[0] + " " + parameters);
        }

        System.out.println("Waiting for the first report, about 30 s ...");
        System.out.println("The EM received: " + em.nextReceived(60));
        service.IAgentService_stopService(agent);
        System.out.println("On stop the EM received: " + em.nextReceived(5));
    }
}
