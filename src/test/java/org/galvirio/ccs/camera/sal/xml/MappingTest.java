/*
 * Checks that Mapping parses its text format and matches paths. Each line is either "name: regex"
 * or a pipe form "name: |regex|location|rest|tag:value|...". Lines starting with '#' and blank
 * lines are skipped. Patterns are tried in file order, and the first whole-path match gives the
 * location, the rest of the path and the tag values. The file also checks the messages of
 * InfluxIdentifierValidator.
 */
package org.galvirio.ccs.camera.sal.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class MappingTest {

    private static Mapping mapping(String text) throws IOException {
        return new Mapping(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void matchesPlainAndPipeLinesInOrder() throws IOException {
        Mapping m = mapping("# comment\n\n"
                + "sensor: |(R\\d\\d)/(Reb\\d)/(\\w+)|$1_$2|$3|raft:$1|reb:$2|\n"
                + "plain: (R\\d\\d)/(Reb\\d)/(\\w+)\n"
                + "other: r\\d\\d/(\\w+)\n");
        // For "R22/Reb1/Temp", $1 is R22, $2 is Reb1 and $3 is Temp. The location template $1_$2
        // gives "R22_Reb1", the rest $3 gives "Temp", and the tags give raft=R22 and reb=Reb1.
        Mapping.Match pipe = m.match("R22/Reb1/Temp");
        assertEquals("sensor", pipe.getPatternName());
        assertEquals("R22_Reb1", pipe.getLocation());
        assertEquals("Temp", pipe.getPathAfterMatch());
        assertEquals(List.of("raft", "reb"), List.copyOf(pipe.getTagNames()));
        assertEquals("Reb1", pipe.getTagValue("reb"));
        // Asking for a tag the pattern does not define throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> pipe.getTagValue("ccd"));

        // The pipe form is case sensitive, the plain form is not.
        Mapping.Match plain = m.match("r22/reb1/Temp");
        assertEquals("plain", plain.getPatternName());
        // In the plain form, the captured groups before the last are joined with no separator
        // ("r22" + "reb1"), and the last group is the rest of the path.
        assertEquals("r22reb1", plain.getLocation());
        assertEquals("Temp", plain.getPathAfterMatch());
        // "R22/Temp" has too few segments for the first two patterns. It matches "other", whose
        // only group is the rest, so the location is empty.
        assertEquals("", m.match("R22/Temp").getLocation());
        // No pattern covers four segments, and a match must span the whole path, so the result is
        // null.
        assertNull(m.match("R22/Reb1/Temp/limitHi"));

        // A catch-all pipe pattern also matches the empty end of the path: expanded once only.
        Mapping.Match all = mapping("all: |(.*)|loc_$1|x$1|tag:t$1|\n").match("abc");
        assertEquals("loc_abc", all.getLocation());
        assertEquals("xabc", all.getPathAfterMatch());
        assertEquals("tabc", all.getTagValue("tag"));
    }

    @Test
    void refusesMalformedLines() {
        // A line without a colon fails while reading, with an IOException. A pipe form with too
        // few fields, with no colon, or with a tag containing two colons throws
        // IllegalArgumentException.
        assertThrows(IOException.class, () -> mapping("no colon here\n"));
        assertThrows(IllegalArgumentException.class, () -> mapping("key: |a|b|\n"));
        assertThrows(IllegalArgumentException.class, () -> mapping("key |a|b|c|\n"));
        assertThrows(IllegalArgumentException.class, () -> mapping("key: |a|b|c|tag:x:y|\n"));
    }

    @Test
    void validatorGivesEveryReason() {
        InfluxIdentifierValidator validator = new InfluxIdentifierValidator();
        // violations returns every reason that applies, not just the first. For example, "5-24V"
        // both begins with a digit and contains '-'.
        assertTrue(validator.violations("Temp_CCD1").isEmpty());
        assertEquals(List.of("matches reserved InfluxQL keyword 'KEY'"), validator.violations("Key"));
        assertEquals(List.of("begins with a digit", "contains illegal character(s) [-] (only [A-Za-z0-9_] allowed)"),
                validator.violations("5-24V"));
        assertEquals(List.of("begins with an underscore"), validator.violations("_state"));
        assertEquals(List.of("empty name"), validator.violations(""));
    }
}
