/*
 * Utility routines for the attribute decoration extension: checking that the agent and server
 * expose the APIs it needs, building a Configuration from JSON or from indexed properties, and
 * turning an agent's attribute map into a single-vertex graph serialized as JSON. fromProperties
 * reads a comma-separated list of keys for each section, then looks up sub-properties under the
 * prefix "section.key." and keeps only entries whose required fields are present. The helpers
 * share no mutable state; each call creates its own Gson instance and collections. The small
 * string and logging helpers at the end serve the other methods and callers.
 */
package com.ca.apm.agent.attribute.extension.util;

import com.ca.apm.agent.attribute.extension.model.ATCAttribute;
import com.ca.apm.agent.attribute.extension.model.ApplicationAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.ca.apm.agent.attribute.extension.model.ExternalFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.model.ManifestFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.SentinelFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.google.gson.Gson;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.IEventListener;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.IndexedProperties;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeDecorationUtil {

	/**
	 * Character class matched by escapeString; each of ( ) \ / $ { } * = & ^ : | is replaced with
	 * an underscore.
	 */
	private static final String INVALID_CHARACTER_REGEX = "[()\\\\/${}*=&^:|]";

	/**
	 * Maximum length of an escaped string; longer results are cut to this many characters.
	 */
	private static final int ESCAPED_STRING_LENGTH = 128;
	private static final String COMMA            = ",";
	private static final String DOT              = ".";
	
	/**
	 * Property names holding the comma-separated key lists, one per section; per-entry values live
	 * under "name.key.field".
	 */
	private static final String environmentPropertyKey = "attribute.decoration.environment.properties";
	private static final String systemPropertyKey = "attribute.decoration.system.properties";
	private static final String staticAttributes = "attribute.decoration.static.attributes.configurations";
	private static final String externalFile = "attribute.decoration.externalfile.configurations";
	private static final String sentinelFile = "attribute.decoration.sentinelfile.configurations";
	private static final String application = "attribute.decoration.application.configurations";
	private static final String applicationManifest = "attribute.decoration.manifest.configurations";
	
	// Making the Constructor private because AttributeDecorationUtil is a utility class
	private AttributeDecorationUtil () {}
	
	/*
	*  To check whether the reqiuired API Implementation by Introscope Agent and Enterprise Manager is available
	*  @param log
	*	a @IModuleFeedbackChannel for logging
	*
	* The extention run only on compatible version Introscope Enterprise Manager and Agents
	*/
	
	public static boolean checkApiCompatability(IModuleFeedbackChannel log) {
		
		// Starts true and only turns false when a reflective lookup throws.
		boolean isCompatible = true;
		
		// Class.forName and getMethod throw ClassNotFoundException or NoSuchMethodException when
		// the agent or server lacks an API; both are Exceptions, so any missing piece leads to the
		// catch block.
		try {

			//Check whether RemoteHttpCallClient Class exist or not
			Class.forName("com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient");
			//Check whether RemoteHttpCallClient Class has doPatch API Implementation or not
			RemoteHttpCallClient.class.getMethod("doPatch", String.class, String.class, Map.class);
			//Check whether RemoteHttpCallClient Class has doPost API Implementation or not
			RemoteHttpCallClient.class.getMethod("doPost", String.class, String.class, Map.class);
			//Check whether IAgent Class has addTransactionTraceEventPostProcessor API Implementation or not
			IAgent.class.getMethod("addTransactionTraceEventPostProcessor", IEventListener.class);

		} catch (Exception e) {

			log.error("Automatic Attribute Decoration  field extension, can't find required API. Incompatiable Enterprise Manager or Agent version..");
			log.error("Automatic Attribute Decoration extension has been stopped");
			log.debug(e);

			// The caller is expected to stop the extension when this method returns false.
			isCompatible = false;

		}
		return isCompatible;
	}

	/**
	 * Reads json configuration file with all the attribute configurations
	 * 
	 * @param json 
	 *   String represenation of json file
	 * @param className 
	 *   Class name of configuration class to which json look up keys will be
	 *   mapped 
	 * @return Configuration 
	 *   java pojo object which will hold all configuration -keys and
	 *   their values
	 */

	public static <T> T fromJSON(String json, Class<T> className) {
		// Gson returns null for a null or empty JSON string rather than an empty object, so
		// callers must handle a null result.
		return new Gson().fromJson(json, className);
	}

	/**
	 * Reads json configuration file with all the attribute configurations
	 * 
	 * @param json 
	 *   Reader represenation of json file
	 * @param className 
	 *   Class name of configuration class to which json look up keys will be
	 *   mapped 
	 * @return Configuration 
	 *   java pojo object which will hold all configuration -keys and
	 *   their values
	 */
	
	public static <T> T fromJSON(Reader json, Class<T> className) {
		// Gson does not close the Reader; the caller that opened it remains responsible for
		// closing it.
		return new Gson().fromJson(json, className);
	}

	/**
	 * Reads properties configuration file with all the attribute configurations
	 * 
	 * @param properties 
	 *   IndexedProperties represenation of properties file
	 * @return Configuration 
	 *   java pojo object which will hold all configuration -keys and
	 *   their values
	 */	

	public static Configuration fromProperties(IndexedProperties properties) {
		
		Configuration config = new Configuration();
		
		// Environment and system property lists are stored as raw name lists; no sub-properties
		// are read for them.
		String strEnvKey = properties.getProperty(environmentPropertyKey);

		if (strEnvKey != null && !strEnvKey.trim().isEmpty()) {
			// The whole value is trimmed but each piece is not, so "A, B" yields "A" and " B".
			config.setEnvironmentProperties(Arrays.asList(strEnvKey.trim().split(COMMA)));
		}
		
		String strSystemKey = properties.getProperty(systemPropertyKey);
		
		if (strSystemKey != null && !strSystemKey.trim().isEmpty()) {
			config.setSystemProperties(Arrays.asList(strSystemKey.trim().split(COMMA)));
		}
		
		String strStaticAttributes = properties.getProperty(staticAttributes);
		
		// A section's setter is only called when its key list is non-blank; otherwise that
		// Configuration field keeps whatever default the model gives it.
		if (strStaticAttributes != null && !strStaticAttributes.trim().isEmpty()) {
			
			List<String> configList = Arrays.asList(strStaticAttributes.trim().split(COMMA));
			
			List<StaticAttributeConfiguration> staticAttributeConfiguration = new ArrayList<StaticAttributeConfiguration>();
			
			// For example, key list "s1" with
			// "...static.attributes.configurations.s1.attributeName=env" and "...s1.value=prod"
			// yields one entry env=prod. Keys come straight from the split, so a key written as "
			// s1" looks up a property name containing that space.
			for (String key : configList) {
				
				StaticAttributeConfiguration staticConfig = new StaticAttributeConfiguration();
				// Unlike the other sections, these two values are stored without trimming; the
				// check below only uses trimming to decide blankness.
				staticConfig.setAttributeName(properties.getProperty(staticAttributes + DOT + key + DOT + "attributeName"));
				staticConfig.setValue(properties.getProperty(staticAttributes + DOT + key + DOT + "value"));
				
				if (!isNullOrEmpty(staticConfig.getAttributeName()) && !isNullOrEmpty(staticConfig.getValue())) {
					staticAttributeConfiguration.add(staticConfig);
				}
				
			}
			
			config.setStaticAttributeConfiguration(staticAttributeConfiguration);
		}
		
		String strExternalFile = properties.getProperty(externalFile);
		
		if (strExternalFile != null && !strExternalFile.trim().isEmpty()) {
			
			List<String> configList = Arrays.asList(strExternalFile.trim().split(COMMA));
			
			List<ExternalFileConfiguration> externalFileConfiguration = new ArrayList<ExternalFileConfiguration>();
			
			for (String key : configList) {
				
				// Starts true and is cleared by any missing required field, so a partial entry is
				// dropped without logging.
				boolean addToList = true;
				ExternalFileConfiguration extConfig = new ExternalFileConfiguration();
				String fileName = properties.getProperty(externalFile + DOT + key + DOT + "fileName");
				
				// fileName and delimiter are required; the prefix, include and exclude fields are
				// optional and left unset when blank.
				if (!isNullOrEmpty(fileName)) {
					extConfig.setFileName(fileName.trim());
				} else {
					addToList = false;
				}
				
				String delimiter = properties.getProperty(externalFile + DOT + key + DOT + "delimiter");
				
				if (!isNullOrEmpty(delimiter)) {
					extConfig.setDelimiter(delimiter.trim());
				} else {
					addToList = false;
				}
				
				String prefix = properties.getProperty(externalFile + DOT + key + DOT + "prefix");

				if (!isNullOrEmpty(prefix)) {
					extConfig.setPrefix(prefix.trim());
				}

				String includePrefix = properties.getProperty(externalFile + DOT + key + DOT + "includePrefix");
				
				if (!isNullOrEmpty(includePrefix)) {
					extConfig.setIncludePrefix(includePrefix.trim());
				}

				String excludePrefix = properties.getProperty(externalFile + DOT + key + DOT + "excludePrefix");
				
				if (!isNullOrEmpty(excludePrefix)) {
					extConfig.setExcludePrefix(excludePrefix.trim());
				}

				String includeSuffix = properties.getProperty(externalFile + DOT + key + DOT + "includeSuffix");
				
				if (!isNullOrEmpty(includeSuffix)) {
					extConfig.setIncludeSuffix(includeSuffix.trim());
				}
				
				String excludeSuffix = properties.getProperty(externalFile + DOT + key + DOT + "excludeSuffix");
				
				if (!isNullOrEmpty(excludeSuffix)) {
					extConfig.setExcludeSuffix(excludeSuffix.trim());
				}
				
				if (addToList) {
					externalFileConfiguration.add(extConfig);
				}
			}
			
			config.setExternalFileConfiguration(externalFileConfiguration);
		}
		
		String strSentinalFile = properties.getProperty(sentinelFile);
		
		if (strSentinalFile != null && !strSentinalFile.trim().isEmpty()) {
			
			List<String> configList = Arrays.asList(strSentinalFile.trim().split(COMMA));
			
			List<SentinelFileConfiguration> sentinelFileConfiguration = new ArrayList<SentinelFileConfiguration>();
			
			for (String key : configList) {
				// A sentinel entry needs all four of attributeName, fileName, valueIfFound and
				// valueIfNotFound; only setValueIfNotFound is optional.
				boolean addToList = true;
				SentinelFileConfiguration sentinelFileConfig = new SentinelFileConfiguration();
				String attributeName = properties.getProperty(sentinelFile + DOT + key + DOT + "attributeName");
				
				if (!isNullOrEmpty(attributeName)) {
					sentinelFileConfig.setAttributeName(attributeName.trim());
				} else {
					addToList = false;
				}
				
				String fileName = properties.getProperty(sentinelFile + DOT + key + DOT + "fileName");
				
				if (!isNullOrEmpty(fileName)) {
					sentinelFileConfig.setFileName(fileName.trim());
				} else {
					addToList = false;
				}
				
				String valueIfFound = properties.getProperty(sentinelFile + DOT + key + DOT + "valueIfFound");
				
				if (!isNullOrEmpty(valueIfFound)) {
					sentinelFileConfig.setValueIfFound(valueIfFound.trim());
				} else {
					addToList = false;
				}
				
				String valueIfNotFound = properties.getProperty(sentinelFile + DOT + key + DOT + "valueIfNotFound");
				
				if (!isNullOrEmpty(valueIfNotFound)) {
					sentinelFileConfig.setValueIfNotFound(valueIfNotFound.trim());
				} else {
					addToList = false;
				}
				
				// Read as a string and stored trimmed; no boolean parsing happens here.
				String setValueIfNotFound = properties.getProperty(sentinelFile + DOT + key + DOT + "setValueIfNotFound");
				
				if (!isNullOrEmpty(setValueIfNotFound)) {
					sentinelFileConfig.setSetValueIfNotFound(setValueIfNotFound.trim());
				}

				if (addToList) {
					sentinelFileConfiguration.add(sentinelFileConfig);
				}
			}

			config.setSentinelFileConfiguration(sentinelFileConfiguration);
		}
		
		String strApplicationConfig = properties.getProperty(application);
		
		if (strApplicationConfig != null && !strApplicationConfig.trim().isEmpty()) {
			
			List<String> configList = Arrays.asList(strApplicationConfig.trim().split(COMMA));
			
			List<ApplicationAttributeConfiguration> applicationConfiguration = new ArrayList<ApplicationAttributeConfiguration>();
			
			for (String key : configList) {
				// All three of applicationName, attributeName and value are required for an
				// application entry to be kept.
				boolean addToList = true;
				ApplicationAttributeConfiguration appConfig = new ApplicationAttributeConfiguration();
				String applicationName = properties.getProperty(application + DOT + key + DOT + "applicationName");
				
				if (!isNullOrEmpty(applicationName)) {
					appConfig.setApplicationName(applicationName.trim());
				} else {
					addToList = false;
				}
				
				String attributeName = properties.getProperty(application + DOT + key + DOT + "attributeName");
				
				if (!isNullOrEmpty(attributeName)) {
					appConfig.setAttributeName(attributeName.trim());
				} else {
					addToList = false;
				}
				
				String value = properties.getProperty(application + DOT + key + DOT + "value");
				
				if (!isNullOrEmpty(value)) {
					appConfig.setValue(value.trim());
				} else {
					addToList = false;
				}
				
				if (addToList) {
					applicationConfiguration.add(appConfig);
				}
			}
			
			config.setApplicationConfiguration(applicationConfiguration);
		}
		
		String strManifestConfig = properties.getProperty(applicationManifest);
		
		if (strManifestConfig != null && !strManifestConfig.trim().isEmpty()) {
			
			List<String> configList = Arrays.asList(strManifestConfig.trim().split(COMMA));
			
			List<ManifestFileConfiguration> manifestFileConfiguration = new ArrayList<ManifestFileConfiguration>();
			
			for (String key : configList) {
				
				ManifestFileConfiguration manifestConf = new ManifestFileConfiguration();
				// A manifest entry is kept only when both applicationName and fileName are
				// non-blank.
				boolean addToList = true;
				String applicationName = properties.getProperty(applicationManifest + DOT + key + DOT + "applicationName");
				
				if (!isNullOrEmpty(applicationName)) {
					manifestConf.setApplicationName(applicationName.trim());
				} else {
					addToList = false;
				}
				
				String fileName = properties.getProperty(applicationManifest + DOT + key + DOT + "fileName");
				
				if (!isNullOrEmpty(fileName)) {
					manifestConf.setFileName(fileName.trim());
				} else {
					addToList = false;
				}
				
				if (addToList) {
				
					manifestFileConfiguration.add(manifestConf);	
				}
			}
			
			config.setManifestFileConfiguration(manifestFileConfiguration);
		}	

		// Sections whose every entry was dropped still get an empty list set, which is distinct
		// from a section whose key list was absent.
		return config;
	}


	/**
	 * read java pojo object of attribute configuration details and converts it
	 * to json format
	 * 
	 * @param atcAttribute 
	 *            java pojo object which holds the list of attribute
	 *            configuration
	 * @return String 
	 *         json string represenation of the object
	 */
	public static String toJSON(Object atcAttribute) {
		return new Gson().toJson(atcAttribute);
	}

	/**
	 * Opens the file with the platform default charset and throws FileNotFoundException if it
	 * cannot be opened; the returned Reader must be closed by the caller.
	 */
	public static Reader fileReader(String jsonFileName) throws FileNotFoundException {
		return new FileReader(jsonFileName);
	}

	/**
	 * Fills the supplied vertex and graph in place, replacing any vertices and edges the graph
	 * already held, and returns the JSON of a wrapper with layer APM_INFRASTRUCTURE, one vertex
	 * and no edges.
	 */
	public static String reportAttributes(Map<String, String> topologyAttributes, IAgent fAgent, Vertex vertex,
			Graph graph) {

		ATCAttribute atcAttribute = new ATCAttribute();

		Map<String, String> attributes = new HashMap<String, String>();

		atcAttribute.setLayer("APM_INFRASTRUCTURE");

		List<Vertex> vertices = new ArrayList<Vertex>();

		List<Map<String, String>> edges = new ArrayList<Map<String, String>>();

		// Indexes 0, 1 and 2 are joined with "|", so the triplet must have at least three
		// elements; for host "h1", process "p1" and agent "a1" the name is "h1|p1|a1".
		String[] agentTriplet = fAgent.IAgent_getHostProcessAgentTriplet();

		String qualifiedAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];

		attributes.put("name", qualifiedAgent);
		attributes.put("type", "AGENT");
		// These defaults are written before the topology attributes, so a topology entry with the
		// key "name", "type" or "TTPlugin.sourceID" overwrites them.
		attributes.put("TTPlugin.sourceID", "AutomaticAttributeDecoratorExtension");

		for (Map.Entry<String, String> entry : topologyAttributes.entrySet()) {
			attributes.put(entry.getKey(), entry.getValue());
		}

		// The vertex id is the qualified name prefixed with "AGENT:", for example
		// "AGENT:h1|p1|a1", independent of any overwritten "name" attribute.
		vertex.setId("AGENT:" + qualifiedAgent);

		vertex.setAttributes(attributes);

		vertices.add(vertex);

		graph.setVertices(vertices);

		// An empty edge list is set explicitly so the serialized graph carries an empty edges
		// array rather than leaving the field unset.
		graph.setEdges(edges);

		atcAttribute.setGraph(graph);

		return AttributeDecorationUtil.toJSON(atcAttribute);
	}

	/**
	 * Null input gives the empty string; otherwise each forbidden character becomes "_" and the
	 * result is cut to 128 characters, so "db:prod/eu" becomes "db_prod_eu". Replacement happens
	 * before truncation, and replacing one character with one character keeps the length
	 * unchanged.
	 */
	public static String escapeString(String unescapedString) {

		String escapedString = "";

		if (unescapedString != null) {
			escapedString = unescapedString.replaceAll(INVALID_CHARACTER_REGEX, "_");
			if (escapedString.length() > ESCAPED_STRING_LENGTH) {
				return escapedString.substring(0, ESCAPED_STRING_LENGTH);
			}
		}

		return escapedString;

	}

	/**
	 * Checks the level for the given module before logging, so nothing is written when info is
	 * disabled for it.
	 */
	public static void logInfo(IModuleFeedbackChannel log, Module sModule, String infoMsg) {
		if (log.isInfoEnabled(sModule)) {
			log.info(infoMsg);
		}
	}
	
	/**
	 * Same guard as logInfo, but at debug level.
	 */
	public static void logDebug(IModuleFeedbackChannel log, Module sModule, String debugMsg) {
		if (log.isDebugEnabled(sModule)) {
			log.debug(debugMsg);
		}
	}
	
	/**
	 * Whitespace-only strings count as empty, so "   " returns true; fromProperties relies on this
	 * to reject blank property values.
	 */
	public static boolean isNullOrEmpty(String s) {
		if (s == null || s.trim().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
}
