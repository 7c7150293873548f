/*
 * Collects attribute name/value pairs from several sources: whitelisted system properties and
 * environment variables, static configuration entries, key/value lines of external files, the
 * presence of sentinel files, jar manifests and per-application settings. It delivers them to the
 * Enterprise Manager in two ways. At start the service reads its configuration from agent
 * properties or a JSON file, fills the shared attributes map once, and schedules run, which posts
 * that map as JSON to the topology store at the force-report interval. Separately, noticeEvent
 * copies manifest and application attributes onto matching transaction trace events as global
 * parameters. A connection observer sets emStatus, which reportAttributes waits on before posting,
 * and the static kEnableFeature flag stops scheduled reporting when cleared.
 */
package com.ca.apm.agent.attribute.extension.services;

import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.logInfo;

import com.ca.apm.agent.attribute.extension.model.ApplicationAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.ca.apm.agent.attribute.extension.model.ExternalFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.model.ManifestFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.SentinelFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.IEventListener;
import com.wily.introscope.agent.connection.IServerConnectionNotification;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.DelegatingFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.BooleanConfigurationProperty;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.LongConfigurationProperty;
import com.wily.util.resource.IResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Acts as an agent service (start and stop), a transaction event listener (noticeEvent) and a
 * scheduled task (run). The scheduled run executes on the executor's own thread while start and
 * stop run on the caller's, so the maps and lists below are concurrent collections.
 */
public class AgentAttributeDecoratorService implements IDynamicService, IEventListener, Runnable {

    /**
     * Prefix for environment variable attribute names. The six prefix fields are static and not
     * final: initializeProperties replaces each one when its agent property holds a non-blank
     * value, and the change is seen by every instance of this class.
     */
    private static String ENVIRONMENT_ATTRIBUTE_PREFIX = "env.";

    private static String SYSTEM_ATTRIBUTE_PREFIX = "sys.";

    /**
     * Prepended to external file keys, after any per-file prefix, so prefix cfg and name region
     * end up under ext. followed by the escaped cfg.region.
     */
    private static String EXTERNAL_FILE_ATTRIBUTE_PREFIX = "ext.";

    private static String STATIC_ATTRIBUTE_PREFIX = "usr.";

    /**
     * Unlike the other sources, sentinel attribute names are not passed through escapeString after
     * this prefix.
     */
    private static String SENTINAL_FILE_ATTRIBUTE_PREFIX = "sent.";

    /**
     * Used only on transaction event parameters, between the global prefix below and the escaped
     * attribute name; it never appears in the reported map.
     */
    private static String APPLICATION_ATTRIBUTE_PREFIX = "app.";

    private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";

    /**
     * Name of the hot configuration property whose set callback copies its value into
     * kEnableFeature.
     */
    public static final String KENABLE_ATTRIBUTE_EXTENSION = "attribute.decoration.enable.extension";

    private static final String KJSON_FILE_NAME = "attribute.decoration.jsonFileName.configuration";

    private static final String KFORCE_REPORT_INTERVAL = "attribute.decoration.forceReportInterval.configuration";

    private static final String KUSE_PROPERTIES = "attribute.decoration.load.configuration.from.properties";

    /**
     * Default force report interval in minutes; the property callback multiplies it by
     * MILLISECONDS_PER_MINUTE.
     */
    private static final long FORCE_REPORT_INTERVAL = 720L;

    private static final long MILLISECONDS_PER_MINUTE = (60 * 1000);

    /**
     * Static, so it is shared by all instances and read by run on each period; cleared by the
     * property, a failed API check, a failed or empty configuration, or a 4xx reply.
     */
    private static volatile boolean kEnableFeature = true;

    /**
     * Exact names tested with contains, so spelling and case must match the property name.
     */
    private List<String> systemPropertiesWhiteList = new CopyOnWriteArrayList<>();

    private List<String> environmentVariablesWhiteList = new CopyOnWriteArrayList<>();

    private List<StaticAttributeConfiguration> staticAttributeConfiguration = new CopyOnWriteArrayList<>();

    private List<ApplicationAttributeConfiguration> applicationAttributeConfiguration = new CopyOnWriteArrayList<>();

    private List<ManifestFileConfiguration> manifestAttributeConfiguration = new CopyOnWriteArrayList<>();

    private List<ExternalFileConfiguration> externalFilesConfiguration = new CopyOnWriteArrayList<>();

    private List<SentinelFileConfiguration> sfcList = new CopyOnWriteArrayList<>();

    /**
     * Whether each sentinel file existed at the last check; entries with a blank file name get no
     * key and are skipped when attributes are built.
     */
    private Map<SentinelFileConfiguration, Boolean> sfcValueMap = new ConcurrentHashMap<>();

    /**
     * Last-modified times of external files, keyed by the configured file name rather than the
     * resolved path.
     */
    private Map<String, Long> externalAttributeFileModifiedMap = new ConcurrentHashMap<>();

    /**
     * Filtered key/value pairs from all external files; a key read later, from the same or another
     * file, replaces an earlier one.
     */
    private Map<String, String> externalFileAttributeValuesMap = new ConcurrentHashMap<>();

    private String jsonFileName;

    /**
     * The map posted by run; it is filled once during start by the add methods.
     */
    private Map<String, String> attributes = new ConcurrentHashMap<>();

    /**
     * Cleared whenever the EM connection comes up with data sending allowed, and during stop.
     */
    private Map<String, String> oldAttributes = new ConcurrentHashMap<>();

    /**
     * Keyed by resolved File, so two configuration entries naming the same path share one
     * timestamp.
     */
    private ConcurrentHashMap<File, Long> manifestAttributesModifiedMap = new ConcurrentHashMap<>();

    /**
     * Main manifest attributes keyed by lower-cased application name; the key all applies to every
     * decorated event.
     */
    private ConcurrentHashMap<String, Attributes> manifestAttributes = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, ArrayList<ApplicationAttributeConfiguration>> applicationAttributesValuesMap = new ConcurrentHashMap<>();

    private IModuleFeedbackChannel log;

    private IAgent fAgent;

    private AtomicBoolean emStatus = new AtomicBoolean(false);

    /**
     * Directory against which relative external and manifest file names are resolved.
     */
    private String agentHome;

    private ConfigurationManager configManager;

    private ScheduledExecutorService ses;

    private long lastReport;

    private static Module sModule = new Module("AutomaticAttributeDecoration");

    private Configuration configuration = new Configuration();

    /**
     * Milliseconds between scheduled reports, set only by the interval property's callback.
     */
    private Long forceReportInterval;

    private boolean useProperties;

    /*
     * (non-Javadoc)
     * @see com.wily.introscope.agent.service.IAgentService#IAgentService_startService(com.wily.introscope.agent.IAgent, java.util.Map)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void IAgentService_startService(IAgent agent, Map parameterMap) throws Exception {
        // Initialize all resources
        this.log = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), sModule);
        this.configManager = agent.IAgent_getConfigurationManager();

        // Added a New property in configuration Manager to disable the service if it enables/disables manually.
        configManager.add(new BooleanConfigurationProperty(KENABLE_ATTRIBUTE_EXTENSION, true, agent.IAgent_getModuleFeedback(), sModule,
                agent.IAgent_getStringLocalizer()) {

            @Override
            public void set(Object value) {

                // The callback runs whenever the property value changes, so the feature can be
                // switched at run time without a restart.
                setKEnableFeature((Boolean) value);
            }
        });

        logInfo(log, sModule, "Automatic Attribute Decoration extension"
                + ", has been started.");

        this.fAgent = agent;

        // agentHome must be known before any load method resolves relative file names.
        this.agentHome = getAbsoluteAgentPath();

        // When the property has already switched the feature off, nothing is loaded, scheduled or
        // registered, and stop later finds ses null.
        if (!kEnableFeature) {
            return;
        }

        boolean isApiCompatible = AttributeDecorationUtil.checkApiCompatability(log);

        if (!isApiCompatible) {
            setKEnableFeature(false);
            return;
        }

        try {
            // Reads prefixes and configuration and may clear kEnableFeature, hence the second
            // check that follows.
            initializeProperties();

            if (kEnableFeature) {

                agent.addTransactionTraceEventPostProcessor(this);
                // The load steps must precede the add steps: addExternalProperties and
                // addSentinelProperties read the maps filled by loadExternalFileAttributeValues
                // and loadSentinelFileConfigurationValues.
                loadExternalFileAttributeValues();
                loadSentinelFileConfigurationValues();
                loadManifesFileAttributes();
                loadApplicationAttributes();
                addSystemProperties();
                addEnvironmentVariables();
                addStaticProperties();
                addExternalProperties();
                addSentinelProperties();

                // Starting thread executor (SES) to send force report attributes to EM
                ses = new ScheduledThreadPoolExecutor(1, new AttributeDecorationServiceThreadFactory());
                // Initial delay zero, so the first report starts at once on the executor thread,
                // which may then wait up to 300 s for the EM connection. With an interval of 720
                // minutes the period is 720 × 60,000 = 43,200,000 ms.
                ses.scheduleAtFixedRate(this, 0, forceReportInterval, TimeUnit.MILLISECONDS);

                // Registered after scheduling; until connectionUp fires, emStatus stays false and
                // the first run keeps waiting.
                registerObserverForEM();
            }
        } catch (Exception e) {
            // Any failure here, including in scheduling, is logged and start returns normally,
            // leaving whatever was already set up in place.
            log.error("Attribute Extension processeing error", e);
        }
    }

    public static void setKEnableFeature(boolean val) {
        kEnableFeature = val;
    }

    /**
     * Register observer for EM.
     */
    private void registerObserverForEM() {
        final IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();
        manager.addConnectionObserver(new IServerConnectionNotification() {

            @Override
            public void connectionUp() {
                // Only a connection that is allowed to send data marks the EM as available;
                // otherwise emStatus keeps its current value.
                if (manager.shouldSendData()) {
                    emStatus.set(true);
                    oldAttributes.clear();
                }
            }

            @Override
            public void connectionDown() {
                emStatus.set(false);
            }
        });

    }

    /**
     * Registers the interval property, reads the JSON file name and the use-properties switch,
     * applies prefix overrides and then loads the configuration; the prefixes are settled before
     * any add method builds keys with them.
     */
    @SuppressWarnings("null")
    private void initializeProperties() {

        this.configManager.add(new LongConfigurationProperty(KFORCE_REPORT_INTERVAL, FORCE_REPORT_INTERVAL, "Force Report Interval Attribute", null,
                true, false, log, sModule, fAgent.IAgent_getStringLocalizer()) {

            @Override
            public void set(Object value) {

                // Converts minutes to milliseconds; for example 5 becomes 5 × 60,000 = 300,000 ms.
                // The executor reads this field only when start schedules it, so a later change
                // does not alter a running schedule.
                forceReportInterval = (Long.parseLong(value.toString()) * MILLISECONDS_PER_MINUTE);
            }
        });

        jsonFileName = fAgent.IAgent_getIndexedProperties().getProperty(KJSON_FILE_NAME);

        // Defaults to false, so the JSON file is the source unless this property is set.
        useProperties = fAgent.IAgent_getIndexedProperties().getBooleanProperty(KUSE_PROPERTIES, false);

        String envPrefix = fAgent.IAgent_getIndexedProperties().getProperty("attribute.decoration.environment.properties.prefix");

        // An absent or blank value keeps the built-in default prefix; the same rule holds for each
        // override below.
        if ((envPrefix != null) && (!envPrefix.trim().isEmpty())) {
            ENVIRONMENT_ATTRIBUTE_PREFIX = envPrefix;
        }

        String sysPrefix = fAgent.IAgent_getIndexedProperties().getProperty("attribute.decoration.system.properties.prefix");

        if ((sysPrefix != null) && (!sysPrefix.trim().isEmpty())) {
            SYSTEM_ATTRIBUTE_PREFIX = sysPrefix;
        }

        String externalFilePrefix = fAgent.IAgent_getIndexedProperties().getProperty("attribute.decoration.externalfile.prefix");

        if ((externalFilePrefix != null) && (!externalFilePrefix.trim().isEmpty())) {
            EXTERNAL_FILE_ATTRIBUTE_PREFIX = externalFilePrefix;
        }

        String staticAttrPrefix = fAgent.IAgent_getIndexedProperties().getProperty("attribute.decoration.static.attributes.prefix");

        if ((staticAttrPrefix != null) && (!staticAttrPrefix.trim().isEmpty())) {
            STATIC_ATTRIBUTE_PREFIX = staticAttrPrefix;
        }

        String sentinalPrefix = fAgent.IAgent_getIndexedProperties().getProperty("attribute.decoration.sentinelfile.prefix");

        if ((sentinalPrefix != null) && (!sentinalPrefix.trim().isEmpty())) {
            SENTINAL_FILE_ATTRIBUTE_PREFIX = sentinalPrefix;
        }

        String appPrefix = fAgent.IAgent_getIndexedProperties().getProperty("attribute.decoration.application.prefix");

        if ((appPrefix != null) && (!appPrefix.trim().isEmpty())) {
            APPLICATION_ATTRIBUTE_PREFIX = appPrefix;
        }

        initializeConfiguration();
    }

    /**
     * Picks the source, stores the parsed Configuration and copies its sections into the list
     * fields only when at least one section has entries; every failure path clears kEnableFeature.
     */
    private void initializeConfiguration() {

        Reader reader = null;
        try {
            if (useProperties) {
                configuration = AttributeDecorationUtil.fromProperties(fAgent.IAgent_getIndexedProperties());
            } else {
                // In JSON mode, a missing or empty file name leaves nothing to load, so the
                // feature is switched off and start registers nothing.
                if (jsonFileName == null || jsonFileName.isEmpty() || jsonFileName.equals("")) {

                    setKEnableFeature(false);
                    logInfo(log, sModule, "Unable to load the configuration json File with path " + null);
                    return;
                } else {
                    reader = AttributeDecorationUtil.fileReader(jsonFileName);
                    logInfo(log, sModule, "JSON file name " + " " + jsonFileName);
                    configuration = AttributeDecorationUtil.fromJSON(reader, Configuration.class);
                }
            }
            logInfo(log, sModule, "Configurations used are: " + " " + configuration);

            // An empty configuration is not an error but still switches the feature off, since
            // there would be nothing to report.
            boolean validate = validateIfNonEmptyConfigurationExist(configuration);

            if (!validate) {
                setKEnableFeature(false);
                logInfo(log, sModule, "Configurations are empty so disabling the service");
            } else {
                // From here the fields hold the lists returned by the Configuration getters in
                // place of their initial empty lists.
                systemPropertiesWhiteList = configuration.getSystemProperties();
                environmentVariablesWhiteList = configuration.getEnvironmentProperties();
                staticAttributeConfiguration = configuration.getStaticAttributeConfiguration();
                applicationAttributeConfiguration = configuration.getApplicationConfiguration();
                externalFilesConfiguration = configuration.getExternalFileConfiguration();
                manifestAttributeConfiguration = configuration.getManifestFileConfiguration();
                sfcList = configuration.getSentinelFileConfiguration();
            }
        } catch (FileNotFoundException e) {
            // Reached when the named JSON file cannot be found while opening or reading it.
            setKEnableFeature(false);
            logInfo(log, sModule, "Json file doesn't exist , please provide the valid file");
        } catch (Exception e) {
            setKEnableFeature(false);
            log.error("Error occured while reading the json properties", e);
        } finally {
            // The reader is closed whether parsing succeeded or not; it stays null in properties
            // mode and in the early return.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.debug(e);
                }
            }
        }

    }

    /**
     * Checks whether any configuration section is non-empty.
     *
     * @param config
     * @return true if at least one section has entries
     */
    private boolean validateIfNonEmptyConfigurationExist(Configuration config) {

        // Sections are tested in this order and the first non-empty one returns true; a
        // configuration with only a manifest entry passes only at the last test.
        if (!config.getEnvironmentProperties().isEmpty()) {
            return true;
        }

        if (!config.getSystemProperties().isEmpty()) {
            return true;
        }

        if (!config.getStaticAttributeConfiguration().isEmpty()) {
            return true;
        }

        if (!config.getExternalFileConfiguration().isEmpty()) {
            return true;
        }

        if (!config.getSentinelFileConfiguration().isEmpty()) {
            return true;
        }

        if (!config.getApplicationConfiguration().isEmpty()) {
            return true;
        }

        if (!config.getManifestFileConfiguration().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Thread factory class.
     */
    private static class AttributeDecorationServiceThreadFactory implements ThreadFactory {

        final ThreadGroup group;

        final AtomicInteger threadNumber = new AtomicInteger(1);

        AttributeDecorationServiceThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, else the group of
            // the thread creating the factory.
            this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named Agent Attribute Decorator Service 1, 2 and so on; a stack size of
            // 0 lets the JVM choose its default.
            Thread t = new Thread(group, r, "Agent Attribute Decorator Service " + threadNumber.getAndIncrement(), 0L);
            // A daemon thread, so a pending schedule does not keep the JVM from exiting.
            t.setDaemon(true);
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /**
     * Checks if a configured external file is new or has been modified since it was last recorded.
     */
    public boolean checkExternalFileAttributeReload() {

        // Returns true at the first configured file that exists and is either unrecorded or newer
        // than its recorded time, without examining later files. An unrecorded file has its time
        // stored before returning, but a newer one does not, so it keeps reporting true until
        // loadExternalFileAttributeValues records it again. Missing files and per-file exceptions
        // are passed over, and the result is false when none qualifies.
        for (ExternalFileConfiguration efConfiguration : externalFilesConfiguration) {
            try {
                File f = new File(efConfiguration.getFileName());
                if (!f.isAbsolute()) {
                    f = new File(this.agentHome + File.separator + efConfiguration.getFileName());
                }
                if (!f.exists())
                    continue;
                // Keyed by the configured name, matching how loadExternalFileAttributeValues
                // records it.
                if (externalAttributeFileModifiedMap.containsKey(efConfiguration.getFileName())) {
                    if (f.lastModified() > externalAttributeFileModifiedMap.get(efConfiguration.getFileName())) {
                        return true;
                    }
                } else {
                    externalAttributeFileModifiedMap.put(efConfiguration.getFileName(), f.lastModified());
                    return true;
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
                log.debug(e);
            }
        }
        return false;
    }

    /**
     * Checks if a configured manifest file is new or has been modified since it was last recorded.
     */
    public boolean checkManifestFileAttributeReload() {

        // Same test for manifest files, but this map is keyed by the resolved File and this check
        // records nothing; loadManifesFileAttributes does the recording.
        for (ManifestFileConfiguration mfConfiguration : manifestAttributeConfiguration) {
            try {
                File f = new File(mfConfiguration.getFileName());
                if (!f.isAbsolute()) {
                    f = new File(this.agentHome + File.separator + mfConfiguration.getFileName());
                }
                if (!f.exists())
                    continue;

                if (!manifestAttributesModifiedMap.containsKey(f)) {
                    return true;
                }

                if (f.lastModified() > manifestAttributesModifiedMap.get(f)) {
                    return true;
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
                log.debug(e);
            }
        }
        return false;
    }

    /**
     * Uses the parent directory of the agent's configuration file, so
     * /opt/agent/config/agent.profile gives /opt/agent/config. When the resource is not a file,
     * agentHome keeps its current value; when reading the resource throws, the relative name wily
     * is used.
     */
    private String getAbsoluteAgentPath() {

        try {
            final IResource profileResource = fAgent.IAgent_getConfigurationResource();
            if (profileResource != null && profileResource.IResource_isFileResource()) {
                File profileDirectory = new File(profileResource.IResource_getLocation()).getParentFile();
                this.agentHome = profileDirectory.getAbsolutePath();
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
            log.debug(e);
            this.agentHome = "wily";
        }

        return this.agentHome;
    }

    /**
     * Load External File Attributes
     */

    public void loadExternalFileAttributeValues() {
        // Both maps are cleared first, so files dropped from disk or from configuration leave no
        // stale entries or timestamps.
        externalAttributeFileModifiedMap.clear();
        externalFileAttributeValuesMap.clear();

        BufferedReader br = null;

        for (ExternalFileConfiguration efConfiguration : externalFilesConfiguration) {
            try {
                if ((efConfiguration == null) || (efConfiguration.getFileName() == null) || (efConfiguration.getFileName().isEmpty())) {
                    continue;
                }

                File efFile = new File(efConfiguration.getFileName());

                if (!efFile.isAbsolute()) {
                    // Relative names resolve against agentHome, so data/env.txt becomes agentHome
                    // followed by the separator and data/env.txt.
                    efFile = new File(this.agentHome + File.separator + efConfiguration.getFileName());
                }
                if (efFile.exists()) {
                    // Recorded before reading, so a read failure still stores the timestamp and
                    // checkExternalFileAttributeReload will not flag the file again until it
                    // changes.
                    externalAttributeFileModifiedMap.put(efConfiguration.getFileName(), efFile.lastModified());
                    br = new BufferedReader(new FileReader(efFile));
                    loadExternalAttributeValues(br, efConfiguration);
                } else {
                    logInfo(log, sModule, "External File Not Found " + efConfiguration.getFileName());
                }

            } catch (Exception e) {

                // A failure in one file is logged at debug level and the loop moves on to the
                // next.
                log.debug("Error processing external file: " + efConfiguration.getFileName(), e);

            } finally {
                // br is declared outside the loop, so after a missing file it still refers to the
                // previous reader, which was already closed; closing a BufferedReader again has no
                // effect.
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        log.debug("Error processing external file,unable to close the buffer reader: ", e);
                    }
                }
            }

        }
    }

    /**
     * Method to set the cached external attribute values
     *
     * @param br
     * @throws IOException
     */
    private void loadExternalAttributeValues(BufferedReader br, ExternalFileConfiguration efConfiguration) throws IOException {

        // Reads for as long as the reader reports ready; each line is trimmed at both ends before
        // the tests.
        while (br.ready()) {
            String attributeLine = br.readLine().trim();

            // Skips blank lines, lines starting with a semicolon and lines that lack the
            // delimiter.
            if ((attributeLine.length() > 0) && (!attributeLine.startsWith(";")) && (attributeLine.contains(efConfiguration.getDelimiter()))) {
                // The name ends at the first delimiter and the value begins one character after
                // it; with delimiter = the line region=us-east gives name region and value
                // us-east, and a=b=c gives name a and value b=c.
                String attributeName = attributeLine.substring(0, attributeLine.indexOf(efConfiguration.getDelimiter()));
                String attributeValue = attributeLine.substring(attributeLine.indexOf(efConfiguration.getDelimiter()) + 1);

                // The four filters apply in the order include prefix, exclude prefix, include
                // suffix, exclude suffix, and a filter that is null or blank is ignored. Example:
                // include prefix app with exclude suffix .tmp keeps app.port but drops
                // app.cache.tmp and db.host.
                if ((efConfiguration.getIncludePrefix() != null) && (efConfiguration.getIncludePrefix().trim().length() > 0)
                        && (!attributeName.startsWith(efConfiguration.getIncludePrefix()))) {

                    AttributeDecorationUtil.logDebug(log, sModule,
                            "external attribute " + attributeName + " doesn't match includeprefix");

                    continue;
                }

                if ((efConfiguration.getExcludePrefix() != null) && (efConfiguration.getExcludePrefix().trim().length() > 0)
                        && (attributeName.startsWith(efConfiguration.getExcludePrefix()))) {

                    AttributeDecorationUtil.logDebug(log, sModule, "external attribute " + attributeName + " matches excludeprefix");

                    continue;
                }

                if ((efConfiguration.getIncludeSuffix() != null) && (efConfiguration.getIncludeSuffix().trim().length() > 0)
                        && (!attributeName.endsWith(efConfiguration.getIncludeSuffix()))) {

                    AttributeDecorationUtil.logDebug(log, sModule,
                            "external attribute " + attributeName + " attribute doesn't match includesuffix");

                    continue;
                }

                if ((efConfiguration.getExcludeSuffix() != null) && (efConfiguration.getExcludeSuffix().trim().length() > 0)
                        && (attributeName.endsWith(efConfiguration.getExcludeSuffix()))) {

                    AttributeDecorationUtil.logDebug(log, sModule, "external attribute " + attributeName + " attribute matches excludesuffix");

                    continue;
                }

                // A non-blank per-file prefix is joined with a dot: prefix cfg and name region are
                // stored as cfg.region.
                if ((efConfiguration.getPrefix() != null) && (efConfiguration.getPrefix().trim().length() > 0)) {

                    externalFileAttributeValuesMap.put(efConfiguration.getPrefix() + "." + attributeName, attributeValue);

                } else {

                    externalFileAttributeValuesMap.put(attributeName, attributeValue);

                }
            }
        }
    }

    /** Check sentinel file configuration Map */
    public void loadSentinelFileConfigurationValues() {
        // Clears the map and records, for each entry with a non-blank file name, whether that file
        // exists. Names are used as given, so a relative one resolves against the process working
        // directory rather than agentHome. A check that throws records false.
        sfcValueMap.clear();
        for (SentinelFileConfiguration sentinelFileConfiguration : sfcList) {
            try {
                if ((sentinelFileConfiguration != null) && (sentinelFileConfiguration.getFileName() != null)
                        && (!sentinelFileConfiguration.getFileName().isEmpty())) {
                    File sfcfile = new File(sentinelFileConfiguration.getFileName());
                    if (sfcfile.exists()) {
                        sfcValueMap.put(sentinelFileConfiguration, true);
                    } else {
                        sfcValueMap.put(sentinelFileConfiguration, false);
                    }
                }
            } catch (Exception e) {
                sfcValueMap.put(sentinelFileConfiguration, false);
            }
        }
    }

    /** Adding environment variables to Attributes Map */
    private void addEnvironmentVariables() {
        // Only names present in the environment are visited, so a whitelisted variable that is not
        // set is passed over without a log line, while one set to a blank value is logged as not
        // found.
        Map<String, String> environment = System.getenv();

        if (environment == null) {
            return;
        }

        // Iterating environment variables Using entrySet
        for (Map.Entry<String, String> evKey : environment.entrySet()) {

            if (environmentVariablesWhiteList.contains(evKey.getKey())) {

                String val = environment.get(evKey.getKey());

                if ((val != null) && val.trim().length() > 0) {
                    // Example: a whitelisted HOSTNAME with value web01 is stored under env.
                    // followed by the escaped HOSTNAME, with value web01.
                    attributes.put(ENVIRONMENT_ATTRIBUTE_PREFIX + AttributeDecorationUtil.escapeString(evKey.getKey()), val);
                } else {
                    logInfo(log, sModule, "Environment property " + evKey.getKey() + " not found");
                }
            }

        }
    }

    /** Method for Loading Manifes File Attributes */
    public void loadManifesFileAttributes() {

        // Application names of the configured files, used below for recorded files that are no
        // longer present.
        Map<File, String> checkedFiles = new HashMap<>();

        // For each configured manifest file, reloads its attributes when the file is unrecorded or
        // its time has changed; afterwards, recorded files that have since disappeared are
        // handled.
        for (ManifestFileConfiguration manifestConfiguration : manifestAttributeConfiguration) {
            if ((manifestConfiguration == null) || (manifestConfiguration.getFileName() == null) || (manifestConfiguration.getFileName().isEmpty())) {
                continue;
            }

            File manifestFile = new File(manifestConfiguration.getFileName());

            if (!manifestFile.isAbsolute()) {
                manifestFile = new File(this.agentHome + File.separator + manifestFile);
            }

            // Recorded even when the file is missing, so a later deletion can be mapped back to
            // its application name.
            checkedFiles.put(manifestFile, manifestConfiguration.getApplicationName().toLowerCase());

            if (!manifestFile.exists()) {
                logInfo(log, sModule, "Manifest File Configuration not found " + manifestFile);
                continue;
            }

            Long current = manifestAttributesModifiedMap.get(manifestFile);

            // current unboxes to long for the comparison, so any change of time, older or newer,
            // triggers a reload.
            if (current == null || current != manifestFile.lastModified()) {
                manifestAttributesModifiedMap.put(manifestFile, manifestFile.lastModified());
                onChangeManifestFile(manifestConfiguration.getApplicationName().toLowerCase(), manifestFile);
            }
        }

        // check if any files have been deleted since last check
        Set<File> ref = new HashSet<>(manifestAttributesModifiedMap.keySet());
        // Whatever remains was recorded earlier and is no longer there.
        ref.removeIf(File::exists);
        Iterator<File> it = ref.iterator();
        while (it.hasNext()) {
            File deletedFile = it.next();
            // onChangeManifestFile finds the file gone and drops that application's attribute set;
            // the timestamp is then forgotten, so a file that returns counts as new.
            onChangeManifestFile(checkedFiles.get(deletedFile), deletedFile);
            manifestAttributesModifiedMap.remove(deletedFile);
        }

    }

    /**
     * File has changed, reload attributes
     *
     * @param appName
     * @param file
     */
    private void onChangeManifestFile(String appName, File file) {
        // Merges the main attributes of the jar's manifest into the set stored for the
        // application. Keys in the new manifest replace old values, but keys it no longer has
        // remain, and several files for one application accumulate into one set. A missing file
        // removes the application's whole set. Errors, such as a file that cannot be opened as a
        // jar, are logged at debug level.
        JarFile jarfile = null;
        try {
            if (file.exists()) {
                jarfile = new JarFile(file.getAbsolutePath());
                if (jarfile.getManifest() != null) {
                    Manifest manifest = jarfile.getManifest();

                    // get the main attribs
                    Attributes attrs = manifest.getMainAttributes();
                    Attributes existingAttrs = manifestAttributes.get(appName);
                    // The first manifest for an application is stored as its own Attributes
                    // object; later ones are copied into that object.
                    if (existingAttrs == null) {
                        manifestAttributes.put(appName, attrs);
                    } else {
                        existingAttrs.putAll(attrs);
                    }
                }
            } else {
                // invalid file - remove current set of attribs
                manifestAttributes.remove(appName);
            }
        } catch (Exception e) {
            log.debug(e);
        } finally {
            if (jarfile != null) {
                try {
                    jarfile.close();
                } catch (IOException e) {
                    log.debug(e);
                }
            }
        }
    }

    /**
     * Add system properties to the map
     */
    private void addSystemProperties() {

        Properties properties = System.getProperties();

        if (properties == null) {
            return;
        }

        // stringPropertyNames yields only entries whose key and value are both strings; each
        // whitelisted one is stored under sys. followed by the escaped property name.
        for (String propertyKey : properties.stringPropertyNames()) {
            if (systemPropertiesWhiteList.contains(propertyKey)) {
                String val = properties.getProperty(propertyKey);
                if (val != null) {
                    attributes.put(SYSTEM_ATTRIBUTE_PREFIX + AttributeDecorationUtil.escapeString(propertyKey), val);
                } else {
                    logInfo(log, sModule, "System property " + propertyKey + " not found");
                }

            }
        }
    }

    /** Get the static properties and add it to Attributes Map */
    private void addStaticProperties() {

        String attributeKey;

        for (StaticAttributeConfiguration sConfiguration : staticAttributeConfiguration) {
            // Entries with a blank name or no value are skipped. The value goes into a
            // ConcurrentHashMap, which rejects null values.
            if ((sConfiguration == null) || (sConfiguration.getAttributeName() == null) || (sConfiguration.getAttributeName().isEmpty())
                    || (sConfiguration.getValue() == null)) {
                continue;
            }

            // Example: name tier with value gold is stored under usr. followed by the escaped
            // tier, mapped to gold.
            attributeKey = STATIC_ATTRIBUTE_PREFIX + AttributeDecorationUtil.escapeString(sConfiguration.getAttributeName());

            attributes.put(attributeKey, sConfiguration.getValue());
        }

    }

    /** Method for Loading Application Attributes */
    public void loadApplicationAttributes() {

        // Groups application entries by lower-cased application name so lookups from events are
        // case-insensitive. Entries are appended to any list already present, and the map is
        // emptied only by stop; entries with a null application name are skipped.
        for (ApplicationAttributeConfiguration applicationAttribConfiguration : applicationAttributeConfiguration) {

            if ((applicationAttribConfiguration == null) || (applicationAttribConfiguration.getApplicationName() == null)) {
                continue;
            }

            ArrayList<ApplicationAttributeConfiguration> applicationAttributesConfigs = applicationAttributesValuesMap
                    .get(applicationAttribConfiguration.getApplicationName().toLowerCase());

            if (applicationAttributesConfigs == null) {
                applicationAttributesConfigs = new ArrayList<>();
            }
            applicationAttributesConfigs.add(applicationAttribConfiguration);
            // The put is needed for a newly created list; for an existing one it stores the same
            // list again.
            applicationAttributesValuesMap.put(applicationAttribConfiguration.getApplicationName().toLowerCase(), applicationAttributesConfigs);

        }
    }

    /** Get the external file properties and add it to Attributes Map */
    private void addExternalProperties() {
        String attributeKey;

        // Reads the values filled by loadExternalFileAttributeValues, which start runs before this
        // method.
        for (Map.Entry<String, String> entry : externalFileAttributeValuesMap.entrySet()) {
            attributeKey = EXTERNAL_FILE_ATTRIBUTE_PREFIX + AttributeDecorationUtil.escapeString(entry.getKey());
            attributes.put(attributeKey, externalFileAttributeValuesMap.get(entry.getKey()));

        }
    }

    /** Get the sentinel file properties and add it to Attributes Map */
    private void addSentinelProperties() {

        for (SentinelFileConfiguration sentinelFileConfiguration : sfcList) {
            if ((sentinelFileConfiguration != null) && (sfcValueMap.containsKey(sentinelFileConfiguration))) {
                // Example: attribute name deploy with its file present and valueIfFound blue gives
                // sent.deploy = blue. With the file absent the attribute is set only when
                // setValueIfNotFound parses as true, ignoring case; any other text, including
                // null, leaves it out.
                if (sfcValueMap.get(sentinelFileConfiguration)) {
                    attributes.put(SENTINAL_FILE_ATTRIBUTE_PREFIX + sentinelFileConfiguration.getAttributeName(),
                            sentinelFileConfiguration.getValueIfFound());

                } else {
                    if (Boolean.parseBoolean(sentinelFileConfiguration.getSetValueIfNotFound())) {
                        attributes.put(SENTINAL_FILE_ATTRIBUTE_PREFIX + sentinelFileConfiguration.getAttributeName(),
                                sentinelFileConfiguration.getValueIfNotFound());
                    }
                }

            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.wily.introscope.agent.service.IAgentService#IAgentService_getServiceVersion()
     */
    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /*
     * (non-Javadoc)
     * @see com.wily.introscope.agent.service.IAgentService#IAgentService_stopService(com.wily.introscope.agent.IAgent)
     */
    @Override
    public void IAgentService_stopService(IAgent agent) throws Exception {

        // Release our resources. A start that left the extension off made no schedule.
        if (this.ses != null) {
            this.ses.shutdown();
            // Gives a running report 100 ms to finish, then interrupts it; an interrupted
            // reportAttributes stops waiting for the EM and returns.
            this.ses.awaitTermination(100, TimeUnit.MILLISECONDS);
            this.ses.shutdownNow();
        }
        this.systemPropertiesWhiteList.clear();
        this.environmentVariablesWhiteList.clear();
        this.externalFilesConfiguration.clear();
        this.sfcList.clear();
        this.oldAttributes.clear();
        this.attributes.clear();
        // Reports the map just cleared, so an empty set is sent. With no EM connection this call
        // waits up to ten 30-second sleeps (300 s) before returning. Without a schedule nothing
        // was reported and no EM connection is observed, so nothing is sent.
        if (this.ses != null) {
            reportAttributes(oldAttributes);
        }
        this.externalFileAttributeValuesMap.clear();
        this.externalAttributeFileModifiedMap.clear();
        this.staticAttributeConfiguration.clear();
        this.sfcValueMap.clear();
        this.manifestAttributeConfiguration.clear();
        this.manifestAttributesModifiedMap.clear();
        this.manifestAttributes.clear();
        this.applicationAttributesValuesMap.clear();
        this.applicationAttributeConfiguration.clear();
        logInfo(log, sModule, "Automatic Attribute Decoration "
                + " field extension, has been stopped.");
    }

    /**
     * Method for sending the attributes to EM
     *
     * @param topologyAttributes
     * @throws IOException
     */

    public void reportAttributes(Map<String, String> topologyAttributes) throws IOException {
        // Waits at most 10 x 30 s = 300 s for the connection. An interrupt ends the wait.
        int connectionWaitCounter = 0;
        // The counter is tested before each sleep: with the connection down, ten sleeps run and
        // the eleventh test ends the loop. The connection counts as up once connectionUp has fired
        // with data sending allowed.
        while ((!emStatus.get()) && (connectionWaitCounter++ < 10)) {
            try {
                logInfo(log, sModule, "Waiting for EM connection to be up, sleeping for 30 seconds");
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
                log.error(sModule, "Thread waiting for EM connection to be up interrupted");
                Thread.currentThread().interrupt();
                break;
            }
        }

        // If the wait ran out, or was interrupted with the connection still down, nothing is sent
        // and the report is skipped.
        if (emStatus.get()) {
            try {
                Vertex vertex = new Vertex();
                Graph graph = new Graph();
                // The utility turns the map, the agent, the vertex and the graph into the JSON
                // body posted below.
                String atcAttributeJson = AttributeDecorationUtil.reportAttributes(topologyAttributes, fAgent, vertex, graph);

                logInfo(log, sModule,
                        "Attributes reported from Automatic Attribute Decorator extension" + " to Enterprise Manager are" + atcAttributeJson);

                // Posts through the post office of the server the agent is currently connected to.
                RemoteHttpCallClient remoteHttpCallClient = new RemoteHttpCallClient(
                        fAgent.IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice());

                RemoteHttpResponse response = remoteHttpCallClient.doPost("/apm/appmap/ats/graph/store", atcAttributeJson, null);

                // Integer division by 100 gives the status class: 200 to 299 counts as success,
                // and anything else is logged with its reason and body.
                if (response.getHttpCode() / 100 != 2) {
                    log.error("Unexpected respond from topology store: " + response.getHttpCode() + " " + response.getReasonPhrase()
                            + " Body:" + (response.getResponseBody() == null ? null : new String(response.getResponseBody())));
                } else {
                    logInfo(log, sModule, "Automatic Attribute Decorator extension attributes sent to EM successfully");
                }

                // A 4xx reply, such as 404 from a server without this endpoint, switches the
                // feature off, so later scheduled runs post nothing while the schedule itself
                // keeps firing.
                if ((response.getHttpCode() / 100) == 4) {
                    log.error("Automatic Attribute Decoration extension,"
                            + " can't find required API.Incompatiable Enterprise Manager or Agent version..");
                    log.error("Automatic Attribute Decoration extension has been stopped");
                    setKEnableFeature(false);
                }

            } catch (Exception e) {
                // Any failure while building or posting is logged and this report is dropped until
                // the next scheduled run.
                log.error(e);
            }
        }
    }

    private void setEscapedGlobalParameterValue(TransactionComponentData event, String unescapedKey, String unescapedValue) {
        // Example: key Implementation-Version is set as TTPlugin.globalAttribute.app. followed by
        // the escaped key under the default application prefix; the value is escaped too.
        event.setParameterValue(KGLOBAL_ATTRIBUTE_PREFIX + APPLICATION_ATTRIBUTE_PREFIX + AttributeDecorationUtil.escapeString(unescapedKey),
                AttributeDecorationUtil.escapeString(unescapedValue));
    }

    /*
     * (non-Javadoc)
     * @see com.wily.introscope.agent.IEventListener#noticeEvent(com.wily.introscope.spec.server .transactiontrace.TransactionComponentData)
     */
    @Override
    public void noticeEvent(TransactionComponentData event) {
        String resource = event.getResource();
        // Only events whose resource starts with Frontend, Backend or WebServices|Server|, or that
        // are servlets, are decorated; others are left unchanged. This method does not consult
        // kEnableFeature.
        if (resource.startsWith("Frontend") || resource.startsWith("Backend") || event.isServlet()
                || resource.startsWith("WebServices|Server|")) {
            @SuppressWarnings("rawtypes")
            Map parameters = event.getParameters();
            // The application name comes from the event's Application Name parameter; the lookups
            // lower-case it to match the stored keys.
            String appName = (String) parameters.get("Application Name");

            if (appName != null) {
                populateMaifestAttributes(appName, event);
                populateAppAttributes(appName, event);
            }

            // Attributes configured under the application name all are applied to every decorated
            // event, after the application's own ones.
            if (manifestAttributes.containsKey("all")) {

                for (String s : manifestAttributes.keySet()) {
                    populateMaifestAttributes("all", event);
                }
            }

            if (applicationAttributesValuesMap.containsKey("all")) {
                for (String s : applicationAttributesValuesMap.keySet()) {
                    populateAppAttributes("all", event);
                }
            }
        }
    }

    /**
     * Applies Manifest Attributes as event parameters.
     *
     * @param appName
     * @param event
     */

    private void populateMaifestAttributes(String appName, TransactionComponentData event) {

        // Lower-cased because onChangeManifestFile stores sets under lower-cased application
        // names.
        Attributes attrib = manifestAttributes.get(appName.toLowerCase());

        if (attrib != null) {
            Iterator<?> it = attrib.keySet().iterator();
            while (it.hasNext()) {
                // Keys are Attributes.Name objects whose string form is the header name, such as
                // Implementation-Version.
                String attrName = it.next().toString();
                String attrValue = attrib.getValue(attrName);
                setEscapedGlobalParameterValue(event, attrName, attrValue);

            }
        }
    }

    /**
     * populate application attributes
     *
     * @param appName
     * @param event
     */

    private void populateAppAttributes(String appName, TransactionComponentData event) {

        // A name with no entries yields null, which noticeEventInternal treats as nothing to add.
        ArrayList<ApplicationAttributeConfiguration> appAttribConfigs = applicationAttributesValuesMap.get(appName.toLowerCase());

        noticeEventInternal(event, appAttribConfigs);

    }

    /**
     * populate application attributes from the given configurations
     *
     * @param event
     * @param appAttribConfigs
     */
    private void noticeEventInternal(TransactionComponentData event, ArrayList<ApplicationAttributeConfiguration> appAttribConfigs) {

        if (appAttribConfigs != null) {

            for (ApplicationAttributeConfiguration appAttribConfig : appAttribConfigs) {

                // Skips entries with a blank name or a missing or empty value.
                if ((appAttribConfig.getAttributeName() != null) && (!appAttribConfig.getAttributeName().isEmpty())
                        && (appAttribConfig.getValue() != null) && (!appAttribConfig.getValue().isEmpty())) {

                    setEscapedGlobalParameterValue(event, appAttribConfig.getAttributeName(), appAttribConfig.getValue());

                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Reports the whole attributes map on the executor thread each period; while
        // kEnableFeature is false the run does nothing but keeps its place in the schedule.
        if (kEnableFeature) {
            AttributeDecorationUtil.logDebug(log, sModule,
                    "Run method invokation at " + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()));

            try {
                // May block for up to 300 s waiting for the EM; a fixed-rate task on this executor
                // never overlaps itself, so the next run starts only after this one returns.
                reportAttributes(this.attributes);
            } catch (IOException e) {
                log.error(e);
            }
        }
    }
}
