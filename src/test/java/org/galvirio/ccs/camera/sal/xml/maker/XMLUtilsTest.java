/*
 * Tests XMLUtils on small in-memory DOM documents. It checks the splicing of generated topics
 * between the CONFIGURATION comment markers of a committed events document. It also checks the
 * reporting of InfluxQL keyword clashes with each field's origin and the validator's on/off system
 * property. Finally, it checks that checksum maps survive an OrderedProperties round trip in
 * insertion order.
 */
package org.galvirio.ccs.camera.sal.xml.maker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.galvirio.ccs.camera.sal.xml.InfluxIdentifierValidator;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XMLUtilsTest {

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Builds a minimal SALEvent with one topic and one field and no Subsystem element.
     */
    private static String event(String topic, String field) {
        return "<SALEvent><EFDB_Topic>" + topic + "</EFDB_Topic><item><EFDB_Name>" + field + "</EFDB_Name></item></SALEvent>";
    }

    /**
     * startIntegration is committed before the markers, oldConfiguration sits between them and
     * must be replaced, and endReadout is committed after them with the reserved-word field
     * select.
     */
    private static final String EXISTING = "<SALEventSet>" + event("startIntegration", "imageName")
            + "<!--CONFIGURATION-->" + event("oldConfiguration", "stale") + "<!--ENDCONFIGURATION-->"
            + event("endReadout", "select") + "</SALEventSet>";

    private static List<String> topics(Document document) {
        List<String> topics = new ArrayList<>();
        // getElementsByTagName walks the whole tree in document order, so the list reflects the
        // order after splicing.
        for (int i = 0; i < document.getElementsByTagName("EFDB_Topic").getLength(); i++) {
            topics.add(document.getElementsByTagName("EFDB_Topic").item(i).getTextContent());
        }
        return topics;
    }

    @Test
    void replacePartOfDocumentKeepsTheCommittedPart() throws Exception {
        Document existing = parse(EXISTING);
        Document generated = parse("<SALEventSet>" + event("quadbox_BFR_LimitsConfiguration", "limit")
                + event("quadbox_PDU_LimitsConfiguration", "group") + "</SALEventSet>");
        // The stale topic between the markers is dropped and the two generated topics take its
        // place, while committed events on both sides stay where they were.
        new XMLUtils().replacePartOfDocument(existing, generated, "CONFIGURATION", "ENDCONFIGURATION");
        assertEquals(List.of("startIntegration", "quadbox_BFR_LimitsConfiguration", "quadbox_PDU_LimitsConfiguration", "endReadout"),
                topics(existing));

        // The generated fields are reported as "dict", the committed ones as "xml".
        List<String> violations = new ArrayList<>();
        // Violations come in document order, with origin dict for fields between the markers and
        // xml for those outside. The reasons print as a bracketed list.
        for (XMLUtils.InfluxViolation v : new XMLUtils().findInfluxViolations(existing, new InfluxIdentifierValidator())) {
            violations.add(v.getTopic() + "." + v.getField() + " " + v.getOrigin() + " " + v.getReasons());
        }
        assertEquals(List.of(
                "quadbox_BFR_LimitsConfiguration.limit dict [matches reserved InfluxQL keyword 'LIMIT']",
                "quadbox_PDU_LimitsConfiguration.group dict [matches reserved InfluxQL keyword 'GROUP']",
                "endReadout.select xml [matches reserved InfluxQL keyword 'SELECT']"), violations);
    }

    @Test
    void aDisabledValidatorFindsNothing() throws Exception {
        // Setting the property to false turns validation off. It is cleared in finally so later
        // tests in the same JVM see the default.
        System.setProperty(InfluxIdentifierValidator.ENABLE_PROPERTY, "false");
        try {
            assertTrue(new XMLUtils().findInfluxViolations(parse(EXISTING), new InfluxIdentifierValidator()).isEmpty());
        } finally {
            System.clearProperty(InfluxIdentifierValidator.ENABLE_PROPERTY);
        }
    }

    @Test
    void orderedPropertiesKeepTheOrderOnARoundTrip() throws Exception {
        Map<String, Long> checksums = new LinkedHashMap<>();
        // A value above Integer.MAX_VALUE, a negative value and zero exercise long parsing on the
        // way back.
        checksums.put("quadbox", 3546992115L);
        checksums.put("quadbox_BFR", -5L);
        checksums.put("focal_plane_Raft", 0L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OrderedProperties.store(checksums, out, "Camera: MAIN_CAMERA SALType: TELEMETRY");
        // The header comment is written with a "# " prefix and followed directly by the first
        // entry in insertion order, with no timestamp line in between.
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("# Camera: MAIN_CAMERA SALType: TELEMETRY\nquadbox=3546992115\n"));
        Map<String, Long> read = new LinkedHashMap<>();
        OrderedProperties.load(read, new ByteArrayInputStream(out.toByteArray()));
        // Entry lists are compared because LinkedHashMap.equals ignores order.
        assertEquals(new ArrayList<>(checksums.entrySet()), new ArrayList<>(read.entrySet()));
    }
}
