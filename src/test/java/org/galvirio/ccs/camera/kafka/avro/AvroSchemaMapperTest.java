/*
 * Tests how AvroSchemaMapper turns dictionaries into topic schemas and path lookups, and how it
 * refuses unusable field names. It also tests how AvroSchemaUtils updates an existing schema, and
 * how start-up fails on paths the mapping file does not cover. The last test needs its own copy of
 * the camera classes, loaded by ShadowingLoader, so that a different avro.map text can be read.
 */
package org.galvirio.ccs.camera.kafka.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.galvirio.ccs.TestDictionaries;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.xml.InfluxIdentifierValidator;
import org.junit.jupiter.api.Test;

class AvroSchemaMapperTest {

    /**
     * Returns field names in schema order, so tests can check both membership and position.
     */
    private static List<String> fieldNames(Schema schema) {
        List<String> names = new ArrayList<>();
        for (Schema.Field f : schema.getFields()) {
            names.add(f.name());
        }
        return names;
    }

    @Test
    void buildsTopicSchemasFromADictionary() {
        AvroSchemaMapper mapper = new AvroSchemaMapper(Camera.MAIN_CAMERA);
        // The limitHi line is configuration data rather than a trended value, and the DO_NOT_TREND
        // line must yield no field.
        mapper.addSchemaForDictionaryAndAgent(TestDictionaries.of(
                "BFR/Protection_I|MONITORING|double|A|Protection \"current\" [main]",
                "BFR/Protection_I/limitHi|CONFIGURATION|double|A|High limit|CONFIG_CATEGORY=Limits",
                "BFR/Clean_5_24V_I|MONITORING|double|A|Clean current",
                "BFR/Debug_Counter|MONITORING|int|||DO_NOT_TREND=true",
                "R22/Temp_CCD|TRENDING|float|C|CCD temperature",
                "Unmapped/Value|TRENDING|double|V|Matches no avro.map line"), new AgentInfo("quadbox2", null, null));

        // The expected topic name uses "quadbox", not the agent name "quadbox2".
        Topic bfr = mapper.getAllTopicsMap().get("lsst.MTCamera.quadbox_BFR");
        Schema schema = mapper.getSchemaForTopic(bfr);
        assertEquals("lsst.MTCamera.quadbox_BFR", schema.getFullName());
        // Only a monitored value with a limit gets a state field; tags come last.
        assertEquals(List.of("timestamp", "Protection_I", "Protection_I_state", "Clean_5_24V_I", "Agent"), fieldNames(schema));
        assertEquals(Schema.Type.LONG, schema.getField("timestamp").schema().getType());
        assertEquals("[\"null\",\"double\"]", schema.getField("Protection_I").schema().toString());
        // Double quotes are removed from the dictionary description, and square brackets become
        // parentheses.
        assertEquals("Protection current (main)", schema.getField("Protection_I").getProp("description"));
        assertEquals("A", schema.getField("Protection_I").getProp("units"));
        // The tag field is a plain string, not a union with null as the data fields are.
        assertEquals("\"string\"", schema.getField("Agent").schema().toString());

        assertEquals("Protection_I_state", mapper.getTopicFieldForPath("quadbox2/BFR/Protection_I/state").getName());
        assertNull(mapper.getTopicFieldForPath("quadbox2/BFR/Debug_Counter"));
        // The pipe line's tag comes before the agent; the unmatched path is only logged.
        assertEquals(Map.of("raft", "R22", "Agent", "quadbox2"), mapper.getTagValuesForPath("quadbox2/R22/Temp_CCD"));
        assertEquals(List.of("timestamp", "Temp_CCD", "raft", "Agent"),
                fieldNames(mapper.getSchemaForTopic(mapper.getTopicWithTagsForPath("quadbox2/R22/Temp_CCD").getTopic())));
        // The dictionary's "C" is expected as "deg_C", which matches UnitConverter's entry for
        // lower-case "c".
        assertEquals("deg_C", mapper.getTopicFieldForPath("quadbox2/R22/Temp_CCD").getUnits());
        // Available paths start with isAlive and then follow dictionary order with the agent name
        // prefixed. The state path follows its value, and the configuration, untrended and
        // unmatched entries are absent.
        assertEquals(List.of("isAlive", "quadbox2/BFR/Protection_I", "quadbox2/BFR/Protection_I/state",
                "quadbox2/BFR/Clean_5_24V_I", "quadbox2/R22/Temp_CCD"), new ArrayList<>(mapper.getAvailablePaths()));
    }

    @Test
    void refusesFieldsNamedAsTagsOrAsInfluxKeywords() {
        AvroSchemaMapper mapper = new AvroSchemaMapper(Camera.AUXTEL);
        // The raft tag comes from the R00 line, so the BFR field of the same name clashes with it
        // and the whole dictionary is refused.
        RuntimeException x = assertThrows(RuntimeException.class, () -> mapper.addSchemaForDictionaryAndAgent(
                TestDictionaries.of("BFR/raft|TRENDING|double|A|A field named as a tag",
                        "R00/Temp_CCD|TRENDING|double|C|CCD temperature"), new AgentInfo("ats-fp", null, null)));
        assertEquals("Field name is also a tag: raft", x.getMessage());

        // A new mapper keeps this case apart from the failed call above.
        x = assertThrows(RuntimeException.class, () -> new AvroSchemaMapper(Camera.AUXTEL).addSchemaForDictionaryAndAgent(
                TestDictionaries.of("BFR/select|TRENDING|double|A|A keyword"), new AgentInfo("ats-fp", null, null)));
        // The message names the full field path and the reason, and ends by telling how to turn
        // the validator off through a system property.
        assertTrue(x.getMessage().contains("lsst.ATCamera.quadbox_BFR.select -> [matches reserved InfluxQL keyword 'SELECT']"));
        assertTrue(x.getMessage().endsWith("-D" + InfluxIdentifierValidator.ENABLE_PROPERTY + "=false."));
    }

    @Test
    void updatedSchemasKeepTheFieldsThatTheTopicLost() {
        Topic before = new Topic("quadbox_BFR", "lsst.MTCamera");
        before.addField("Protection_I", "double", "Protection current", "A");
        before.addField("Old_I", "double", "Removed current", "A");
        Topic after = new Topic("quadbox_BFR", "lsst.MTCamera");
        after.addField("Protection_I", "double", "Protection current", "A");
        after.addField("New_I", "double", "Added current", "A");
        after.addTag("Agent", "quadbox");
        Schema updated = AvroSchemaUtils.updateSchemaForTopic(AvroSchemaUtils.generateSchemaForTopic(before), after);
        // Fields of the new topic come first, then its tags, then the old schema's fields that the
        // topic no longer has, each with its old description.
        assertEquals(List.of("timestamp", "Protection_I", "New_I", "Agent", "Old_I"), fieldNames(updated));
        assertEquals("Removed current", updated.getField("Old_I").getProp("description"));
        // Updating a schema with the very topic it was made from changes nothing.
        assertEquals(AvroSchemaUtils.generateSchemaForTopic(after),
                AvroSchemaUtils.updateSchemaForTopic(AvroSchemaUtils.generateSchemaForTopic(after), after));
        // A topic in another namespace cannot update the schema.
        assertThrows(RuntimeException.class, () -> AvroSchemaUtils.updateSchemaForTopic(
                AvroSchemaUtils.generateSchemaForTopic(before), new Topic("quadbox_BFR", "lsst.ATCamera")));
    }

    /**
     * Loads the project's camera classes again, reading avro.map from the given text.
     */
    private static class ShadowingLoader extends ClassLoader {

        /**
         * The avro.map text that is served instead of the real resource.
         */
        private final String avroMap;

        ShadowingLoader(String avroMap) {
            super(AvroSchemaMapperTest.class.getClassLoader());
            this.avroMap = avroMap;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Classes outside the camera packages, such as AgentInfo and the library types, come
            // from the parent and stay shared with the test.
            if (!name.startsWith("org.galvirio.ccs.camera.")) {
                return super.loadClass(name, resolve);
            }
            // Each class is defined at most once per loader; defining the same name a second time
            // would throw LinkageError.
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                // Reads the class bytes from the parent's resources and defines them here, so
                // these classes, and the camera classes they load in turn, belong to this loader.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    c = defineClass(name, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return c;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Any request for avro.map through this loader gets the given text; other resources
            // come from the parent.
            return name.equals("avro.map") ? new ByteArrayInputStream(avroMap.getBytes(StandardCharsets.UTF_8)) : super.getResourceAsStream(name);
        }
    }

    @Test
    void anUnmatchedPathStopsTheStartUp() throws Exception {
        // The map has only a raft rule whose pattern needs a segment like "R22", so paths of the
        // ats-daq-monitor dictionary without one stay unmatched.
        ClassLoader loader = new ShadowingLoader("raft: |(R\\d\\d)/(\\w+)|$1|$2|raft:$1|\n");
        Class<?> camera = loader.loadClass(Camera.class.getName());
        Class<?> mapperClass = loader.loadClass(AvroSchemaMapper.class.getName());
        // The shadowed Camera is a different class from the test's Camera, so the constructor and
        // the enum constant are looked up through it, with the constant picked by the same
        // ordinal.
        Object mapper = mapperClass.getConstructor(camera).newInstance(camera.getEnumConstants()[Camera.AUXTEL.ordinal()]);
        // The build method is private, so it is invoked reflectively, and its exception arrives
        // wrapped in an InvocationTargetException.
        Method build = mapperClass.getDeclaredMethod("buildSchemasForLocalDictionaries");
        build.setAccessible(true);
        InvocationTargetException x = assertThrows(InvocationTargetException.class, () -> build.invoke(mapper));
        // An unmatched path given to addSchemaForDictionaryAndAgent is only logged, but here
        // unmatched paths stop the build with one message listing them.
        assertEquals("The following paths were not matched to an avro schema for subsystem ats-daq-monitor: "
                + "[Store/Capacity, Store/Free, versions/daq]\nThe avro.map file needs to be updated accordingly.", x.getCause().getMessage());
    }
}
