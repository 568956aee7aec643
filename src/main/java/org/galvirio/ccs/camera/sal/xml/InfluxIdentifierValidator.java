package org.galvirio.ccs.camera.sal.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

/**
 * Validates InfluxDB (InfluxQL) identifiers used as field/tag names.
 *
 * An identifier is INVALID if any of the following hold:
 * <ul>
 *   <li>it matches an entry in the InfluxQL reserved-keyword list
 *       ({@code influxdb-reserved-keywords.txt}),</li>
 *   <li>it begins with a digit or an underscore, or</li>
 *   <li>it contains a character outside {@code [A-Za-z0-9_]}.</li>
 * </ul>
 *
 * Enforcement can be switched off with the CCS bootstrap (or system) property
 * {@value #ENABLE_PROPERTY} (set to {@code false}); the default is enabled. When
 * enabled, a small set of pre-existing offending names are grandfathered (see
 * {@code influxdb-name-exceptions.txt}) so that only newly introduced ones fail.
 */
public final class InfluxIdentifierValidator {

    /** Property controlling enforcement. Default: enabled. */
    public static final String ENABLE_PROPERTY = "org.galvirio.ccs.datadictionary.check.influxdb.reserved.names";

    private static final String KEYWORDS_RESOURCE = "influxdb-reserved-keywords.txt";
    private static final String EXCEPTIONS_RESOURCE = "influxdb-name-exceptions.txt";

    private final Set<String> reservedKeywords = new HashSet<>();
    private final Set<String> grandfathered = new HashSet<>();
    private final boolean enabled;

    public InfluxIdentifierValidator() {
        loadKeywords();
        loadExceptions();
        enabled = BootstrapResourceUtils.getBootstrapSystemProperties()
                .getProperty(ENABLE_PROPERTY, "true")
                .trim().equalsIgnoreCase("true");
    }

    private void loadKeywords() {
        try (BufferedReader r = reader(KEYWORDS_RESOURCE)) {
            String line;
            while ((line = r.readLine()) != null) {
                String kw = line.trim();
                if (!kw.isEmpty() && !kw.startsWith("#")) {
                    reservedKeywords.add(kw.toLowerCase());
                }
            }
        } catch (IOException x) {
            throw new RuntimeException("Failed to load " + KEYWORDS_RESOURCE, x);
        }
    }

    private void loadExceptions() {
        try (BufferedReader r = reader(EXCEPTIONS_RESOURCE)) {
            String line;
            while ((line = r.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                String[] parts = trimmed.split("\\s+");
                if (parts.length != 2) {
                    throw new RuntimeException("Invalid line in " + EXCEPTIONS_RESOURCE
                            + " (expected '<topic> <field>'): " + line);
                }
                grandfathered.add(key(parts[0], parts[1]));
            }
        } catch (IOException x) {
            throw new RuntimeException("Failed to load " + EXCEPTIONS_RESOURCE, x);
        }
    }

    private static BufferedReader reader(String resource) {
        InputStream in = BootstrapResourceUtils.getBootstrapResource(resource, InfluxIdentifierValidator.class);
        if (in == null) {
            throw new RuntimeException("Resource not found on classpath: " + resource);
        }
        return new BufferedReader(new InputStreamReader(in));
    }

    private static String key(String topic, String field) {
        return topic + "\u0000" + field;
    }

    /** @return true if enforcement is switched on. */
    public boolean isEnabled() {
        return enabled;
    }

    /** @return true if this (topic, field) pair is a grandfathered pre-existing violation. */
    public boolean isGrandfathered(String topic, String field) {
        return grandfathered.contains(key(topic, field));
    }

    /**
     * Lists the reasons (empty if valid) that the supplied name is not a legal
     * InfluxDB field/tag identifier.
     *
     * @param name column name to check
     * @return list of human-readable violation reasons; empty if valid
     */
    public List<String> violations(String name) {
        List<String> reasons = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            reasons.add("empty name");
            return reasons;
        }
        if (reservedKeywords.contains(name.toLowerCase())) {
            reasons.add("matches reserved InfluxQL keyword '" + name.toUpperCase() + "'");
        }
        if (Character.isDigit(name.charAt(0))) {
            reasons.add("begins with a digit");
        }
        if (name.charAt(0) == '_') {
            reasons.add("begins with an underscore");
        }
        Set<Character> illegal = new HashSet<>();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean ok = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
                    || (ch >= '0' && ch <= '9') || ch == '_';
            if (!ok) {
                illegal.add(ch);
            }
        }
        if (!illegal.isEmpty()) {
            reasons.add("contains illegal character(s) " + illegal + " (only [A-Za-z0-9_] allowed)");
        }
        return reasons;
    }
}
