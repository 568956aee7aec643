package org.galvirio.ccs.camera.kafka.avro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * Static helpers only; nothing here keeps state.
 */
abstract class AvroSchemaUtils {

    /**
     * Builds an Avro {@link Schema} for the given {@link Topic}.
     *
     * The schema is a {@link Schema.Type#RECORD} type, defined by the topic
     * {@link Topic#getNameSpace()} namespace and topic {@link Topic#getName()}
     * name. The schema fields include, in order: first all Topic {@link Topic#getFields()
     * fields} in the order they were added to the Topic, and, secondly, all Topic
     * {@link Topic#getTags() tags} as string fields. Each Topic field has: - a
     * field {@link Schema.Type#UNION} type, allowing NULL or the Topic Field's
     * {@link Topic.TopicField#getType()} type, except for the "timestamp" field,
     * which is not nullable; - the Topic Field's {@link Topic.TopicField#getDescription()
     * description} as a "description" property; - the Topic Field's {@link Topic.TopicField#getUnits()
     * units} as a "units" property.
     *
     * @param t Topic instance
     * @return the built {@code Schema} instance
     */
    static Schema generateSchemaForTopic(Topic t) {
        Schema avroSchema = Schema.createRecord(t.getName(), null, t.getNameSpace(), false);
        Schema.Type nullType = Schema.Type.NULL;
        List<Schema.Field> schemaFields = new ArrayList<>();
        // add fields for the topic
        for (Topic.TopicField f : t.getFields()) {
            // The field type string is upper-cased into an Avro type name, e.g. "double" becomes
            // DOUBLE; an unknown name throws IllegalArgumentException.
            Schema schemaType = Schema.create(Schema.Type.valueOf(f.getType().toUpperCase()));
            Object defaultValue = null;
            if (!f.getName().equals("timestamp")) { // If the field is "timestamp", make it non-nullable
                // Null comes first in the union, so the NULL default below is valid for the field.
                schemaType = Schema.createUnion(Schema.create(nullType), schemaType);
                defaultValue = Schema.Field.NULL_DEFAULT_VALUE;
            }
            Schema.Field schemaField = new Schema.Field(f.getName(), schemaType, null, defaultValue);
            schemaField.addProp("description", f.getDescription());
            schemaField.addProp("units", f.getUnits());
            schemaFields.add(schemaField);
        }
        // finally, add fields for the topic tags
        for (String tag : t.getTags()) {
            // Tag fields are plain non-nullable strings with no default, so every record must set
            // them; createRecord in GenericRecordManager does.
            Schema.Field schemaField = new Schema.Field(tag, Schema.create(Schema.Type.STRING), null);
            schemaField.addProp("description", "This is a tag");
            schemaFields.add(schemaField);
        }

        avroSchema.setFields(schemaFields);
        return avroSchema;
    }

    /**
     * Returns a new {@code Schema} instance that contains all the fields in the
     * existing schema and new fields added in the topic.
     *
     * @param existingSchema The existing schema, stored in metadata for the
     * {@code Topic}
     * @param t The topic with the updated list of fields
     * @return the updated schema
     * @throws RuntimeException if the parameters are not consistent
     */
    static Schema updateSchemaForTopic(Schema existingSchema, Topic t) {
        // Precondition: the existing schema and the topic must share name and namespace.
        if (!(existingSchema.getNamespace().equals(t.getNameSpace())
                && existingSchema.getName().equals(t.getName()))) {
            throw new RuntimeException(
                    "Name/Namespace inconstency for schema " + existingSchema.toString(true) + " and topic " + t);
        }

        Schema newSchema = generateSchemaForTopic(t);

        // Collect the existing fields that are missing from the new topic.
        List<Schema.Field> deletedFields = new ArrayList<>();
        for (Schema.Field existingField : existingSchema.getFields()) {
            // Fields are compared by name only; a field whose type changed takes its new
            // definition.
            if (newSchema.getField(existingField.name()) == null) {
                deletedFields.add(existingField);
            }
        }
        // With nothing deleted, the freshly generated schema is returned as is.
        if (!deletedFields.isEmpty()) {
            // Keep the fields that have been deleted from the new topic, after the new ones.
            Schema mergedSchema = Schema.createRecord(t.getName(), null, t.getNameSpace(), false);
            List<Schema.Field> mergedFields = new ArrayList<>();
            List<Schema.Field> newSchemaFields = newSchema.getFields();
            for (Schema.Field newField : newSchemaFields) {
                // Fields are cloned because an Avro Field already placed in one record schema
                // cannot be added to another.
                mergedFields.add(cloneField(newField));
            }
            for (Schema.Field deletedField : deletedFields) {
                // Fields no longer in the topic keep their old definition and come after all
                // current fields.
                mergedFields.add(cloneField(deletedField));
            }
            mergedSchema.setFields(mergedFields);
            newSchema = mergedSchema;
        }
        return newSchema;
    }

    private static Schema.Field cloneField(Schema.Field f) {
        // The copy keeps name, schema, default and all object props; the doc becomes null.
        Schema.Field clone = new Schema.Field(f.name(), f.schema(), null, f.defaultVal());
        for (Map.Entry<String, Object> e : f.getObjectProps().entrySet()) {
            clone.addProp(e.getKey(), e.getValue());
        }
        return clone;
    }
}
