/*
 * Tests how AttributeDecorationUtil.fromProperties turns agent profile properties into a
 * Configuration, and how escapeString rewrites values. The set helper writes each entry's fields
 * and adds the entry's key to its section's comma-separated list. Each section gets one complete
 * entry and one with a field missing or blank, and only the complete one should survive. The
 * second test checks character replacement, null input and the length cut.
 */
package com.ca.apm.agent.attribute.extension.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.wily.util.properties.IndexedProperties;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AttributeDecorationUtilTest {

	private static final String PREFIX = "attribute.decoration.";

	@Test
	void fromPropertiesKeepsCompleteEntriesAndDropsIncompleteOnes() {
		IndexedProperties properties = new IndexedProperties();
		// The padding checks trimming: " HOME,PATH " must come back as exactly HOME and PATH.
		properties.setProperty(PREFIX + "environment.properties", " HOME,PATH ");
		properties.setProperty(PREFIX + "system.properties", "java.version");
		set(properties, "static.attributes", "ok", "attributeName=owner", "value=team");
		set(properties, "static.attributes", "bad", "attributeName=owner", "value= ");
		set(properties, "externalfile", "ok", "fileName=a.txt", "delimiter==", "prefix=p");
		set(properties, "externalfile", "bad", "fileName=b.txt", "prefix=p");
		set(properties, "sentinelfile", "ok", "attributeName=s", "fileName=f", "valueIfFound=y", "valueIfNotFound=n");
		set(properties, "sentinelfile", "bad", "attributeName=s", "fileName=f", "valueIfFound=y", "setValueIfNotFound=true");
		set(properties, "application", "ok", "applicationName=shop", "attributeName=tier", "value=gold");
		set(properties, "application", "bad", "applicationName=shop", "attributeName=tier");
		set(properties, "manifest", "ok", "applicationName=shop", "fileName=shop.jar");
		set(properties, "manifest", "bad", "fileName=shop.jar");

		Configuration configuration = AttributeDecorationUtil.fromProperties(properties);

		assertEquals(Arrays.asList("HOME", "PATH"), configuration.getEnvironmentProperties());
		assertEquals(Arrays.asList("java.version"), configuration.getSystemProperties());
		assertEquals(1, configuration.getStaticAttributeConfiguration().size());
		// The field "delimiter==" is split at its first '=' only, so the stored delimiter is "=".
		assertEquals("=", configuration.getExternalFileConfiguration().get(0).getDelimiter());
		assertEquals(1, configuration.getExternalFileConfiguration().size());
		assertEquals(1, configuration.getSentinelFileConfiguration().size());
		assertEquals(1, configuration.getApplicationConfiguration().size());
		assertEquals(1, configuration.getManifestFileConfiguration().size());
	}

	@Test
	void escapeStringReplacesForbiddenCharactersAndCutsAt128() {
		// Each of the 13 separators between the letters a to n becomes '_'.
		assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m_n", AttributeDecorationUtil.escapeString("a(b)c\\d/e$f{g}h*i=j&k^l:m|n"));
		assertEquals("", AttributeDecorationUtil.escapeString(null));
		char[] longValue = new char[200];
		Arrays.fill(longValue, 'x');
		// Index 127 is the 128th character. The expected result keeps 127 x's plus the escaped '|'
		// and drops everything from index 128.
		longValue[127] = '|';
		assertEquals(new String(longValue, 0, 127) + "_", AttributeDecorationUtil.escapeString(new String(longValue)));
	}

	/** Sets the fields of one entry of a profile section, and lists the entry's key. */
	private static void set(IndexedProperties properties, String section, String key, String... fields) {
		String list = PREFIX + section + ".configurations";
		String keys = properties.getProperty(list);
		// The first entry stores its key alone and later entries append ",key", so "ok" then
		// becomes "ok,bad".
		properties.setProperty(list, keys == null ? key : keys + "," + key);
		for (String field : fields) {
			// A limit of 2 keeps any later '=' in the value.
			String[] nameValue = field.split("=", 2);
			// For example, attribute.decoration.externalfile.configurations.ok.fileName is set to
			// a.txt.
			properties.setProperty(list + "." + key + "." + nameValue[0], nameValue[1]);
		}
	}
}
