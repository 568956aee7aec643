/*
 * Pairs a Topic with the tag values of one path so the pair can key a map or a set: equality and
 * hash combine both parts, and because Topic does not override equals, two pairs are equal only
 * when they share the same Topic instance and have equal tag maps.
 */
package org.galvirio.ccs.camera.kafka.avro;

import java.util.Map;
import java.util.Objects;

/**
 * A topic together with the tag values of one dictionary path; records are grouped by it.
 */
public class TopicWithTags {

    private final Topic topic;
    private final Map<String, String> tagValues;

    public TopicWithTags(Topic topic, Map<String, String> tagValues) {
        this.topic = topic;
        this.tagValues = tagValues;
    }

    public Topic getTopic() {
        return topic;
    }

    public Map<String, String> getTagValues() {
        return tagValues;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicWithTags)) {
            return false;
        }
        TopicWithTags other = (TopicWithTags) o;
        return topic.equals(other.topic) && tagValues.equals(other.tagValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, tagValues);
    }
}
