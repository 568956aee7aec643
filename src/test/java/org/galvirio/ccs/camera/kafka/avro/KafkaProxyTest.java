/*
 * Tests the proxy bridge and KafkaProxyUtils against an in-process REST proxy stub. The stub is
 * started once per class and its URL is published as a system property; the bridges here are built
 * without a URL and reach the stub through it. The tests cover three areas. First, registering,
 * publishing and listing the topics of every camera through the main methods. Second, checking
 * from the stub's log that each publisher sends its schema whole only once, and that publishing to
 * an unknown topic raises an error. Third, checking that values containing "=" are stored
 * unchanged.
 */
package org.galvirio.ccs.camera.kafka.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.avro.generic.GenericRecord;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.stubs.KafkaRestProxyServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaProxyTest {

    private static KafkaRestProxyServer proxy;

    @BeforeAll
    static void startProxy() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl reports the port actually bound.
        proxy = new KafkaRestProxyServer(0);
        proxy.start();
        // This must be set before any bridge's init runs.
        System.setProperty(KafkaProxyUtils.PROXY_URL_PROPERTY, proxy.getUrl());
    }

    @AfterAll
    static void stopProxy() {
        // The property is cleared afterwards so that later test classes do not inherit the stub's
        // URL.
        System.clearProperty(KafkaProxyUtils.PROXY_URL_PROPERTY);
        proxy.stop();
    }

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even if main
     * throws. Autoflush makes sure every printed line reaches the buffer.
     */
    private static String printedBy(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void registersPublishesAndListsTheTopicsOfEveryCamera() throws Exception {
        // The expected set is the union of the topic names of every camera's mapper, built from
        // the local dictionaries.
        Set<String> allTopics = new HashSet<>();
        for (Camera c : Camera.values()) {
            AvroSchemaMapper mapper = new AvroSchemaMapper(c);
            mapper.buildSchemasForLocalDictionaries();
            allTopics.addAll(mapper.getAllTopicsMap().keySet());
        }
        RegisterAllTopics.main(new String[0]);
        KafkaProxyBridge bridge = new KafkaProxyBridge();
        bridge.init();
        assertEquals(allTopics, new HashSet<>(bridge.listTopics()));
        // Running the registration a second time must not add topics, so the count stays the same.
        RegisterAllTopics.main(new String[0]);
        assertEquals(allTopics.size(), bridge.listTopics().size());

        PublishSchemaRecords.main(new String[0]);
        List<GenericRecord> records = proxy.getRecords("lsst.MTCamera.quadbox_BFR");
        // Ten rounds, each with one timestamp; rounds in the same millisecond share a record.
        assertTrue(records.size() >= 1 && records.size() <= 10, "records: " + records.size());
        double value = (Double) records.get(0).get("Protection_I");
        // PublishSchemaRecords writes Protection_I values in [0, 1) and leaves the state field
        // null.
        assertTrue(value >= 0 && value < 1);
        assertEquals(null, records.get(0).get("Protection_I_state"));
        assertEquals("quadbox", records.get(0).get("Agent").toString());
        assertTrue(proxy.getRecords("lsst.MTCamera.power").size() >= 2);
        // mpm_platform gets no published records, while power gets at least two.
        assertTrue(proxy.getRecords("lsst.MTCamera.mpm_platform").isEmpty());

        String listed = printedBy(() -> KafkaProxyBridge.main(new String[0]));
        // The listing prints one topic per line. KafkaProxyUtils.main must print exactly the same
        // text.
        assertEquals(allTopics, new HashSet<>(List.of(listed.trim().split("\n"))));
        assertEquals(listed, printedBy(() -> KafkaProxyUtils.main(new String[0])));
        bridge.shutdown();
    }

    @Test
    void sendsTheSchemaOnceAndReportsFailures() throws Exception {
        AvroSchemaMapper mapper = new AvroSchemaMapper(Camera.AUXTEL);
        mapper.buildSchemasForLocalDictionaries();
        GenericRecordManager recordManager = new GenericRecordManager(mapper);
        recordManager.addKeyValueForPath("ats-ih/Disk/FreeSpace", 12.5, 1000L);
        Topic topic = mapper.getAllTopicsMap().get("lsst.ATCamera.ih_disk");
        List<GenericRecord> records = recordManager.getRecordsForTopic(topic);
        List<String> logged = new ArrayList<>();
        // Keeps only the stub's log messages that mention this topic. The greedy ".* with " strips
        // everything up to the last " with ", leaving texts such as "schema id 7, schema sent
        // whole".
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getMessage().contains("lsst.ATCamera.ih_disk")) {
                    logged.add(r.getMessage().replaceAll(".* with ", ""));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(KafkaRestProxyServer.class.getName()).addHandler(handler);
        try {
            KafkaProxyUtils utils = new KafkaProxyUtils(proxy.getUrl());
            utils.registerKafkaTopic(topic);
            // Registering a topic that already exists returns false.
            assertFalse(utils.registerKafkaTopic(topic));
            KafkaProxyBridge bridge = new KafkaProxyBridge();
            bridge.init();
            // Four publishes follow: two through the bridge and two through utils. Each publisher
            // sends the schema whole the first time and only its id after that. The expected log
            // is therefore whole, id, whole, id, all with the same registry id.
            assertEquals(1, bridge.publishRecordsForSchema(mapper.getSchemaForTopic(topic), records).getNumberOfRecords());
            bridge.publishRecordsForSchema(mapper.getSchemaForTopic(topic), records);
            utils.publishRecordsForSchema(mapper.getSchemaForTopic(topic), records);
            utils.publishRecordsForSchema(mapper.getSchemaForTopic(topic), records);
            // The registry id is taken from the first logged message, because the stub chooses it.
            String id = logged.get(0).replaceAll("schema id (\\d+).*", "$1");
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                expected.add("schema id " + id + ", schema sent whole");
                expected.add("schema id " + id);
            }
            assertEquals(expected, logged);
            List<GenericRecord> stored = proxy.getRecords("lsst.ATCamera.ih_disk");
            assertEquals(12.5, stored.get(stored.size() - 1).get("FreeSpace"));

            // An unknown topic makes the stub answer 404. The bridge wraps that failure in a
            // RuntimeException naming the topic.
            RuntimeException x = assertThrows(RuntimeException.class,
                    () -> bridge.publishRecordsForSchema("lsst.ATCamera.unknown", mapper.getSchemaForTopic(topic), records));
            assertEquals("Failed request for topic lsst.ATCamera.unknown", x.getMessage());
            assertTrue(x.getCause().getMessage().startsWith("Failed to publish data for lsst.ATCamera.unknown 404"));
            bridge.shutdown();
        } finally {
            // The handler is removed in finally so it does not keep collecting messages in other
            // tests.
            Logger.getLogger(KafkaRestProxyServer.class.getName()).removeHandler(handler);
        }
    }

    @Test
    void keepsEqualsSignsInTheRecords() throws Exception {
        AvroSchemaMapper mapper = new AvroSchemaMapper(Camera.AUXTEL);
        mapper.buildSchemasForLocalDictionaries();
        GenericRecordManager recordManager = new GenericRecordManager(mapper);
        // The "=" inside the state value must survive both publishers. The last two stored
        // records, one from each publisher, are checked.
        recordManager.addKeyValueForPath("ats/Cryostat/Pressure/state", "P=1e-6", 2000L);
        Topic topic = mapper.getAllTopicsMap().get("lsst.ATCamera.cryostat");
        List<GenericRecord> records = recordManager.getRecordsForTopic(topic);
        KafkaProxyUtils utils = new KafkaProxyUtils(proxy.getUrl());
        utils.registerKafkaTopic(topic);
        KafkaProxyBridge bridge = new KafkaProxyBridge();
        bridge.init();
        bridge.publishRecordsForSchema(mapper.getSchemaForTopic(topic), records);
        utils.publishRecordsForSchema(mapper.getSchemaForTopic(topic), records);
        List<GenericRecord> stored = proxy.getRecords("lsst.ATCamera.cryostat");
        for (GenericRecord record : stored.subList(stored.size() - 2, stored.size())) {
            assertEquals("P=1e-6", record.get("Pressure_state").toString());
        }
        bridge.shutdown();
    }
}
