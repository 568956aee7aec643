/*
 * Stand-in for the schema registry's KafkaAvroSerializer, which is not served here. It registers
 * each record's schema under "<topic>-value" with the registry at schema.registry.url and writes
 * the registry's wire format: magic byte 0, the 4-byte schema id, the Avro binary encoding.
 */
package io.confluent.kafka.serializers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Serializes Avro GenericRecords, registering their schemas with the schema registry.
 */
public class KafkaAvroSerializer implements Serializer<Object> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient http = HttpClient.newHttpClient();
    private final Map<String, Map<Schema, Integer>> idsBySubject = new ConcurrentHashMap<>();
    private String registryUrl;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        Object url = configs.get("schema.registry.url");
        if (url == null) {
            throw new IllegalArgumentException("schema.registry.url must be set");
        }
        registryUrl = url.toString().replaceAll("/+$", "");
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        if (data == null) {
            return null;
        }
        // Only GenericRecord is accepted, and any other value fails with a ClassCastException
        // before the try. The real KafkaAvroSerializer also encodes primitive values such as
        // strings and integers.
        GenericRecord record = (GenericRecord) data;
        Schema schema = record.getSchema();
        // isKey from configure is ignored, so the subject is always topic-value. The real
        // serializer, configured for keys, registers under topic-key.
        String subject = topic + "-value";
        int id = idsBySubject.computeIfAbsent(subject, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(schema, k -> register(subject, schema));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(ByteBuffer.allocate(4).putInt(id).array());
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
            encoder.flush();
            return out.toByteArray();
        } catch (IOException | RuntimeException x) {
            throw new SerializationException("Could not serialize a record for " + topic, x);
        }
    }

    private int register(String subject, Schema schema) {
        try {
            String body = MAPPER.writeValueAsString(Collections.singletonMap("schema", schema.toString()));
            HttpRequest request = HttpRequest.newBuilder(URI.create(registryUrl + "/subjects/" + subject + "/versions"))
                    .header("Content-Type", "application/vnd.schemaregistry.v1+json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new SerializationException("Registry refused the schema of " + subject + ": "
                        + response.statusCode() + " " + response.body());
            }
            return MAPPER.readTree(response.body()).get("id").asInt();
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            throw new SerializationException("Interrupted while registering " + subject, x);
        }
    }
}
