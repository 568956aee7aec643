/*
 * Talks to a Kafka REST proxy over HTTP through a JAX-RS client. Construction asks the v3 clusters
 * endpoint for a cluster id and appends it to the base path, which topic listing and topic
 * creation then use. Publishing wraps each Avro record so that its toString() is Avro JSON, joins
 * them into a hand-built JSON body and posts it to the v2 topic endpoint named after the schema's
 * full name. The full schema is sent until the proxy returns an id for it; after that the id
 * cached in the shared map is sent instead. close() releases the client, and main lists topics
 * against the configured or default URL.
 */
package org.galvirio.ccs.camera.kafka.avro;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

/**
 * Utility class for interacting with a Kafka cluster through a Kafka-proxy bridge.
 */
public class KafkaProxyUtils
{
    /**
     * One client per instance; every request goes through it until close() releases it.
     */
    private final Client client = ClientBuilder.newClient();
    private final WebTarget serv;
    private static final Logger LOG = Logger.getLogger(KafkaProxyUtils.class.getName());
    private final String clusterId;
    /**
     * Holds "v3/clusters" while getClusterId runs, then gains "/" plus the cluster id for every
     * later v3 call.
     */
    private String basePath = "v3/clusters";
    private final ObjectMapper mapper;
    /**
     * Filled from publish responses and read before each publish; a ConcurrentHashMap, so
     * concurrent publishes can read and add ids without outside locking.
     */
    private final Map<Schema, Integer> schemaIdMap = new ConcurrentHashMap<>();
    
    /**
     * Bootstrap property that points the proxy clients at another Kafka REST proxy.
     */
    static final String PROXY_URL_PROPERTY = "org.galvirio.ccs.kafka.proxy.url";

    /**
     * Built by reflection from the fields of TopicRegistrationRequest, so it has topic_name,
     * partitions_count and replication_factor; the JSON encoder in registerKafkaTopic needs it.
     */
    private static Schema topicRegistrationSchema = ReflectData.get().getSchema(TopicRegistrationRequest.class);
            

    public KafkaProxyUtils(String baseUrl)
    {
        serv = client.target(baseUrl);
        mapper = new ObjectMapper();
        // Must come before the next line, because getClusterId requests basePath while it still
        // ends at "v3/clusters".
        clusterId = getClusterId();
        basePath = basePath + "/" + clusterId;
    }

    KafkaProxyUtils()
    {
        // Falls back to the built-in URL when the bootstrap properties lack the proxy property.
        this(BootstrapResourceUtils.getBootstrapSystemProperties()
                .getProperty(PROXY_URL_PROPERTY, "https://rest-proxy.example/kafka-rest-proxy"));
    }

    private String getClusterId()
    {
        String sResult = serv.path(basePath).request(MediaType.APPLICATION_JSON).get(String.class);
        String clusterId = null;
        try
        {
            // Only the first entry of the "data" array is read, so with several clusters the first
            // one listed wins.
            clusterId = mapper.readTree(sResult).get("data").get(0).get("cluster_id").asText();
        }
        catch (JsonProcessingException jpe)
        {
            // Parse failures leave as unchecked exceptions, so a constructor whose cluster lookup
            // fails throws.
            throw new RuntimeException(jpe);
        }
        return clusterId;
    }

    public List<String> listTopics()
    {
        List<String> allTopics = new ArrayList<>();
        // Requests v3/clusters/{id}/topics; the names keep the order of the response's data array.
        String sResult = serv.path(basePath).path("topics").request(MediaType.APPLICATION_JSON).get(String.class);
        try
        {
            Map jsonObject = mapper.readValue(sResult, Map.class);
            List data = (List) jsonObject.get("data");
            for (Object d : data)
            {
                allTopics.add((String) ((Map) d).get("topic_name"));
            }
        }
        catch (JsonProcessingException jpe)
        {
            throw new RuntimeException(jpe);
        }
        return allTopics;
    }

    public boolean registerKafkaTopic(Topic topic)
    {
        TopicRegistrationRequest request = new TopicRegistrationRequest(topic.getFullName());
        // ReflectDatumWriter reads the private fields directly, so the request class needs no
        // getters.
        DatumWriter<TopicRegistrationRequest> writer = new ReflectDatumWriter(TopicRegistrationRequest.class);
        String topicCreationPayload = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // For a topic "a.b" the encoder writes
            // {"topic_name":"a.b","partitions_count":1,"replication_factor":3}, the body of the
            // create request.
            JsonEncoder encoder = EncoderFactory.get().jsonEncoder(topicRegistrationSchema, baos);
            writer.write(request, encoder);
            encoder.flush();
            topicCreationPayload = new String(baos.toByteArray());
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        try (Response response = serv.path(basePath).path("topics").request(MediaType.APPLICATION_JSON).
                post(Entity.entity(topicCreationPayload, MediaType.APPLICATION_JSON)))
        {
            // Only 201 Created counts as success; any other status logs the response body and
            // returns false instead of throwing.
            if (response.getStatus() != 201)
            {
                LOG.log(Level.WARNING, "Failed to register topic {0} with status code {1}: {2}",
                        new Object[]
                        {
                            topic.getFullName(), response.getStatus(), response.readEntity(String.class)
                        });
                return false;
            }
            LOG.log(Level.INFO, "Topic {0} successfully created", new Object[]
            {
                topic.getFullName()
            });
            return true;
        }
    }

    public RequestResult publishRecordsForSchema(Schema schema, List<GenericRecord> listOfRecords)
    {
        // An empty list is only logged, not rejected: the post still goes out with an empty
        // records array.
        if (listOfRecords.isEmpty())
        {
            LOG.log(Level.INFO, "No data to publish for schema {0}.", new Object[]
            {
                schema.getFullName()
            });
        }
        List<GenericRecordWithValue> listOfRecordsWithValue = new ArrayList<>();
        for (GenericRecord genericRecord : listOfRecords)
        {
            listOfRecordsWithValue.add(new GenericRecordWithValue(genericRecord));
        }
        Integer schemaId = schemaIdMap.get(schema);
        Map<String, Object> payloadMap = new LinkedHashMap<>();
        if (schemaId == null)
        {
            // The schema JSON goes in as a JSON string with its double quotes escaped, e.g.
            // {"type":"int"} becomes "{\"type\":\"int\"}".
            payloadMap.put("\"value_schema\"", '"' + schema.toString().replace("\"", "\\\"") + '"');
        }
        else
        {
            // Once the proxy has returned an id for this schema, only that id is sent, which keeps
            // later payloads smaller.
            payloadMap.put("\"value_schema_id\"", schemaId);
        }
        // The list's toString() gives "[a, b]" from each wrapper's toString(), and that forms a
        // JSON array of {"value": ...} objects.
        payloadMap.put("\"records\"", listOfRecordsWithValue);
        // Joining each key and value with ":" gives "{k:v, k:v}", a JSON object. That only works
        // because the keys were stored already quoted, and each value's toString() is already
        // JSON.
        Entity payloadEntity = Entity.entity(payloadMap.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(", ", "{", "}")), 
                "application/vnd.kafka.avro.v2+json");
        // Built from the payload text and record count before the post; done() below is reached
        // only when the post succeeds.
        RequestResult result = new RequestResult((String) payloadEntity.getEntity(), listOfRecords.size());
        // The supplier runs only when FINER is enabled, so the pretty-printing cost is paid only
        // then.
        LOG.log(Level.FINER, () ->
        {
            try
            {
                return "Payload for topic " + schema.getFullName() + ": " + prettyPrintJsonObject(payloadEntity.getEntity().toString());
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                return "Problem with printing payload for " + schema.getFullName() + ": " + e1.getMessage();
            }
        });
        // Uses the v2 path topics/{schema full name} directly on the base URL, not basePath, so
        // the topic name must equal the schema's full name.
        try (Response response = serv.path("topics").path(schema.getFullName()).
                request("application/vnd.kafka.avro.v2+json").accept("application/vnd.kafka.v2+json").
                post(payloadEntity))
        {
            // A response body that does not parse as a map throws here and ends in the catch
            // below.
            Map responseContent = response.readEntity(Map.class);
            if (schemaId == null)
            {
                // The id is cached whenever the response carries one, even if the status below is
                // then rejected.
                Object id = responseContent.get("value_schema_id");
                if (id != null)
                {
                    schemaIdMap.put(schema, (Integer) id);
                }
            }
            if (response.getStatus() != 200)
            {
                LOG.log(Level.WARNING, "Failed to publish data for topic {0} with status code {1}: {2}\n Published payload: {3}",
                        new Object[]
                        {
                            schema.getFullName(), response.getStatus(), responseContent, prettyPrintJsonObject(payloadEntity.getEntity().toString())
                        });
                // The catch below also catches this exception, logs it again and rethrows it
                // wrapped as the cause.
                throw new RuntimeException("Failed to publish data for " + schema.getFullName() + " " + response.getStatus() + " " + responseContent);
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Failed request for topic " + schema.getFullName(), e);
            throw new RuntimeException("Failed request for topic " + schema.getFullName(), e);
        }
        result.done();
        // The supplier is evaluated only at FINE, so the string is built only when that level is
        // on.
        LOG.log(Level.FINE, () -> "Published " + listOfRecords.size()
                + " records in " + result.getTimeInMillis()
                + " ms with payload size " + result.getRequestSize()+ " Kb for topic " + schema.getFullName());
        return result;
    }

    public static void main(String[] args)
    {
        KafkaProxyUtils proxy = new KafkaProxyUtils();
        List<String> allTopics = proxy.listTopics();
        for (String topicName : allTopics)
        {
            System.out.println(topicName);
        }
        proxy.close();
    }

    /**
     * Closes the HTTP client; the instance cannot be used afterwards.
     */
    public void close()
    {
        client.close();
    }
    
    private String prettyPrintJsonObject(String jsonString)
    {
        try
        {
            // A payload that is not valid JSON is returned as it is, so the failure log keeps its
            // status and response body.
            Object jsonObject = mapper.readValue(jsonString, Object.class);
            // Round-trips through a generic tree to re-indent the text without knowing its
            // structure.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
        }
        catch (JsonProcessingException jpe)
        {
           return jsonString;
        }
    }

    /**
     * Helper class that wraps an {@link GenericRecord} and implements
     * toString() to produce the appropriate JSON representation for the REST
     * API.
     */
    private static class GenericRecordWithValue
    {
        private final GenericRecord genericRecord;

        GenericRecordWithValue(GenericRecord genericRecord)
        {
            this.genericRecord = genericRecord;
        }

        @Override
        public String toString()
        {
            // Produces { "value" : <record JSON>}, the form of one element in the proxy's records
            // array.
            String result = "{ \"value\" : ";
            GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(genericRecord.getSchema());
            writer.setSchema(genericRecord.getSchema());
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Avro's JSON encoding wraps union values with their branch type, e.g. a
                // ["null","string"] field holding "x" is written as {"string":"x"}.
                JsonEncoder encoder = EncoderFactory.get().jsonEncoder(genericRecord.getSchema(), baos);
                writer.write(genericRecord, encoder);
                encoder.flush();
                // Decoded as UTF-8, the charset the Avro JSON encoder writes.
                result = result + new String(baos.toByteArray(), StandardCharsets.UTF_8);
            }
            catch (IOException ioe)
            {
                throw new RuntimeException(ioe);
            }
            result = result + "}";
            return result;
        }
    }

    /**
     * Helper class that represents a request to create a Kafka topic.
     */
    private static class TopicRegistrationRequest
    {
        private final String topic_name;
        /**
         * Every topic created through this class gets these fixed values, 1 partition and
         * replication factor 3; there is no parameter to change them.
         */
        private final int partitions_count = 1;
        private final int replication_factor = 3;

        public TopicRegistrationRequest(String topicName)
        {
            this.topic_name = topicName;
        }

    }
}
