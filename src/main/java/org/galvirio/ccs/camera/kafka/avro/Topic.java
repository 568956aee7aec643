package org.galvirio.ccs.camera.kafka.avro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A telemetry topic: a name within a namespace, its fields in the order they were added and the
 * names of its tags. Every topic starts with the non-nullable long field "timestamp".
 */
public class Topic {

    private final String name;
    private final String nameSpace;
    private final Map<String, TopicField> fields = new LinkedHashMap<>();
    private final Set<String> tags = new LinkedHashSet<>();

    public Topic(String name, String nameSpace) {
        this.name = name;
        this.nameSpace = nameSpace;
        addField("timestamp", "long", "Timestamp of the record", "millisecond");
    }

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getFullName() {
        return nameSpace + "." + name;
    }

    /**
     * Adds a field, unless one already has that name.
     *
     * @return the field under that name, the new one or the one already there
     */
    public synchronized TopicField addField(String fieldName, String type, String description, String units) {
        return fields.computeIfAbsent(fieldName, n -> new TopicField(n, type, description, units));
    }

    public synchronized List<TopicField> getFields() {
        return new ArrayList<>(fields.values());
    }

    /**
     * Adds a tag name; the value is carried by the records, not by the topic.
     */
    public synchronized void addTag(String tagName, String value) {
        tags.add(tagName);
    }

    public synchronized void addTags(Map<String, String> tagValues) {
        tags.addAll(tagValues.keySet());
    }

    public synchronized List<String> getTags() {
        return new ArrayList<>(tags);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * A field of the topic.
     */
    public class TopicField {

        private final String fieldName;
        private final String type;
        private final String description;
        private final String units;

        TopicField(String fieldName, String type, String description, String units) {
            this.fieldName = fieldName;
            this.type = type;
            this.description = description;
            this.units = units;
        }

        public String getName() {
            return fieldName;
        }

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public String getUnits() {
            return units;
        }

        public Topic getTopic() {
            return Topic.this;
        }
    }
}
