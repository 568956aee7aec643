/*
 * Runs the schema generator end to end into a temporary folder. It checks the main camera's output
 * in detail and, for the other two cameras, only that a schema file exists. Output folders are
 * named after the cameras' CSC names.
 */
package org.galvirio.ccs.camera.kafka.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroSchemaGeneratorTest {

    @Test
    void writesTheSchemasAndMapsOfEveryCamera(@TempDir Path output) throws Exception {
        AvroSchemaGenerator.main(new String[]{output.toString()});

        Schema power = new Schema.Parser().parse(output.resolve("MTCamera/power.avsc").toFile());
        assertEquals("lsst.MTCamera.power", power.getFullName());
        // Data fields are unions with null, so their values may be absent; a state field is a
        // nullable string.
        assertEquals("[\"null\",\"double\"]", power.getField("Voltage").schema().toString());
        assertEquals("V", power.getField("Voltage").getProp("units"));
        assertEquals("[\"null\",\"float\"]", power.getField("Current").schema().toString());
        assertEquals("[\"null\",\"string\"]", power.getField("Voltage_state").schema().toString());
        // Tag fields, whether they come from a mapping or from the agent, carry the same fixed
        // description.
        assertEquals("This is a tag", power.getField("supply").getProp("description"));
        assertEquals("This is a tag", power.getField("Agent").getProp("description"));

        assertEquals(List.of("Agent", "assembly", "raft", "supply"), Files.readAllLines(output.resolve("MTCamera/allTags.txt")));
        // Each trending map line gives the path, the full topic name, the field name and the tag
        // values of that path.
        assertTrue(Files.readAllLines(output.resolve("MTCamera/trending.map"))
                .contains("rebpower/PS0/Voltage/state lsst.MTCamera.power Voltage_state {supply=PS0, Agent=rebpower}"));
        assertTrue(Files.readAllLines(output.resolve("MTCamera/agent_multiplicity.map")).contains("refrig [agentDescription:Refrig]"));
        assertTrue(Files.exists(output.resolve("ATCamera/raft.avsc")));
        assertTrue(Files.exists(output.resolve("CCCamera/heartbeat.avsc")));
    }
}
