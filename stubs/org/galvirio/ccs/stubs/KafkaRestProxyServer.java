/*
 * Stand-in for the Kafka REST proxy, which can't be had here: the calls that KafkaProxyBridge and
 * KafkaProxyUtils make, under the base path /kafka-rest-proxy, with topics and records kept in
 * memory. Records are decoded as Avro JSON with their schema; what does not decode is refused.
 */
package org.galvirio.ccs.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;

/**
 * An in-memory Kafka REST proxy on localhost, at http://localhost:PORT/kafka-rest-proxy.
 */
public class KafkaRestProxyServer {

    public static final String BASE_PATH = "/kafka-rest-proxy";
    private static final String CLUSTER_ID = "local-cluster";
    private static final Logger LOG = Logger.getLogger(KafkaRestProxyServer.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Map<String, List<GenericRecord>> recordsByTopic = new LinkedHashMap<>();
    private final List<Schema> schemas = new ArrayList<>();

    public KafkaRestProxyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE_PATH, this::handle);
    }

    public void start() {
        server.start();
        LOG.info("Kafka REST proxy listening on " + getUrl());
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + BASE_PATH;
    }

    /**
     * @return the records published to the topic, null for an unknown topic
     */
    public synchronized List<GenericRecord> getRecords(String topic) {
        return recordsByTopic.get(topic);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(BASE_PATH.length()).replaceAll("^/+", "").split("/");
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.length == 2 && path[0].equals("v3") && path[1].equals("clusters")) {
            reply(exchange, 200, data(Collections.singletonMap("cluster_id", CLUSTER_ID)));
        } else if (path.length == 4 && path[0].equals("v3") && path[1].equals("clusters")
                && path[2].equals(CLUSTER_ID) && path[3].equals("topics")) {
            if (method.equals("GET")) {
                List<Object> topics = new ArrayList<>();
                for (String topic : recordsByTopic.keySet()) {
                    topics.add(Collections.singletonMap("topic_name", topic));
                }
                reply(exchange, 200, Collections.singletonMap("data", topics));
            } else if (method.equals("POST")) {
                createTopic(exchange, MAPPER.readTree(exchange.getRequestBody()));
            } else {
                error(exchange, 405, "Method not allowed");
            }
        } else if (method.equals("POST") && path.length == 2 && path[0].equals("topics")) {
            produce(exchange, path[1], MAPPER.readTree(exchange.getRequestBody()));
        } else {
            error(exchange, 404, "Not found");
        }
    }

    private void createTopic(HttpExchange exchange, JsonNode request) throws IOException {
        String topic = request.path("topic_name").asText("");
        if (topic.isEmpty()) {
            error(exchange, 400, "No topic_name");
        } else if (recordsByTopic.containsKey(topic)) {
            error(exchange, 400, "Topic '" + topic + "' already exists.");
        } else {
            recordsByTopic.put(topic, new ArrayList<>());
            Map<String, Object> created = new LinkedHashMap<>();
            created.put("cluster_id", CLUSTER_ID);
            created.put("topic_name", topic);
            created.put("partitions_count", request.path("partitions_count").asInt(1));
            created.put("replication_factor", request.path("replication_factor").asInt(1));
            reply(exchange, 201, created);
        }
    }

    private void produce(HttpExchange exchange, String topic, JsonNode request) throws IOException {
        List<GenericRecord> records = recordsByTopic.get(topic);
        if (records == null) {
            error(exchange, 404, "Topic not found.");
            return;
        }
        Schema schema;
        int id;
        if (request.has("value_schema")) {
            schema = new Schema.Parser().parse(request.get("value_schema").asText());
            // Schema ids are counted by this stub alone, from 1 in order of first use, and a
            // schema equal to one already seen reuses its id; the real proxy gets its ids by
            // registering the schema with the schema registry, so they need not match
            // SchemaRegistryServer's.
            id = schemas.indexOf(schema) + 1;
            if (id == 0) {
                schemas.add(schema);
                id = schemas.size();
            }
        } else {
            id = request.path("value_schema_id").asInt(0);
            if (id < 1 || id > schemas.size()) {
                error(exchange, 422, "Unknown schema id " + id);
                return;
            }
            schema = schemas.get(id - 1);
        }
        List<GenericRecord> decoded = new ArrayList<>();
        GenericDatumReader<GenericRecord> reader = new GenericDatumReader<>(schema);
        try {
            for (JsonNode record : request.path("records")) {
                // Only each record's value is read; keys and key schemas in the request are
                // ignored here, unlike the real proxy.
                String json = MAPPER.writeValueAsString(record.get("value"));
                decoded.add(reader.read(null, DecoderFactory.get().jsonDecoder(schema, json)));
            }
        } catch (IOException | RuntimeException x) {
            error(exchange, 422, "Records do not match the schema: " + x.getMessage());
            return;
        }
        List<Object> offsets = new ArrayList<>();
        for (GenericRecord record : decoded) {
            Map<String, Object> offset = new LinkedHashMap<>();
            // Every record goes to partition 0 with an offset counted across the whole topic,
            // whatever partitions_count the topic was created with; the real proxy spreads records
            // over the topic's partitions.
            offset.put("partition", 0);
            offset.put("offset", records.size());
            offsets.add(offset);
            records.add(record);
        }
        LOG.info("Stored " + decoded.size() + " records on " + topic + " with schema id " + id
                + (request.has("value_schema") ? ", schema sent whole" : ""));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("offsets", offsets);
        result.put("value_schema_id", id);
        reply(exchange, 200, result);
    }

    private static Map<String, Object> data(Object item) {
        return Collections.singletonMap("data", Collections.singletonList(item));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_code", status);
        body.put("message", message);
        reply(exchange, status, body);
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        SchemaRegistryServer.reply(exchange, status, body, "application/vnd.kafka.v2+json");
    }

    public static void main(String[] args) throws IOException {
        new KafkaRestProxyServer(Integer.parseInt(args[0])).start();
    }
}
