package org.galvirio.ccs.camera.kafka.avro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Manager for the {@link GenericRecord} instances for the telemetry data published
 * to Kafka.
 */
public class GenericRecordManager {

    private final AvroSchemaMapper avroSchemaMapper;

    private static final Logger LOG = Logger.getLogger(
            GenericRecordManager.class.getName());

    /**
     * Stores the telemetry data: for each Topic, based on the record
     * timestamp, stores the Avro GenericRecord.
     */
    private volatile Map<TopicWithTags, Map<Long, GenericRecord>> dataByTopics = new ConcurrentHashMap<>();

    public GenericRecordManager(AvroSchemaMapper schemaMapper) {
        this.avroSchemaMapper = schemaMapper;
    }
    
    /**
     * Shallow copy: the per-timestamp maps and their records are shared with manager, so later
     * additions to those maps show in both.
     */
    public GenericRecordManager(GenericRecordManager manager) {
        this.avroSchemaMapper = manager.avroSchemaMapper;
        this.dataByTopics.putAll(manager.dataByTopics);
    }

    /**
     * Adds a state sample for the DataDictionary path. Looks up the topic and
     * field for the path, and based on the timestamp value, adds the key-value
     * into the right Avro GenericRecord. All keys with the same timestamp will
     * be added to the same GenericRecord.
     *
     * @param path the DataDictionary path for the state sample
     * @param value the state sample value
     * @param timestamp the timestamp for the record the sample belongs to
     * @return {@code true} if a topic field is mapped to the path,
     * {@code false} otherwise
     */
    public boolean addKeyValueForPath(String path, Object value, long timestamp) {
        // Returns true for any mapped path, even when the sample is skipped below.
        Topic.TopicField topicField = avroSchemaMapper.getTopicFieldForPath(path);
        if (topicField != null) {
            TopicWithTags topicWithTags = avroSchemaMapper.getTopicWithTagsForPath(path);
            if (topicWithTags == null) {  // No corresponding Avro Schema
                LOG.log(Level.WARNING, () -> "Skipping topic " + path);
                return true;
            }
            // One record per distinct topic, tag values and timestamp; samples with the same
            // timestamp fill fields of the same record.
            Map<Long, GenericRecord> recordsMapForTopicWithTags = dataByTopics.computeIfAbsent(topicWithTags, t -> new ConcurrentHashMap<>());
            GenericRecord genericRecord = recordsMapForTopicWithTags.computeIfAbsent(timestamp, t -> createRecord(topicWithTags, t));
            // A later sample for the same field and timestamp overwrites the earlier value.
            genericRecord.put(topicField.getName(), value);
            return true;
        } else {
            return false;
        }
    }

    private GenericRecord createRecord(TopicWithTags tWithTags, long timestamp) {
        GenericRecord record = new GenericData.Record(avroSchemaMapper.getSchemaForTopic(tWithTags.getTopic()));
        // Timestamp and tag values are set once, when the record is created.
        record.put("timestamp", timestamp);
        for (Map.Entry<String, String> e : tWithTags.getTagValues().entrySet()) {
            record.put(e.getKey(), e.getValue());
        }
        return record;
    }

    public List<Topic> getTopicsWithData() {
        // A HashSet merges the several TopicWithTags (e.g. one per agent) that share a Topic; the
        // result order is arbitrary.
        Set<Topic> topicsWithDataList = new HashSet<>();
        for (TopicWithTags t : dataByTopics.keySet()) {
            topicsWithDataList.add(t.getTopic());
        }
        return new ArrayList<>(topicsWithDataList);
    }

    /**
     * Collects the records of every tag combination of t; the order is unspecified.
     */
    public List<GenericRecord> getRecordsForTopic(Topic t) {
        List<GenericRecord> listOfRecords = new ArrayList<>();
        for (Map.Entry<TopicWithTags, Map<Long, GenericRecord>> e : dataByTopics.entrySet()) {
            if (e.getKey().getTopic().equals(t)) {
                listOfRecords.addAll(e.getValue().values());
            }
        }
        return listOfRecords;
    }
}
