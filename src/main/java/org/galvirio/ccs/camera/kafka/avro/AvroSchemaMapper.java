/*
 * Maps one camera's telemetry data dictionary paths to topics, fields, tag values and Avro schemas
 * using the avro.map mapping. The constructor loads the mapping and the telemetry configuration
 * and registers the heartbeat topic. buildSchemasForLocalDictionaries then walks the configured
 * dictionaries, and addSchemaForDictionaryAndAgent adds one more dictionary later, logging
 * unmatched paths instead of failing on them. Every accepted path adds a field and tag values to a
 * topic shared by name, then every topic's schema is regenerated and verifySchemas checks field
 * names against tags and InfluxDB identifier rules. State lives in concurrent maps and a
 * copy-on-write set, and the getters return copies of the topic map and the path set.
 */
package org.galvirio.ccs.camera.kafka.avro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Schema;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.classes.DataProviderInfoUtils;
import org.galvirio.ccs.camera.sal.xml.InfluxIdentifierValidator;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.camera.sal.xml.Mapping;
import org.galvirio.ccs.camera.sal.xml.TypeConverter;
import org.galvirio.ccs.camera.sal.xml.UnitConverter;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;

/**
 * Builds the Avro Schemas for the telemetry of a CCS subsystem, mapping the
 * DataDictionary paths to topics and fields through the <code>avro.map</code>
 * mapping.
 */
public class AvroSchemaMapper {

    private static final Logger LOG = Logger.getLogger(
            AvroSchemaMapper.class.getName());

    /**
     * Suffixes appended to a monitored path. If any resulting child path exists in the same
     * dictionary, for example temp/limitHi for temp, the quantity gets an extra _state field.
     */
    private static final List<String> config_limits = new ArrayList<>();
    static {
        config_limits.add("/limitLo");
        config_limits.add("/limitHi");
        config_limits.add("/warnLo");
        config_limits.add("/warnHi");
    }

    private final Camera c;

    private final TypeConverter typeConverter;

    private final Mapping map;

    /**
     * Keyed by "lsst." + CSC name + "." + topic name, the same key getTopicByName builds.
     */
    private final Map<String, Topic> topicsByNameMap;

    /**
     * Keyed by agent-qualified paths such as quadbox/temp and quadbox/temp/state, plus the bare
     * heartbeat path isAlive.
     */
    private final Map<String, Topic.TopicField> topicFieldsByPath;

    private final Map<String, TopicWithTags> topicWithTagsByPath;

    /**
     * Each path's entry is the same map instance held by its TopicWithTags, so the two always
     * agree.
     */
    private final Map<String, Map<String, String>> tagValuesByPath;

    /**
     * Rebuilt for every topic at the end of each dictionary build, so a schema reflects all fields
     * added so far.
     */
    private final Map<Topic, Schema> topicSchemaMap;

    private final Set<String> availablePaths;

    private final MakeXMLConfiguration xmlConfig;

    private final String heartbeat_field = "isAlive";

    private Topic heartbeatTopic;

    private final UnitConverter unitConverter;
    private final InfluxIdentifierValidator influxValidator;

    public AvroSchemaMapper(Camera c) {
        this.c = c;

        this.typeConverter = new TypeConverter();
        this.map = Mapping.getMapping("avro.map");
        this.topicsByNameMap = new ConcurrentHashMap<>();
        this.topicFieldsByPath = new ConcurrentHashMap<>();
        this.topicWithTagsByPath = new ConcurrentHashMap<>();
        this.tagValuesByPath = new ConcurrentHashMap<>();
        this.topicSchemaMap = new ConcurrentHashMap<>();
        this.availablePaths = new CopyOnWriteArraySet<>();
        this.unitConverter = new UnitConverter();
        this.influxValidator = new InfluxIdentifierValidator();
        this.xmlConfig = MakeXMLConfiguration.getInstance(c, XMLMaker2.SALType.TELEMETRY);
        // Runs in the constructor so the heartbeat path and schema exist before any dictionary is
        // processed.
        createHeartBeatTopic();
    }

    private void createHeartBeatTopic() {
        heartbeatTopic = getTopicByName("heartbeat", null);

        heartbeatTopic.addField(heartbeat_field, "boolean", "Heartbeat Topic", "unitless");
        Topic.TopicField field = heartbeatTopic.addField(heartbeat_field, "boolean", "Heartbeat Topic", "unitless");
        // Uses the bare field name as the path key with no agent prefix, unlike the keys of
        // dictionary paths.
        topicFieldsByPath.put(heartbeat_field, field);
        TopicWithTags topicWithTags = new TopicWithTags(heartbeatTopic, Collections.EMPTY_MAP);
        topicWithTagsByPath.put(heartbeat_field, topicWithTags);
        tagValuesByPath.put(heartbeat_field, Collections.EMPTY_MAP);
        availablePaths.add(heartbeat_field);
        // Built at once so the heartbeat schema is available even with no dictionaries. Later
        // builds regenerate it, because the topic is also in topicsByNameMap.
        topicSchemaMap.put(heartbeatTopic, AvroSchemaUtils.generateSchemaForTopic(heartbeatTopic));
    }

    /**
     * computeIfAbsent returns the same Topic for the same name, so matching paths from different
     * agents share one topic and one schema and are told apart only by their tag values.
     */
    private Topic getTopicByName(String name, String agentName) {
        String namespace = "lsst." + c.getCscName();
        String topicName = namespace + "." + name;
        return topicsByNameMap.computeIfAbsent(topicName, t -> new Topic(name, namespace));
    }

    /**
     * Passes throwException=true, so any unmatched path fails the whole build. Checked exceptions
     * are wrapped in a RuntimeException.
     */
    void buildSchemasForLocalDictionaries() {
        try {
            buildAvroSchemas();
        } catch (ClassNotFoundException |IOException ex) {
            throw new RuntimeException("Could not build the avro schemas.", ex);
        }
        // Runs after all dictionaries so that a clash between names from different topics is also
        // caught.
        verifySchemas();
    }

    public Map<String, Topic> getAllTopicsMap() {
        // The copy lets callers iterate while dictionaries are being added. Its order follows the
        // ConcurrentHashMap's iteration order, not insertion order.
        return new LinkedHashMap<>(topicsByNameMap);
    }

    /**
     * Returns null for an unmapped path, and GenericRecordManager.addKeyValueForPath uses that
     * null to return false.
     */
    public Topic.TopicField getTopicFieldForPath(String path) {
        return topicFieldsByPath.get(path);
    }

    public TopicWithTags getTopicWithTagsForPath(String path) {
        return topicWithTagsByPath.get(path);
    }

    public Schema getSchemaForTopic(Topic topic) {
        return topicSchemaMap.get(topic);
    }

    public Map<String, String> getTagValuesForPath(String path) {
        return tagValuesByPath.get(path);
    }

    Set<String> getAvailablePaths() {
        return new LinkedHashSet<>(availablePaths);
    }

    public void addSchemaForDictionaryAndAgent(DataProviderDictionary dict, AgentInfo agentInfo) {
        // Passes false, so unmatched paths in a dictionary added later are only logged as
        // warnings. verifySchemas can still throw.
        buildAvroSchemaForDictionary(dict, agentInfo.getName(), false);
        verifySchemas();
    }

    public void removeSchemaForAgent(String agentName) {
        // Not implemented.
    }

    private void buildAvroSchemas() throws ClassNotFoundException, IOException {
        // The configurations are processed in order, and fields are appended to shared topics as
        // they are matched, so this order fixes the field order in the generated schemas.
        for (MakeXMLConfiguration.DictionaryConfiguration dictConfig : xmlConfig.getOrderedListOfDictionaryConfigurations()) {
            buildAvroSchemaForDictionary(dictConfig.getDictionary(), dictConfig.getAgentName(), true);
        }
    }

    private void buildAvroSchemaForDictionary(DataProviderDictionary dict, String agentName, boolean throwException) {
        List<String> missingTrending = new ArrayList<>();
        for (DataProviderInfo info : dict.getDataProviderInfos()) {
            String dataType = info.getAttributeValue(DataProviderInfo.Attribute.DATA_TYPE);
            String doNotTrend = info.getAttributeValue(DataProviderInfo.Attribute.DO_NOT_TREND);
            // Only the exact, case-sensitive string "true" excludes a path from trending.
            if (doNotTrend != null && doNotTrend.equals("true")) {
                continue;
            }
            // Only TRENDING and MONITORING entries become schema fields.
            if (!(dataType.equals("TRENDING") || dataType.equals("MONITORING"))) {
                continue;
            }
            String path = info.getFullPath();

            // The key used in every per-path map. For example, agent quadbox and path temp give
            // quadbox/temp.
            String pathWithAgent = agentName + "/" + path;
            if (!DataProviderInfoUtils.acceptDataProviderInfo(info)) {
                continue;
            }

            String description = "";
            String units = "";
            String field_type = "";
            boolean hasState = false;
            field_type = info.getAttributeValue(DataProviderInfo.Attribute.TYPE);
            String attributeDescription = info.getAttributeValue(DataProviderInfo.Attribute.DESCRIPTION);
            if (attributeDescription != null) {
                // Removes double quotes, turns backslashes into spaces and square brackets into
                // parentheses. For example, Temp [C] "inlet" becomes Temp (C) inlet.
                description = attributeDescription.replace("\"", "").replace("\\", " ");
                description = description.replace("[", "(").replace("]", ")");
            }
            units = unitConverter.convertCCSUnitToSALUnit(info.getAttributeValue(DataProviderInfo.Attribute.UNITS));
            // A monitored quantity with any configured limit also gets a state field
            if (dataType.equals("MONITORING")) {
                for (String key : config_limits) {
                    // The bare path is used here because the dictionary lists its entries without
                    // the agent prefix.
                    if (dict.getDataProviderInfoForPath(path + key) != null) {
                        hasState = true;
                        break;
                    }
                }
            }
            Mapping.Match match = map.match(path);
            if (match != null) {
                Topic topic = getTopicByName(match.getPatternName(), agentName);
                // Collects the tag values for this path in insertion order. The Agent tag is
                // always added last, after the mapping's own tags.
                Map<String, String> tagsForPath = new LinkedHashMap<>();
                for (String tag : match.getTagNames()) {
                    tagsForPath.put(tag, match.getTagValue(tag));
                    topic.addTag(tag, match.getTagValue(tag));
                }
                tagsForPath.put("Agent", agentName);
                topic.addTags(tagsForPath);
                // The field name is the part of the path after the pattern match, and its type is
                // converted through typeConverter.influxDbType.
                topicFieldsByPath.put(pathWithAgent, topic.addField(match.getPathAfterMatch(), typeConverter.influxDbType(
                        field_type), description, units));
                // The single tagsForPath instance is shared by the TopicWithTags and
                // tagValuesByPath, and also by the state path's entries below.
                TopicWithTags topicWithTags = new TopicWithTags(topic, tagsForPath);
                topicWithTagsByPath.put(pathWithAgent, topicWithTags);
                tagValuesByPath.put(pathWithAgent, tagsForPath);
                availablePaths.add(pathWithAgent);
                if (hasState) {
                    String statePath = pathWithAgent + "/state";
                    // The state field's name is the matched remainder plus _state, and its type is
                    // string. It is reached through the path suffix /state, for example
                    // quadbox/temp/state.
                    Topic.TopicField ft = topic.addField(match.getPathAfterMatch() + "_state", "string",
                            "Monitoring state for " + path, "unitless");
                    topicFieldsByPath.put(statePath, ft);
                    topicWithTagsByPath.put(statePath, topicWithTags);
                    tagValuesByPath.put(statePath, tagsForPath);
                    availablePaths.add(statePath);
                }
                topic.addTag("Agent", agentName);
            } else {
                // The path is collected so that one message can list every unmatched path.
                missingTrending.add(path);
            }
        }
        if (!missingTrending.isEmpty()) {
            String msg = "The following paths were not matched to an avro schema for subsystem " + agentName + ": " + missingTrending + "\nThe avro.map file needs to be updated accordingly.";
            if (throwException) {
                throw new RuntimeException(msg);
            } else {
                LOG.log(Level.WARNING, msg);
            }
        }
        // Regenerates the schema for every known topic, not only the topics touched here. A
        // failure such as a field type that Schema.Type does not know is rethrown with the topic's
        // full name.
        for (Topic t : topicsByNameMap.values()) {
            try {
                topicSchemaMap.put(t, AvroSchemaUtils.generateSchemaForTopic(t));
            } catch (Exception e) {
                throw new RuntimeException("Failed to build topic " + t.getFullName(), e);
            }
        }
    }

    private void verifySchemas() {
        // Check that field names are not also tags
        Set<String> tags = new HashSet<>();
        // Tags are gathered from all topics, so a field in one topic clashes with a tag from any
        // topic. Because every matched topic carries Agent, a field named Agent fails the check.
        for (Topic t : topicsByNameMap.values()) {
            for (String tag : t.getTags()) {
                tags.add(tag);
            }
        }
        for (Topic t : topicsByNameMap.values()) {
            for (Topic.TopicField f : t.getFields()) {
                if (tags.contains(f.getName())) {
                    throw new RuntimeException("Field name is also a tag: " + f.getName());
                }
            }
        }

        // Check that every field name is a valid InfluxDB identifier, failing the
        // build otherwise. Grandfathered names are skipped. The whole check is
        // switched off by -Dorg.galvirio.ccs.datadictionary.check.influxdb.reserved.names=false.
        if (influxValidator.isEnabled()) {
            // Every violation is collected before throwing, so a single run reports all bad field
            // names.
            StringBuilder reserved = new StringBuilder("Avro field names that are not safe InfluxDB identifiers:\n");
            boolean hasReserved = false;
            for (Topic t : topicsByNameMap.values()) {
                for (Topic.TopicField f : t.getFields()) {
                    // Grandfathered names are allowed.
                    if (influxValidator.isGrandfathered(t.getName(), f.getName())) {
                        continue;
                    }
                    List<String> violations = influxValidator.violations(f.getName());
                    if (!violations.isEmpty()) {
                        reserved.append("  ").append(t.getFullName()).append('.')
                                .append(f.getName()).append(" -> ").append(violations).append('\n');
                        hasReserved = true;
                    }
                }
            }
            if (hasReserved) {
                throw new RuntimeException(reserved.toString()
                        + "Rename the field(s) in the avro.map mapping. Disable all checks with -D"
                        + InfluxIdentifierValidator.ENABLE_PROPERTY + "=false.");
            }
        }
    }

    public Topic getHeartbeatTopic() {
        return heartbeatTopic;
    }

    public Topic.TopicField getHeartbeatTopicField() {
        // Looks up the bare key isAlive registered by createHeartBeatTopic.
        return topicFieldsByPath.get(heartbeat_field);
    }
}
