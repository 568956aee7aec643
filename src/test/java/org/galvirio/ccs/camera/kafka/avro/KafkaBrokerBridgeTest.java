/*
 * Tests the broker bridge against a live broker and schema registry. startBridge sets the
 * connection file field by reflection and calls init. The first test builds quadbox records with
 * AvroSchemaMapper and GenericRecordManager and publishes them. readBack then consumes the topic
 * from its start, decoding each message with the schema fetched from the registry until a record's
 * timestamp matches. The second test checks that init fails with a message naming both the missing
 * property and the file.
 */
package org.galvirio.ccs.camera.kafka.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.camera.Camera;
import org.junit.jupiter.api.Test;

/**
 * Needs the local broker and schema registry: run through stubs/kafka/broker.sh.
 */
class KafkaBrokerBridgeTest {

    private static final String TOPIC = "lsst.MTCamera.quadbox_BFR";

    /** Sets the configuration parameter, as the framework does, and starts the bridge. */
    private static KafkaBrokerBridge startBridge(String connectionFile) throws Exception {
        KafkaBrokerBridge bridge = new KafkaBrokerBridge();
        // The field is private and has no setter, so reflection writes it before init. init has to
        // come after this, because init is what reads the named file.
        Field f = KafkaBrokerBridge.class.getDeclaredField("kafkaBrokerConnectionFile");
        f.setAccessible(true);
        f.set(bridge, connectionFile);
        bridge.init();
        return bridge;
    }

    /** Reads back the record with that timestamp, decoded with the registry's schema. */
    private static GenericRecord readBack(long timestamp) throws Exception {
        Properties connection = BootstrapResourceUtils.getBootstrapProperties("kafka-broker-summit.properties");
        Properties p = new Properties();
        p.put("bootstrap.servers", connection.getProperty("org.galvirio.ccs.kafka.bootstrap.url"));
        p.put("security.protocol", connection.getProperty("org.galvirio.ccs.kafka.security.protocol"));
        // The URL, protocol and credentials come from the properties file, but the SASL mechanism
        // is fixed here to SCRAM-SHA-512.
        p.put("sasl.mechanism", "SCRAM-SHA-512");
        p.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                + connection.getProperty("org.galvirio.ccs.kafka.username") + "\" password=\""
                + connection.getProperty("org.galvirio.ccs.kafka.password") + "\";");
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(p, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            // Only partition 0 is read. Manual assignment followed by seekToBeginning starts at
            // the first offset, whatever position may have been committed.
            TopicPartition partition = new TopicPartition(TOPIC, 0);
            consumer.assign(Collections.singleton(partition));
            consumer.seekToBeginning(Collections.singleton(partition));
            // The search gives up after 30 seconds of 500 ms polls and returns null, which the
            // test reports as "no record read back".
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofMillis(500))) {
                    ByteBuffer bytes = ByteBuffer.wrap(r.value());
                    // Each message must start with a 0 byte, followed by a four-byte big-endian
                    // schema id (ByteBuffer's default order). The Avro body therefore starts at
                    // offset 5, which is why the decoder skips 5 bytes.
                    assertEquals(0, bytes.get());
                    int id = bytes.getInt();
                    // The schema is fetched from the registry's /schemas/ids/{id} path for every
                    // message, and its "schema" JSON field is parsed as Avro.
                    String schema = new ObjectMapper().readTree(new URL(connection.getProperty("org.galvirio.ccs.kafka.registry.url")
                            + "/schemas/ids/" + id)).get("schema").asText();
                    GenericRecord record = new GenericDatumReader<GenericRecord>(new Schema.Parser().parse(schema)).read(null,
                            DecoderFactory.get().binaryDecoder(r.value(), 5, r.value().length - 5, null));
                    // Records left on the topic by earlier runs carry other timestamps, so they
                    // are skipped here.
                    if ((Long) record.get("timestamp") == timestamp) {
                        return record;
                    }
                }
            }
        }
        return null;
    }

    @Test
    void publishesTheQuadboxRecordsThatAConsumerReadsBack() throws Exception {
        KafkaBrokerBridge bridge = startBridge("kafka-broker-summit.properties");
        try {
            AvroSchemaMapper mapper = new AvroSchemaMapper(Camera.MAIN_CAMERA);
            mapper.buildSchemasForLocalDictionaries();
            GenericRecordManager recordManager = new GenericRecordManager(mapper);
            // Using the current time as the timestamp lets readBack tell this run's record apart
            // from older ones on the same topic.
            long timestamp = System.currentTimeMillis();
            recordManager.addKeyValueForPath("quadbox/BFR/Protection_I", 1.5, timestamp);
            recordManager.addKeyValueForPath("quadbox/BFR/Protection_I/state", "ALARM", timestamp);
            recordManager.addKeyValueForPath("quadbox/BFR/Clean_5_24V_I", 1.7, timestamp);
            Topic topic = mapper.getAllTopicsMap().get(TOPIC);
            List<GenericRecord> records = recordManager.getRecordsForTopic(topic);

            // All three values share one timestamp, so they form a single record; that is why both
            // counts are 1.
            RequestResult result = bridge.publishRecordsForSchema(mapper.getSchemaForTopic(topic), records);
            assertEquals(1, result.getNumberOfRecords());
            assertEquals(1, result.getNumberOfRecordsPublished());

            GenericRecord read = readBack(timestamp);
            assertNotNull(read, "no record read back");
            assertEquals(1.5, read.get("Protection_I"));
            assertEquals("ALARM", read.get("Protection_I_state").toString());
            assertEquals(1.7, read.get("Clean_5_24V_I"));
            // No value was ever added for this state field, so it reads back as null.
            assertEquals(null, read.get("Clean_5_24V_I_state"));
            assertEquals("quadbox", read.get("Agent").toString());

            assertTrue(bridge.listTopics().contains(TOPIC));
            // One partition with replication factor 3 can't be made on this one-broker cluster.
            assertFalse(bridge.registerKafkaTopic(new Topic("never_made", "lsst.MTCamera")));
            assertFalse(bridge.listTopics().contains("lsst.MTCamera.never_made"));
        } finally {
            // Shutdown runs in finally, so a failed assertion still closes the bridge.
            bridge.shutdown();
        }
    }

    @Test
    void initNamesThePropertyMissingFromTheFile() {
        // The incomplete file lacks the password property. init reports the first missing property
        // together with the file name.
        RuntimeException x = assertThrows(RuntimeException.class, () -> startBridge("kafka-broker-incomplete.properties"));
        assertEquals("Property \"org.galvirio.ccs.kafka.password\" cannot be null. It must be provided in file kafka-broker-incomplete.properties",
                x.getMessage());
    }
}
