package org.galvirio.ccs.camera.kafka.avro;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Represents a connection to Kafka, e.g. manages topics, publishes telemetry data.
 */
public interface KafkaBridge {

    /**
     * Returns a List with all Kafka topics.
     *
     * @return the names of the Kafka topics
     */
    public List<String> listTopics();

    /**
     * Publish, to Kafka, a list of records for a Schema, to the topic named
     * after the Schema full name.
     * @param schema Topic schema
     * @param listOfRecords list of records with data for the Topic
     * @return the result of the publication request
     */
    default RequestResult publishRecordsForSchema(Schema schema, List<GenericRecord> listOfRecords) {
        // The Kafka topic is named after the schema full name, e.g. "lsst.<cscName>.<topic>" for
        // schemas from generateSchemaForTopic. Implementations that publish under another name
        // should call the three-argument overload directly.
        return publishRecordsForSchema(schema.getFullName(), schema, listOfRecords);
    }

    /**
     * Publish, to Kafka, a list of records for a Schema to a named Kafka topic.
     * @param topicName name of the Kafka topic to publish data for the mapped Schema
     * @param schema schema to be published
     * @param listOfRecords list of records with data for the Topic
     * @return the result of the publication request
     */
    public RequestResult publishRecordsForSchema(String topicName, Schema schema, List<GenericRecord> listOfRecords);

    /**
     * Adds a topic definition to Kafka.
     *
     * @param topic the topic to register
     * @return {@code true} if the topic has been successfully registered,
     * otherwise {@code false}
     */
    public boolean registerKafkaTopic(Topic topic);

    /**
     * Determines whether this KafkaBridge implementation supports
     * publishing records grouped by Schema.
     *
     * @return {@code true} if aggregate records publication is supported
     */
    boolean supportsAggregateRecordsPublication();
}
