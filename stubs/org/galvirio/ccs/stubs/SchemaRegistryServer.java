/*
 * Stand-in for the schema registry that KafkaAvroSerializer talks to: schemas are kept in
 * memory. POST /subjects/{subject}/versions registers a schema ({"schema": "..."} -> {"id": N},
 * the same schema under a subject keeps its id); GET /schemas/ids/{id} gives it back.
 */
package org.galvirio.ccs.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An in-memory schema registry on localhost.
 */
public class SchemaRegistryServer {

    private static final Logger LOG = Logger.getLogger(SchemaRegistryServer.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final List<String> schemas = new ArrayList<>();
    private final Map<String, Integer> idsBySubjectAndSchema = new HashMap<>();

    public SchemaRegistryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        LOG.info("Schema registry listening on port " + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.length == 4 && path[1].equals("subjects") && path[3].equals("versions")) {
            String schema = MAPPER.readTree(exchange.getRequestBody()).path("schema").asText(null);
            // Only a missing schema is refused; any other text is stored unparsed, whereas the
            // real registry rejects a schema that does not parse with 422.
            if (schema == null) {
                reply(exchange, 422, Collections.singletonMap("message", "no schema"));
                return;
            }
            // Ids are keyed by subject plus schema text, so the same schema under another subject
            // gets a new id; the real registry gives one schema one id across subjects.
            Integer id = idsBySubjectAndSchema.get(path[2] + "\n" + schema);
            if (id == null) {
                schemas.add(schema);
                id = schemas.size();
                idsBySubjectAndSchema.put(path[2] + "\n" + schema, id);
            }
            reply(exchange, 200, Collections.singletonMap("id", id));
        } else if (method.equals("GET") && path.length == 4 && path[1].equals("schemas") && path[2].equals("ids")
                && path[3].matches("\\d+") && Integer.parseInt(path[3]) >= 1 && Integer.parseInt(path[3]) <= schemas.size()) {
            reply(exchange, 200, Collections.singletonMap("schema", schemas.get(Integer.parseInt(path[3]) - 1)));
        } else {
            reply(exchange, 404, Collections.singletonMap("message", "not found"));
        }
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        reply(exchange, status, body, "application/vnd.schemaregistry.v1+json");
    }

    /**
     * Answers with the body as JSON.
     */
    static void reply(HttpExchange exchange, int status, Object body, String contentType) throws IOException {
        byte[] bytes = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new SchemaRegistryServer(Integer.parseInt(args[0])).start();
    }
}
