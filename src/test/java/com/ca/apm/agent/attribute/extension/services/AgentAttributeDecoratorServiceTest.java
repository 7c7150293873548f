/*
 * Tests run AgentAttributeDecoratorService inside a StandInAgent made from a profile written into
 * a temporary folder, with an EnterpriseManager that collects the bodies the service posts.
 * agent() writes the JSON configuration and the profile, and start() launches the service and
 * connects the EM only once the service's new thread is in a timed wait. After that, a test either
 * traces components through the agent and reads the parameters added to them, or calls run() or
 * reportAttributes() and parses the first vertex of the next body the EM received. The service
 * keeps kEnableFeature and the attribute prefixes in static fields shared by every test, so the
 * after-each hook and finally blocks put them back.
 */
package com.ca.apm.agent.attribute.extension.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.connection.EnterpriseManager;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentAttributeDecoratorServiceTest {

    /**
     * The path every EnterpriseManager here is built with, except the one made without arguments
     * in the client-error test.
     */
    private static final String GRAPH_STORE_PATH = "/apm/appmap/ats/graph/store";

    /**
     * Start of each parameter name that application and manifest decorations add to a traced
     * component, so APP + "tier" is the key for attribute tier.
     */
    private static final String APP = "TTPlugin.globalAttribute.app.";

    @TempDir
    Path dir;

    private StandInAgent agent;

    private AgentAttributeDecoratorService service;

    /**
     * Tests that start more than one service assign a new EM, so reports from an earlier service
     * are not read as the current one's.
     */
    private EnterpriseManager em = new EnterpriseManager(GRAPH_STORE_PATH);

    @AfterEach
    void stopService() throws Exception {
        if (service != null) {
            // Connects this EM again before stopping, because one test leaves the agent connected
            // to a different EM.
            agent.IAgent_getIsengardServerConnection().connect(em);
            service.IAgentService_stopService(agent);
        }
        // kEnableFeature is static, so a test that switched it off would leave every later service
        // off.
        AgentAttributeDecoratorService.setKEnableFeature(true);
    }

    @Test
    void startsInTheAgentAndReportsOnSchedule() throws Exception {
        // The JSON is written with single quotes, and agent() turns them into double quotes.
        start(agent("{'staticAttributeConfiguration': [{'attributeName': 'owner', 'value': 'team'}],"
                + " 'applicationConfiguration': [{'applicationName': 'all', 'attributeName': 'tier', 'value': 'gold'}]}"));

        // The all-application attribute decorates a component even when it has no Application Name
        // parameter.
        assertEquals("gold", trace("Frontends|Apps|shop", false, null).get(APP + "tier"));
        // No run() call here, so this waits for the service's own scheduled report, which is why
        // the timeout is long.
        JsonObject report = new Gson().fromJson(em.nextReceived(45), JsonObject.class);
        assertEquals("team", attributes(report).get("usr.owner"));
    }

    @Test
    void staysOffWhenDisabledOrWithoutUsableConfigurationAndStillStops() throws Exception {
        String config = "{'applicationConfiguration': [{'applicationName': 'all', 'attributeName': 'tier', 'value': 'gold'}]}";
        // The four cases are extension disabled in the profile, no configuration file named, a
        // named file that does not exist, and an empty JSON object.
        StandInAgent[] agents = { agent(config, "attribute.decoration.enable.extension=false"), agent(null),
            agent(null, "attribute.decoration.jsonFileName.configuration=" + path("missing.json")), agent("{}") };
        for (StandInAgent offAgent : agents) {
            // Resets the static flag so each case starts from on and must switch it off itself.
            AgentAttributeDecoratorService.setKEnableFeature(true);
            AgentAttributeDecoratorService offService = new AgentAttributeDecoratorService();
            offService.IAgentService_startService(offAgent, new HashMap<String, String>());
            assertFalse((Boolean) getStatic("kEnableFeature"));
            agent = offAgent;
            // A size of 1 means only the Application Name parameter remains, so no decoration was
            // added.
            assertEquals(1, trace("Frontends|Apps|shop", false, "shop").size());
            offService.IAgentService_stopService(offAgent);
        }
    }

    @Test
    void readsLeftOutSectionsOfAJsonFileAsEmpty() throws Exception {
        // Only systemProperties is given, so the other sections must keep the empty lists
        // Configuration starts with.
        Files.write(dir.resolve("config.json"), "{'systemProperties': ['os.name']}".replace('\'', '"').getBytes());
        Configuration configuration;
        try (Reader reader = AttributeDecorationUtil.fileReader(path("config.json"))) {
            configuration = AttributeDecorationUtil.fromJSON(reader, Configuration.class);
        }
        assertEquals(Arrays.asList("os.name"), configuration.getSystemProperties());
        assertTrue(configuration.getEnvironmentProperties().isEmpty());
        assertTrue(configuration.getManifestFileConfiguration().isEmpty());
    }

    @Test
    void readsTheConfigurationFromTheProfile() throws Exception {
        String keys = "attribute.decoration.static.attributes.configurations";
        // The keys property lists the names kept and dropped, and each one's fields are read from
        // keys.<name>.<field>. Dropped has a name but no value.
        start(agent(null, "attribute.decoration.load.configuration.from.properties=true", keys + "=kept,dropped",
                keys + ".kept.attributeName=owner", keys + ".kept.value=team", keys + ".dropped.attributeName=other"));

        Map<String, String> attributes = runOnce();
        assertEquals("team", attributes.get("usr.owner"));
        assertFalse(attributes.containsKey("usr.other"));
    }

    @Test
    void reportsEnvironmentSystemAndStaticAttributesUnderTheirPrefixes() throws Exception {
        String config = "{'environmentProperties': ['PATH'], 'systemProperties': ['java.version'],"
                + " 'staticAttributeConfiguration': [{'attributeName': 'a:b', 'value': 'team'}, {'attributeName': 'unset'}]}";
        start(agent(config));
        Map<String, String> attributes = runOnce();
        assertEquals(System.getenv("PATH"), attributes.get("env.PATH"));
        assertEquals(System.getProperty("java.version"), attributes.get("sys.java.version"));
        assertEquals("team", attributes.get("usr.a_b"));
        // Stops the first service before a second one is started in the same test. The after-each
        // hook stops the second.
        stopService();

        em = new EnterpriseManager(GRAPH_STORE_PATH);
        try {
            start(agent(config, "attribute.decoration.environment.properties.prefix=e.", "attribute.decoration.system.properties.prefix=s.",
                    "attribute.decoration.static.attributes.prefix=u."));
            // The profile prefixes replace env., sys. and usr. The static attribute 'unset' has no
            // value and appears under neither set of prefixes.
            assertEquals(new HashSet<>(Arrays.asList("e.PATH", "s.java.version", "u.a_b")), gathered(runOnce()));
        } finally {
            // Setting a prefix in the profile changes the service's static field, so the defaults
            // are restored for later tests.
            setStatic("ENVIRONMENT_ATTRIBUTE_PREFIX", "env.");
            setStatic("SYSTEM_ATTRIBUTE_PREFIX", "sys.");
            setStatic("STATIC_ATTRIBUTE_PREFIX", "usr.");
        }
    }

    @Test
    void reportsExternalFileAttributesThatPassTheFilters() throws Exception {
        // Worked through the filters: "; dbcomment" fails includePrefix db, dbxhost hits
        // excludePrefix dbx, webhost fails db, dbport fails suffix host, dbbackuphost hits
        // backuphost, and the last line has no delimiter. Only dbhost is left, and its value keeps
        // everything after the first '='.
        Files.write(dir.resolve("host.txt"), Arrays.asList("; dbcomment=host", "dbhost=primary=1", "dbxhost=excluded by prefix",
                "webhost=not included by prefix", "dbport=not included by suffix", "dbbackuphost=excluded by suffix",
                "dbhost without the delimiter"));
        start(agent("{'externalFileConfiguration': [{'fileName': 'host.txt', 'delimiter': '=', 'prefix': 'site', 'includePrefix': 'db',"
                + " 'excludePrefix': 'dbx', 'includeSuffix': 'host', 'excludeSuffix': 'backuphost'}]}"));

        // The name is built as ext. plus the configured prefix, a dot and the name, so site and
        // dbhost give ext.site.dbhost.
        assertEquals(Collections.singletonMap("ext.site.dbhost", "primary=1"), gatheredValues(runOnce()));
    }

    @Test
    void reportsSentinelFileAttributes() throws Exception {
        // An empty file is enough, since only its existence is checked.
        Files.write(dir.resolve("found.flag"), new byte[0]);
        // 'TRUE' in capitals still reports valueIfNotFound, while 'false' reports nothing for the
        // missing file, so 'silent' must be absent.
        start(agent("{'sentinelFileConfiguration': ["
                + "{'attributeName': 'found', 'fileName': '" + path("found.flag") + "', 'valueIfFound': 'yes', 'valueIfNotFound': 'no'},"
                + "{'attributeName': 'missing', 'fileName': '" + path("none.flag") + "', 'valueIfFound': 'yes', 'valueIfNotFound': 'no',"
                + " 'setValueIfNotFound': 'TRUE'},"
                + "{'attributeName': 'silent', 'fileName': '" + path("none.flag") + "', 'valueIfFound': 'yes', 'valueIfNotFound': 'no',"
                + " 'setValueIfNotFound': 'false'}]}"));

        Map<String, String> expected = new HashMap<>();
        expected.put("sent.found", "yes");
        expected.put("sent.missing", "no");
        assertEquals(expected, gatheredValues(runOnce()));
    }

    @Test
    void postsTheAttributesAsAOneVertexGraph() throws Exception {
        // The profile's process and agent names make up the second and third parts of the
        // host|process|agent triplet used as the vertex id and name.
        start(agent("{'systemProperties': ['os.name']}", "agent.processName=Proc", "agent.agentName=Agt"));
        // Calls reportAttributes directly, so the only gathered attribute is k.
        service.reportAttributes(Collections.singletonMap("k", "v"));

        JsonObject report = new Gson().fromJson(em.nextReceived(5), JsonObject.class);
        assertEquals("APM_INFRASTRUCTURE", report.get("layer").getAsString());
        assertEquals(1, report.getAsJsonObject("graph").getAsJsonArray("vertices").size());
        String triplet = agent.IAgent_getHostProcessAgentTriplet()[0] + "|Proc|Agt";
        assertEquals("AGENT:" + triplet, report.getAsJsonObject("graph").getAsJsonArray("vertices").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("v", attributes(report).get("k"));
        assertEquals(triplet, attributes(report).get("name"));
    }

    @Test
    void turnsOffWhenTheEmAnswersWithAClientError() throws Exception {
        start(agent("{'systemProperties': ['os.name']}"));
        // Connects an EM built without the graph store path, which the test expects to answer with
        // a client error.
        agent.IAgent_getIsengardServerConnection().connect(new EnterpriseManager());
        service.reportAttributes(Collections.singletonMap("k", "v"));
        assertFalse((Boolean) getStatic("kEnableFeature"));

        agent.IAgent_getIsengardServerConnection().connect(em);
        // With the flag off, run() posts nothing even after the working EM is connected again.
        service.run();
        assertNull(em.nextReceived(0));
    }

    @Test
    void decoratesFrontendBackendServletAndWebServiceComponents() throws Exception {
        // The manifest value contains '|', and the decoration expects it as '_'.
        Path jar = jar("shop.jar", "Implementation-Title", "shop|web");
        // Shop's 'unset' entry has no value. The manifest entry names lower-case shop, the
        // component is traced as SHOP, and ':' and '/' in the all entry become '_'.
        start(agent("{'applicationConfiguration': [{'applicationName': 'Shop', 'attributeName': 'unset'},"
                + " {'applicationName': 'Shop', 'attributeName': 'tier', 'value': 'gold'},"
                + " {'applicationName': 'all', 'attributeName': 'owner:name', 'value': 'a/b'}],"
                + " 'manifestFileConfiguration': [{'applicationName': 'shop', 'fileName': '" + path(jar.getFileName().toString()) + "'}]}"));

        // The decorations from Shop and shop both appear for SHOP, so the application name is
        // matched without regard to case.
        Map<String, String> frontend = trace("Frontends|Apps|shop", false, "SHOP");
        assertEquals("gold", frontend.get(APP + "tier"));
        assertEquals("shop_web", frontend.get(APP + "Implementation-Title"));
        assertEquals("a_b", frontend.get(APP + "owner_name"));
        // Backends, servlets and web services get only the all-application attribute. A Sockets
        // component gets nothing, even with a matching application name.
        assertEquals(Collections.singleton(APP + "owner_name"), decorations(trace("Backends|orders-db", false, null)));
        assertEquals(Collections.singleton(APP + "owner_name"), decorations(trace("Servlets|Cart", true, "billing")));
        assertEquals(Collections.singleton(APP + "owner_name"), decorations(trace("WebServices|Server|quote", false, "billing")));
        assertEquals(Collections.singletonMap("Application Name", "shop"), trace("Sockets|Client", false, "shop"));
    }

    @Test
    void switchesOffAndOnWhileRunning() throws Exception {
        start(agent("{'systemProperties': ['os.name']}"));
        // The property is changed in the running agent, and the next run() follows it without a
        // restart.
        agent.IAgent_getConfigurationManager().changeProperty("attribute.decoration.enable.extension", "false");
        service.run();
        assertNull(em.nextReceived(0));

        agent.IAgent_getConfigurationManager().changeProperty("attribute.decoration.enable.extension", "true");
        service.run();
        assertNotNull(em.nextReceived(0));
    }

    @Test
    void reloadChecksSeeNewChangedAndDeletedFiles() throws Exception {
        // later.txt is configured but does not exist yet, so its appearing counts as a change.
        Path external = Files.write(dir.resolve("host.txt"), Arrays.asList("rack=r1"));
        Path jar = jar("shop.jar", "Implementation-Version", "1");
        start(agent("{'externalFileConfiguration': [{'fileName': 'host.txt', 'delimiter': '='}, {'fileName': 'later.txt', 'delimiter': '='}],"
                + " 'manifestFileConfiguration': [{'applicationName': 'shop', 'fileName': 'shop.jar'}]}"));

        // Nothing has changed since the service loaded the files at start.
        assertFalse(service.checkExternalFileAttributeReload());
        Files.write(dir.resolve("later.txt"), Arrays.asList("row=2"));
        assertTrue(service.checkExternalFileAttributeReload());
        // touch moves the modification time forward, which counts as a change even though the
        // content is the same.
        touch(external);
        assertTrue(service.checkExternalFileAttributeReload());
        // Reloading takes the current files as the new baseline, so the next check sees no change.
        service.loadExternalFileAttributeValues();
        assertFalse(service.checkExternalFileAttributeReload());

        assertFalse(service.checkManifestFileAttributeReload());
        touch(jar);
        assertTrue(service.checkManifestFileAttributeReload());
        // Rewrites the jar with version 2, then reloads so the new manifest value replaces the old
        // one.
        jar("shop.jar", "Implementation-Version", "2");
        service.loadManifesFileAttributes();
        assertEquals("2", trace("Frontends|Apps|shop", false, "shop").get(APP + "Implementation-Version"));
        // After the jar is deleted, a reload leaves the component with only its Application Name
        // parameter.
        Files.delete(jar);
        service.loadManifesFileAttributes();
        assertEquals(1, trace("Frontends|Apps|shop", false, "shop").size());
    }

    @Test
    void stopClearsEverythingAndReportsAnEmptySetAfterEitherConfigurationMode() throws Exception {
        String json = "{'systemProperties': ['os.name'], 'applicationConfiguration': [{'applicationName': 'all', 'attributeName': 'tier', 'value': 'gold'}]}";
        String keys = "attribute.decoration.application.configurations";
        // The same decorations, given first as a JSON file and then as profile properties, so
        // stopping is checked after both ways of loading.
        StandInAgent[] agents = { agent(json), agent(null, "attribute.decoration.load.configuration.from.properties=true",
            "attribute.decoration.system.properties=os.name", keys + "=tier", keys + ".tier.applicationName=all", keys + ".tier.attributeName=tier",
            keys + ".tier.value=gold") };
        for (StandInAgent modeAgent : agents) {
            em = new EnterpriseManager(GRAPH_STORE_PATH);
            start(modeAgent);
            service.IAgentService_stopService(agent);
            // Cleared so the after-each hook does not stop this service a second time.
            service = null;

            assertEquals(1, trace("Frontends|Apps|shop", false, "shop").size());
            boolean emptyReported = false;
            // Reads every body, waiting up to 5 s for the first and 1 s for each later one,
            // because a scheduled report may arrive before the one sent on stop.
            for (String report = em.nextReceived(5); report != null; report = em.nextReceived(1)) {
                emptyReported |= gathered(attributes(new Gson().fromJson(report, JsonObject.class))).isEmpty();
            }
            assertTrue(emptyReported);
        }
    }

    /** Writes the JSON configuration, if any, and a profile naming it, and makes an agent of them. */
    private StandInAgent agent(String json, String... profileLines) throws IOException {
        StringBuilder profile = new StringBuilder();
        if (json != null) {
            Files.write(dir.resolve("config.json"), json.replace('\'', '"').getBytes());
            // Doubles each backslash, since a properties-style profile reads a single backslash as
            // an escape and would spoil a Windows path.
            profile.append("attribute.decoration.jsonFileName.configuration=").append(path("config.json").replace("\\", "\\\\")).append('\n');
        }
        for (String line : profileLines) {
            profile.append(line).append('\n');
        }
        // Each call gets its own profile file, while config.json is shared and rewritten by each
        // call that passes JSON.
        Path file = Files.createTempFile(dir, "agent", ".profile");
        Files.write(file, profile.toString().getBytes());
        return new StandInAgent(file.toFile());
    }

    /** Starts the service as the agent does, waits until its first run waits for the EM, then brings the EM up. */
    private void start(StandInAgent startingAgent) throws Exception {
        agent = startingAgent;
        // Threads that already exist are recorded so that only the thread the service starts is
        // matched.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service = new AgentAttributeDecoratorService();
        service.IAgentService_startService(agent, new HashMap<String, String>());
        // Polls every 10 ms, giving up after 500 tries, or about 5 s.
        for (int i = 0; !firstRunWaits(before); i++) {
            if (i == 500) {
                fail("the first run never waited for the EM");
            }
            Thread.sleep(10);
        }
        // Connecting only now means the service's first run begins with no EM connected.
        agent.IAgent_getIsengardServerConnection().connect(em);
    }

    /**
     * True once a thread created after the snapshot, with the service's name prefix, is in
     * TIMED_WAITING.
     */
    private static boolean firstRunWaits(Set<Thread> before) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Agent Attribute Decorator Service")
                    && thread.getState() == Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /** Runs the service's scheduled report once and gives the attributes that the EM received. */
    private Map<String, String> runOnce() throws InterruptedException {
        service.run();
        return attributes(new Gson().fromJson(em.nextReceived(5), JsonObject.class));
    }

    /** Hands a traced component to the agent's post-processors and gives its parameters. */
    private Map<String, String> trace(String resource, boolean servlet, String applicationName) {
        Map<String, String> parameters = new TreeMap<>();
        if (applicationName != null) {
            parameters.put("Application Name", applicationName);
        }
        // The agent's post-processors add their decorations to this same map, so returning it
        // shows what was added.
        agent.traceComponent(new TransactionComponentData(resource, servlet, parameters));
        return parameters;
    }

    private static Set<String> decorations(Map<String, String> parameters) {
        Set<String> names = new HashSet<>(parameters.keySet());
        // Leaves only the added names by removing the parameter the test put in itself.
        names.remove("Application Name");
        return names;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> attributes(JsonObject report) {
        // Reads the attributes of the first vertex, and reports checked in
        // postsTheAttributesAsAOneVertexGraph have exactly one.
        JsonObject vertex = report.getAsJsonObject("graph").getAsJsonArray("vertices").get(0).getAsJsonObject();
        return new Gson().fromJson(vertex.get("attributes"), Map.class);
    }

    /** The reported attributes without the three that every report has. */
    private static Map<String, String> gatheredValues(Map<String, String> attributes) {
        Map<String, String> gathered = new HashMap<>(attributes);
        // Drops name, type and TTPlugin.sourceID so a test compares only the attributes its
        // configuration produced.
        gathered.keySet().removeAll(Arrays.asList("name", "type", "TTPlugin.sourceID"));
        return gathered;
    }

    private static Set<String> gathered(Map<String, String> attributes) {
        return gatheredValues(attributes).keySet();
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    private Path jar(String name, String attribute, String value) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue(attribute, value);
        // The jar holds only the manifest. Returning inside the try still closes both streams, so
        // the jar is complete before it is read.
        try (OutputStream out = Files.newOutputStream(dir.resolve(name)); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            return dir.resolve(name);
        }
    }

    private static void touch(Path file) {
        File f = file.toFile();
        // Ten seconds is added so the new time clearly differs even on file systems with coarse
        // timestamps. setLastModified returns false if the time could not be set.
        assertTrue(f.setLastModified(f.lastModified() + 10000));
    }

    /**
     * Reads a private static field of the service by reflection, with null as the target because
     * the field is static.
     */
    private static Object getStatic(String name) throws ReflectiveOperationException {
        Field field = AgentAttributeDecoratorService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a private static field by reflection. The new value lasts for the rest of the JVM, so
     * tests put back what they change.
     */
    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = AgentAttributeDecoratorService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
