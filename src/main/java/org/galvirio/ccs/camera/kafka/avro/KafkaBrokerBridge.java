/*
 * Publishes Avro records straight to a Kafka broker and manages topics through the Kafka admin
 * client. init reads the connection file, builds SASL/SCRAM properties shared by the admin and
 * producer clients, and opens both. Publishing threads wait on connectionLock whenever
 * connectedToKafka is false. createKafkaAdminAndProducer sets the flag and wakes them. Send
 * callbacks count consecutive failures, and after ten they reset both clients. shutdown raises
 * isShuttingDown before closing, so publish loops stop instead of sending again.
 */
package org.galvirio.ccs.camera.kafka.avro;

import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.serialization.StringSerializer;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.HasLifecycle;

public class KafkaBrokerBridge implements KafkaBridge, HasLifecycle {
    /**
     * Names the bootstrap resource that init reads. init throws at once if it is still null.
     */
    @ConfigurationParameter(isFinal=true, description="Location of the file with the connection information to the Kafka Broker", 
            units="unitless"
            
    )
    private volatile String kafkaBrokerConnectionFile;

    private static final Logger LOG = Logger.getLogger(KafkaBrokerBridge.class.getName());

    /**
     * Both property sets are filled once in init. The producer set starts as a copy of the admin
     * set, so both clients use the same broker and credentials.
     */
    private final Properties kafkaProducerProperties = new Properties();
    private final Properties kafkaAdminProperties = new Properties();
    
    /**
     * Replaced by each reset. Being volatile, threads calling send or listTopics see the latest
     * instances.
     */
    private volatile Producer<String, GenericRecord> producer;
    private volatile Admin admin;
    /**
     * Publishing threads wait on this monitor while disconnected. createKafkaAdminAndProducer
     * notifies it once the new clients exist.
     */
    private final Object connectionLock = new Object();

    /**
     * Doubles as the monitor that serializes create, close and reset, so two resets cannot
     * interleave their close and create steps.
     */
    private final AtomicBoolean connectedToKafka = new AtomicBoolean(false);
    
    /**
     * Counts failed sends in a row across all publish calls. A successful send sets it back to
     * zero.
     */
    private final AtomicInteger recordPublicationFailures = new AtomicInteger(0);
    /**
     * Set only by shutdown. It tells publish loops to stop and keeps interrupts during shutdown
     * from printing stack traces.
     */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    
    /**
     * Reads one required key from the connection file. A missing key fails with a message naming
     * the file, so init stops before any client is built.
     */
    private String getPropertyAndCheckNotNull(Properties p, String propertyName) {
        String propertyValue = p.getProperty(propertyName);
        if (propertyValue == null) {
            throw new RuntimeException("Property \"" + propertyName + "\" cannot be null. It must be provided in file " + kafkaBrokerConnectionFile);
        }
        return propertyValue;
    }

    /**
     * Must run before any other method, because it fills both property sets and opens the clients.
     * A null file parameter or any of the five missing keys throws a RuntimeException.
     */
    @Override
    public void init() {
        if (kafkaBrokerConnectionFile == null) {
            throw new RuntimeException("The kafkaBrokerConnectionFile configuration parameter must be specified and it cannot be null.");
        }
        Properties p = BootstrapResourceUtils.getBootstrapProperties(kafkaBrokerConnectionFile);

        String kafkaBootstrapUrl = getPropertyAndCheckNotNull(p, "org.galvirio.ccs.kafka.bootstrap.url");
        String schemaRegistryUrl = getPropertyAndCheckNotNull(p, "org.galvirio.ccs.kafka.registry.url");
        String securityProtocol = getPropertyAndCheckNotNull(p, "org.galvirio.ccs.kafka.security.protocol");
        String username = getPropertyAndCheckNotNull(p, "org.galvirio.ccs.kafka.username");
        String password = getPropertyAndCheckNotNull(p, "org.galvirio.ccs.kafka.password");

        // The admin client authenticates with SCRAM-SHA-512. The JAAS line embeds the username and
        // password read from the file.
        kafkaAdminProperties.put("bootstrap.servers", kafkaBootstrapUrl);
        kafkaAdminProperties.put("security.protocol", securityProtocol);
        kafkaAdminProperties.put("sasl.mechanism", "SCRAM-SHA-512");
        kafkaAdminProperties.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule " + "required username=\"" + username + "\" password=\"" + password + "\";");

        kafkaProducerProperties.putAll(kafkaAdminProperties);
        kafkaProducerProperties.put("key.serializer", StringSerializer.class);
        kafkaProducerProperties.put("value.serializer", KafkaAvroSerializer.class);
        kafkaProducerProperties.put("schema.registry.url", schemaRegistryUrl);
        // Only the partition leader has to acknowledge a write before the send counts as
        // successful.
        kafkaProducerProperties.put("acks", "1");
        
        createKafkaAdminAndProducer();
    }

    /**
     * Builds the producer before the admin client. The flag becomes true only after both
     * constructors return, so a failing constructor leaves publishers waiting.
     */
    private void createKafkaAdminAndProducer() {
        synchronized (connectedToKafka) {
            LOG.log(Level.INFO, "Creating producer");
            producer = new KafkaProducer<>(kafkaProducerProperties);
            LOG.log(Level.INFO, "Creating admin");
            admin = Admin.create(kafkaAdminProperties);
            // The flag is set before notifyAll, so each woken publisher rechecking the loop
            // condition sees true and proceeds.
            connectedToKafka.set(true);
            synchronized (connectionLock) {
                connectionLock.notifyAll();
            }
        }
    }
    
    /**
     * Clears the flag before closing, so a publish loop reaching its next record waits instead of
     * using the closing producer. Each close is given up to one second.
     */
    private void closeKafkaAdminAndProducer() {
        synchronized (connectedToKafka) {
            LOG.log(Level.INFO, "Closing connection to kafka producer and admin connections");
            connectedToKafka.set(false);
            producer.close(Duration.ofMillis(1000));
            admin.close(Duration.ofMillis(1000));
        }
    }
        
    /**
     * Close and create run in separate try blocks, so a failing close still lets new clients be
     * created. Errors are printed rather than thrown, because this runs inside a send callback.
     */
    private void resetKafkaAdminAndProducer() {
        synchronized (connectedToKafka) {
            LOG.log(Level.INFO, "Resetting the connection to kafka");
            try {
                closeKafkaAdminAndProducer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                createKafkaAdminAndProducer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Setting the flag first makes any publish loop that wakes or is interrupted break out, rather
     * than wait for a reconnect.
     */
    @Override
    public void shutdown() {
        isShuttingDown.set(true);
        closeKafkaAdminAndProducer();
    }

    @Override
    public boolean supportsAggregateRecordsPublication() {
        return false;
    }

    /**
     * When disconnected it returns an empty immutable list without contacting the broker. A failed
     * fetch is logged and gives an empty list too.
     */
    @Override
    public List<String> listTopics() {
        if (connectedToKafka.get()) {
            List<String> availableTopics = new ArrayList<>();
            try {
                availableTopics.addAll(admin.listTopics().names().get());
            } catch (ExecutionException | InterruptedException e) {
                LOG.log(Level.WARNING, "Problem fetching the list of topics.", e);
            }
            return availableTopics;
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Creates the topic with one partition and replication factor 3, and blocks until the broker
     * answers. It returns false when disconnected or when creation fails for any reason reported
     * by the future.
     */
    @Override
    public boolean registerKafkaTopic(Topic topic) {
        if (connectedToKafka.get()) {
            NewTopic newTopic = new NewTopic(topic.getFullName(), 1, (short)3);
            CreateTopicsResult result = admin.createTopics(Collections.singleton(newTopic));
            KafkaFuture<Void> future = result.values().get(topic.getFullName());
            try {
                future.get();
            } catch (ExecutionException | InterruptedException e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends each record separately, because aggregate publication is not supported. The schema
     * argument is not read here. The returned result counts records confirmed by the broker
     * through the send callbacks.
     */
    @Override
    public RequestResult publishRecordsForSchema(String topic, Schema schema, List<GenericRecord> listOfRecords) {
        // Passing size 0 makes getRequestSize return 0 at once, so the record list is never
        // serialized to measure it.
        RequestResult result = new RequestResult((Serializable) listOfRecords, listOfRecords.size(), 0);
        for (GenericRecord record : listOfRecords) {
            try {
                // Re-checks the flag after every wake-up, since a wake-up does not guarantee the
                // connection is still up. The check holds connectionLock, so a reconnect cannot
                // notify between the check and the wait.
                synchronized (connectionLock) {
                    while (!connectedToKafka.get()) {
                        connectionLock.wait();
                    }
                }
            } catch (InterruptedException ie) {
                // Interrupts are silent during shutdown. Otherwise the trace is printed, and the
                // record is still sent if the connection is up, or skipped if not.
                if (!isShuttingDown.get()) {
                    ie.printStackTrace();
                }
            }
            // Records after this point are not sent, so the result can count fewer published
            // records than it holds.
            if (isShuttingDown.get()) {
                break;
            }
            // The flag can still be false here after an interrupted wait, and then this record is
            // dropped without a send.
            if (connectedToKafka.get()) {
                // The record key is null, so the producer's partitioner picks the partition.
                ProducerRecord<String, GenericRecord> producerRecord = new ProducerRecord<>(topic, null, record);
                // The callback runs later on the producer's I/O thread, so the failure counter and
                // the result are updated asynchronously.
                producer.send(producerRecord,
                        (metadata, e) -> {
                            if (e != null) {
                                int numberOfFailures = recordPublicationFailures.incrementAndGet();
                                LOG.log(Level.WARNING, "Exception when sending data to kafka for topic " + producerRecord.topic() + ". Total number of consecutive failures: " + numberOfFailures, e);
                                // Example: nine failed sends followed by one success put the
                                // counter back to 0. A tenth failure in a row instead resets both
                                // clients and then clears the counter.
                                if (numberOfFailures >= 10) {
                                    resetKafkaAdminAndProducer();
                                    recordPublicationFailures.set(0);
                                }
                            } else {
                                recordPublicationFailures.set(0);
                                result.addPublishedRecord();
                            }
                        });
            }
        }
        // flush blocks until every record sent above has completed. Only then is the elapsed time
        // taken.
        if (connectedToKafka.get()) {
            producer.flush();
        }
        result.done();
        return result;
    }

    /**
     * Manual run: connect, print all topics, build records for four quadbox paths, publish them
     * one record at a time, then shut down.
     */
    public static void main(String[] args) {
        KafkaBrokerBridge bridge = new KafkaBrokerBridge();
        bridge.kafkaBrokerConnectionFile = "kafka-broker-summit.properties";
        bridge.init();
        
        List<String> allTopics = bridge.listTopics();
        System.out.println("GETTING TOPICS: ");
        for (String topicName : allTopics) {
            System.out.println(topicName);
        }
        System.out.println("**************************");
        
        
        AvroSchemaMapper mapper = new AvroSchemaMapper(Camera.MAIN_CAMERA);
        mapper.buildSchemasForLocalDictionaries();
        GenericRecordManager recordManager = new GenericRecordManager(mapper);
        for (int i=0; i<1; i++) {
            System.out.println("Looping " + i);
            long timestamp = System.currentTimeMillis();
            recordManager.addKeyValueForPath("quadbox/BFR/Protection_I", 1.5, timestamp);
            recordManager.addKeyValueForPath("quadbox/BFR/Protection_I/state", "NOMINAL", timestamp);
            recordManager.addKeyValueForPath("quadbox/BFR/Clean_5_24V_I", 1.7, timestamp);
            recordManager.addKeyValueForPath("quadbox/BFR/Clean_5_24V_I/state", "NOMINAL", timestamp);
            
            for (Topic t : recordManager.getTopicsWithData()) {
                for (GenericRecord record : recordManager.getRecordsForTopic(t)) {
                    System.out.println("Publishing record " + record.getSchema().getFullName());
                    bridge.publishRecordsForSchema(record.getSchema(), Collections.singletonList(record));
                }
            }
        }
        
        bridge.shutdown();
    }
}
