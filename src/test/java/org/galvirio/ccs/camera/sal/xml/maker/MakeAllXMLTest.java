/*
 * Tests MakeAllXML end to end. Each test first writes committed Events XML files into temporary
 * folders named after each camera's CSC. It then runs main with an XML folder and a checksum
 * folder. The checks cover the regenerated telemetry and events XML and the checksum properties
 * files. They also check that the checksums packaged with the code match freshly computed ones,
 * and that a committed field named with a reserved InfluxQL keyword stops the run before the file
 * is touched.
 */
package org.galvirio.ccs.camera.sal.xml.maker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;
import org.galvirio.ccs.camera.sal.xml.util.ChecksumExtractorUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeAllXMLTest {

    /**
     * The three %s are filled with the CSC name as subsystem, the CSC name as topic prefix, and
     * the field name. For example, MTCamera and imageName give topic MTCamera_startIntegration
     * with the single item imageName.
     */
    private static final String COMMITTED = "<SALEvent><Subsystem>%s</Subsystem><EFDB_Topic>%s_startIntegration</EFDB_Topic>"
            + "<item><EFDB_Name>%s</EFDB_Name></item></SALEvent>";

    /**
     * Builds <root>/<csc>/<csc>_Events.xml with the committed event followed by an empty
     * CONFIGURATION/ENDCONFIGURATION comment pair for MakeAllXML to fill. The folder is created
     * first because Files.writeString does not create parent folders.
     */
    private static void writeEvents(Path root, String csc, String committedField) throws Exception {
        Files.createDirectories(root.resolve(csc));
        Files.writeString(root.resolve(csc).resolve(csc + "_Events.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SALEventSet>"
                + String.format(COMMITTED, csc, csc, committedField) + "<!--CONFIGURATION-->\n<!--ENDCONFIGURATION-->\n</SALEventSet>\n");
    }

    @Test
    void writesTheXMLAndChecksumsOfEveryCamera(@TempDir Path xml, @TempDir Path checksums) throws Exception {
        // Every camera needs its Events file before main runs, because generation merges into the
        // existing file.
        for (Camera c : Camera.values()) {
            writeEvents(xml, c.getCscName(), "imageName");
        }
        MakeAllXML.main(new String[]{xml.toString(), checksums.toString()});

        String telemetry = Files.readString(xml.resolve("MTCamera/MTCamera_Telemetry.xml"));
        assertTrue(telemetry.contains("<EFDB_Topic>quadbox_BFR</EFDB_Topic>"));
        // The expected text includes the newline and six-space indentation between elements, so
        // any change to the writer's formatting breaks these assertions.
        assertTrue(telemetry.contains("<EFDB_Name>protection_I</EFDB_Name>\n      <Description>Protection circuit current</Description>\n"
                + "      <IDL_Type>double</IDL_Type>\n      <Units>A</Units>\n      <Count>1</Count>"));
        assertTrue(telemetry.contains("<!--CCSMETA: Array temp_CCD indexed by location-->"));
        // Count 2 is the array length for temp_CCD, announced by the CCSMETA comment checked just
        // above.
        assertTrue(telemetry.contains("<EFDB_Name>temp_CCD</EFDB_Name>\n      <Description>CCD temperature</Description>\n"
                + "      <IDL_Type>double</IDL_Type>\n      <Units>deg_C</Units>\n      <Count>2</Count>"));
        // Besides the per-CSC files, separate per-agent files are produced, such as ats-fp for
        // ATCamera and comcam-quadbox for CCCamera.
        assertTrue(Files.exists(xml.resolve("ATCamera/ATCamera_ats-fp_Telemetry.xml")));
        assertTrue(Files.exists(xml.resolve("CCCamera/CCCamera_comcam-quadbox_Events.xml")));

        // The committed event stays before the generated configuration topics.
        String events = Files.readString(xml.resolve("MTCamera/MTCamera_Events.xml"));
        assertTrue(events.indexOf("MTCamera_startIntegration") < events.indexOf("<!--CONFIGURATION-->"));
        assertTrue(events.indexOf("<EFDB_Topic>quadbox_BFR_LimitsConfiguration</EFDB_Topic>") > events.indexOf("<!--CONFIGURATION-->"));
        assertTrue(events.indexOf("<EFDB_Topic>quadbox_BFR_LimitsConfiguration</EFDB_Topic>") < events.indexOf("<!--ENDCONFIGURATION-->"));

        // The checksum file holds the component's and each topic's checksum, those of the XML.
        Map<String, Long> stored = new LinkedHashMap<>();
        // OrderedProperties.load fills a LinkedHashMap, so the stored checksums keep the order of
        // the file.
        try (InputStream in = new FileInputStream(checksums.resolve(MakeAllXML.getChecksumsFile(Camera.MAIN_CAMERA, XMLMaker2.SALType.TELEMETRY)).toFile())) {
            OrderedProperties.load(stored, in);
        }
        Map<String, Long> inXML = new ChecksumExtractorUtils().extractChecksums(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(xml.resolve("MTCamera/MTCamera_Telemetry.xml").toFile()));
        // The checksum read back from the generated XML must agree with the stored one, and the
        // component's own key quadbox must be stored alongside the topic keys.
        assertEquals(inXML.get("quadbox_BFR"), stored.get("quadbox_BFR"));
        assertTrue(stored.containsKey("quadbox"));
        // Stored checksums must equal a fresh computation, tying the written file to
        // computeChecksumsForAllXML.
        assertEquals(stored, MakeAllXML.computeChecksumsForAllXML(Camera.MAIN_CAMERA, XMLMaker2.SALType.TELEMETRY));
        // Checksum files are named from the CSC name and SAL type, as ATCamera_Events.properties
        // shows.
        assertTrue(Files.exists(checksums.resolve("ATCamera_Events.properties")));
    }

    @Test
    void theChecksumsPackagedNextToMakeAllXMLAreCurrent() throws Exception {
        for (Camera c : Camera.values()) {
            for (XMLMaker2.SALType type : XMLMaker2.SALType.values()) {
                // The folder prefix checks that the packaged-checksum lookup works from a path
                // with folders. On failure, getChecksumsMessage supplies the assertion text.
                String xmlFile = "any/folder/" + MakeXMLConfiguration.getInstance(c, type).getXMLFileName();
                assertEquals(MakeAllXML.computeChecksumsForAllXML(c, type), MakeAllXML.extractChecksumsForXMLFile(xmlFile),
                        MakeAllXML.getChecksumsMessage(c, type));
            }
        }
        // A file name that matches no camera and type gives an empty map rather than an exception.
        assertTrue(MakeAllXML.extractChecksumsForXMLFile("Unknown.xml").isEmpty());
    }

    @Test
    void aCommittedKeywordFieldStopsTheRunAndLeavesTheFile(@TempDir Path xml, @TempDir Path checksums) throws Exception {
        // Only CCCamera is written. Its committed field select is a reserved word, so the error
        // reports it with origin xml, formatted as topic.field [origin=...] -> [reasons].
        writeEvents(xml, "CCCamera", "select");
        byte[] before = Files.readAllBytes(xml.resolve("CCCamera/CCCamera_Events.xml"));
        RuntimeException x = assertThrows(RuntimeException.class,
                () -> MakeAllXML.main(new String[]{xml.toString(), checksums.toString()}));
        assertTrue(x.getMessage().contains("CCCamera_startIntegration.select [origin=xml] -> [matches reserved InfluxQL keyword 'SELECT']"),
                x.getMessage());
        // Byte equality shows the validation failure happens before anything is written back to
        // the file.
        assertArrayEquals(before, Files.readAllBytes(xml.resolve("CCCamera/CCCamera_Events.xml")));
    }
}
