/*
 * Talks to a Kafka REST proxy over HTTP instead of a broker connection. init resolves the cluster
 * id, which is then appended to the v3 base path used for listing and creating topics. Records are
 * posted to the proxy's topics/<name> path as Avro-JSON. The first batch for a schema carries the
 * full schema text, and the schema id from the reply is cached so later batches send only the id.
 * Every call after init depends on the target, mapper and base path that init sets.
 */
package org.galvirio.ccs.camera.kafka.avro;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.HasLifecycle;

public class KafkaProxyBridge implements KafkaBridge, HasLifecycle {

    /**
     * Defaults to the bootstrap system property named by KafkaProxyUtils.PROXY_URL_PROPERTY, with
     * a fixed default URL when the property is absent.
     */
    @ConfigurationParameter(isFinal = true, description = "The URL of the Kafka proxy", units = "unitless"
    )
    private volatile String kafkaProxyUrl = BootstrapResourceUtils.getBootstrapSystemProperties()
            .getProperty(KafkaProxyUtils.PROXY_URL_PROPERTY, "https://data.example/kafka-rest-proxy");

    private final Client client = ClientBuilder.newClient();
    private WebTarget serv;

    private static final Logger LOG = Logger.getLogger(KafkaProxyBridge.class.getName());

    /**
     * Filled by init, and basePath then becomes v3/clusters/<clusterId> for the topic list and
     * topic creation requests.
     */
    private String clusterId;
    private String basePath = "v3/clusters";
    private ObjectMapper mapper;

    /**
     * Maps each schema already accepted by the proxy to the id it returned, so publishes after the
     * first can send value_schema_id instead of the whole schema.
     */
    private final Map<Schema, Integer> schemaIdMap = new ConcurrentHashMap<>();
    /**
     * Avro schema derived by reflection from TopicRegistrationRequest's fields. It drives the JSON
     * encoding of the topic creation body.
     */
    private static final Schema topicRegistrationSchema = ReflectData.get().getSchema(TopicRegistrationRequest.class);

    public KafkaProxyBridge() {
    }

    /**
     * Must run before any other call, since serv and mapper are null until here. It makes a
     * blocking GET to fetch the cluster id.
     */
    @Override
    public void init() {
        serv = client.target(kafkaProxyUrl);
        mapper = new ObjectMapper();
        clusterId = getClusterId();
        basePath = basePath + "/" + clusterId;
    }

    @Override
    public void shutdown() {
        // Closes the shared HTTP client, so requests made after this point cannot be sent.
        client.close();
    }

    @Override
    public boolean supportsAggregateRecordsPublication() {
        return true;
    }

    /**
     * Reads cluster_id from the first entry of the reply's data array. A body that does not parse
     * becomes a RuntimeException.
     */
    private String getClusterId() {
        String sResult = serv.path(basePath).request(MediaType.APPLICATION_JSON).get(String.class);
        try {
            return mapper.readTree(sResult).get("data").get(0).get("cluster_id").asText();
        } catch (JsonProcessingException jpe) {
            throw new RuntimeException(jpe);
        }
    }

    /**
     * Collects topic_name from every entry of the data array returned for the cluster's topics. A
     * body that does not parse becomes a RuntimeException.
     */
    @Override
    public List<String> listTopics() {
        List<String> allTopics = new ArrayList<>();
        String sResult = serv.path(basePath).path("topics").request(MediaType.APPLICATION_JSON).get(String.class);
        try {
            Map jsonObject = mapper.readValue(sResult, Map.class);
            List data = (List) jsonObject.get("data");
            for (Object d : data) {
                allTopics.add((String) ((Map) d).get("topic_name"));
            }
            return allTopics;
        } catch (JsonProcessingException jpe) {
            throw new RuntimeException(jpe);
        }
    }

    /**
     * Avro-JSON encodes the request's three fields as the POST body. Example: topic a.b gives
     * topic_name a.b, partitions_count 1, replication_factor 3. Only status 201 counts as success;
     * any other status is logged with the proxy's reply and returns false.
     */
    @Override
    public boolean registerKafkaTopic(Topic topic) {
        TopicRegistrationRequest request = new TopicRegistrationRequest(topic.getFullName());
        DatumWriter<TopicRegistrationRequest> writer = new ReflectDatumWriter(TopicRegistrationRequest.class);
        String topicCreationPayload;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JsonEncoder encoder = EncoderFactory.get().jsonEncoder(topicRegistrationSchema, baos);
            writer.write(request, encoder);
            encoder.flush();
            topicCreationPayload = new String(baos.toByteArray());
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        try (Response response = serv.path(basePath).path("topics").request(MediaType.APPLICATION_JSON).post(Entity.entity(topicCreationPayload, MediaType.APPLICATION_JSON))) {
            if (response.getStatus() != 201) {
                LOG.log(Level.WARNING, "Failed to register topic {0} with status code {1}: {2}", new Object[]{topic.getFullName(), response.getStatus(), response.readEntity(String.class)});
                return false;
            } else {
                LOG.log(Level.INFO, "Topic {0} successfully created", new Object[]{topic.getFullName()});
                return true;
            }
        }

    }

    /**
     * An empty list is only logged. The request is still posted, with an empty records array.
     */
    @Override
    public RequestResult publishRecordsForSchema(String topic, Schema schema, List<GenericRecord> listOfRecords) {
        if (listOfRecords.isEmpty()) {
            LOG.log(Level.INFO, "No data to publish for topic {0}.", new Object[]{topic});
        }

        List<GenericRecordWithValue> listOfRecordsWithValue = new ArrayList<>();
        for (GenericRecord genericRecord : listOfRecords) {
            listOfRecordsWithValue.add(new GenericRecordWithValue(genericRecord));
        }
        Integer schemaId = schemaIdMap.get(schema);

        Map<String, Object> payloadMap = new LinkedHashMap<>();
        if (schemaId == null) {
            // The body joins each key and value with ":", so keys carry their own quotes. The
            // schema JSON is escaped and quoted to become a JSON string value.
            // Example: {"value_schema_id":7, "records":[...]}.
            payloadMap.put("\"value_schema\"", "\"" + schema.toString().replace("\"", "\\\"") + "\"");
        } else {
            payloadMap.put("\"value_schema_id\"", schemaId);
        }
        // The list's toString joins elements with ", " inside brackets, and each element renders
        // as { "value" : <record JSON> }. Two records thus become "records":[{ "value" : {...}}, {
        // "value" : {...}}].
        payloadMap.put("\"records\"", listOfRecordsWithValue);

        Entity payloadEntity = Entity.entity(payloadMap.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(", ", "{", "}")), "application/vnd.kafka.avro.v2+json");

        // The two-argument constructor leaves the size unset, so the body string is serialized
        // only if getRequestSize is called, here only inside the FINE log supplier.
        RequestResult result = new RequestResult((Serializable) payloadEntity.getEntity(), listOfRecords.size());

        // The supplier runs only when FINER is enabled, so the re-parse for pretty printing is
        // skipped otherwise.
        LOG.log(Level.FINER, () -> {
            try {
                return "Payload for topic " + topic + ": " + prettyPrintJsonObject(payloadEntity.getEntity().toString());
            } catch (Exception e) {
                e.printStackTrace();
                return "Problem with printing payload for " + topic + ": " + e.getMessage();
            }
        });
        
        // Publishing uses the topics/<topic> path under the proxy root, not the v3 cluster base
        // path, with the Avro v2 content type.
        try (Response response = serv.path("topics").
                path(topic).
                request("application/vnd.kafka.avro.v2+json").
                accept("application/vnd.kafka.v2+json").
                post(payloadEntity)) {
            Map responseContent = response.readEntity(Map.class);
            // A returned schema id is cached even when the status is not 200.
            if (schemaId == null) {
                Object id = responseContent.get("value_schema_id");
                if (id != null) {
                    schemaIdMap.put(schema, (Integer) id);
                }
            }
            // The exception thrown here is caught by the block below and wrapped again. Every
            // failure, including a non-200 status, reaches the caller as "Failed request for
            // topic".
            if (response.getStatus() != 200) {
                LOG.log(Level.WARNING, "Failed to publish data for topic {0} with status code {1}: {2}\n Published payload: {3}",
                        new Object[]{topic, response.getStatus(), responseContent, prettyPrintJsonObject(payloadEntity.getEntity().toString())});
                throw new RuntimeException("Failed to publish data for " + topic + " " + response.getStatus() + " " + responseContent);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed request for topic " + topic, e);
            throw new RuntimeException("Failed request for topic " + topic, e);
        }
        result.done();
        LOG.log(Level.FINE, () -> "Published " + listOfRecords.size() + " records in " + result.getTimeInMillis() + " ms with payload size " + result.getRequestSize() + " Kb for topic " + topic);
        return result;
    }

    /**
     * Manual check: connect to the configured proxy, print every topic name, then close the
     * client.
     */
    public static void main(String[] args) {
        KafkaProxyBridge proxy = new KafkaProxyBridge();
        proxy.init();

        List<String> allTopics = proxy.listTopics();
        for (String topicName : allTopics) {
            System.out.println(topicName);
        }

        proxy.shutdown();
    }

    /**
     * Re-parses a JSON string and writes it back with the default indentation.
     */
    private String prettyPrintJsonObject(String jsonString) {
        try {
            
            Object jsonObject = mapper.readValue(jsonString, Object.class);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
        } catch (JsonProcessingException jpe) {
            // Text that does not parse is shown as it is, so the failure log keeps its status and
            // response body.
            return jsonString;
        }
    }

    /**
     * Wraps a record so that its toString gives the proxy's per-record JSON form. The records list
     * is turned into the body through this toString.
     */
    private static class GenericRecordWithValue {

        private final GenericRecord genericRecord;

        GenericRecordWithValue(GenericRecord genericRecord) {
            this.genericRecord = genericRecord;
        }

        /**
         * Each call encodes the record afresh with Avro's JSON encoder for its own schema and
         * decodes the bytes as UTF-8.
         */
        @Override
        public String toString() {
            String result = "{ \"value\" : ";

            GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(genericRecord.getSchema());

            writer.setSchema(genericRecord.getSchema());

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                JsonEncoder encoder = EncoderFactory.get().jsonEncoder(genericRecord.getSchema(), baos);
                writer.write(genericRecord, encoder);
                encoder.flush();
                result += (new String(baos.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }

            result += "}";

            return result;
        }
    }

    /**
     * Reflection uses these field names as JSON keys, so they match the keys of the proxy's topic
     * creation body.
     */
    private static class TopicRegistrationRequest {

        private final String topic_name;
        private final int partitions_count = 1;
        private final int replication_factor = 3;

        public TopicRegistrationRequest(String topicName) {
            this.topic_name = topicName;
        }

    }

}
