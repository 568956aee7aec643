/*
 * Checks the SAL XML that XMLMaker2 builds from a small fcs dictionary. topics flattens the
 * resulting DOM: each element child of the root is one topic, read with its items and its XML
 * comments. The tests cover grouping by path level, folding of pattern locations into arrays,
 * settings-applied classes, checksum comments read back by ChecksumExtractorUtils, and the
 * summaries raised when descriptions or units are missing.
 */
package org.galvirio.ccs.camera.sal.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.TestDictionaries;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.classes.SALClassDescriptionMaker;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2.SALType;
import org.galvirio.ccs.camera.sal.xml.util.ChecksumExtractorUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLMaker2Test {

    private static final DataProviderDictionary FCS = TestDictionaries.of(
            "Carousel/Socket1/Temperature|TRENDING|double|C|Socket temperature",
            "Carousel/Socket1/Temperature/limitHi|CONFIGURATION|double|C|High limit|CONFIG_CATEGORY=Limits",
            "Carousel/Socket1/Temperature/limitLo|CONFIGURATION|double|C|Low limit|CONFIG_CATEGORY=Limits",
            "Autochanger/Latch/Locked|MONITORING|boolean|unitless|Whether the latch is locked",
            "R00/Temp_CCD|TRENDING|double|C|CCD temperature",
            "R22/Temp_CCD|TRENDING|double|C|CCD temperature",
            "R22/Mode|TRENDING|java.lang.String|unitless|Mode",
            "runtimeInfo/heapUsed|TRENDING|long|bytes|Heap used",
            "Autochanger/Debug|TRENDING|int|||DO_NOT_TREND=true");

    private static MakeXMLConfiguration config(SALType type, DataProviderDictionary dictionary) {
        return MakeXMLConfiguration.getInstance(Camera.MAIN_CAMERA, type, "fcs", dictionary);
    }

    /** topic name -> (item name -> [type, units, count]), and the comments of each topic. */
    private static Map<String, Map<String, List<String>>> topics(Document document, Map<String, List<String>> comments) {
        Map<String, Map<String, List<String>>> result = new LinkedHashMap<>();
        NodeList salElements = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < salElements.getLength(); i++) {
            // Text and whitespace nodes between the topic elements are skipped.
            if (!(salElements.item(i) instanceof Element)) {
                continue;
            }
            Element sal = (Element) salElements.item(i);
            String topic = sal.getElementsByTagName("EFDB_Topic").item(0).getTextContent();
            Map<String, List<String>> items = new LinkedHashMap<>();
            List<String> topicComments = new ArrayList<>();
            // Only direct children are walked, so the comments and items found belong to this
            // topic alone.
            for (Node n = sal.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Comment) {
                    topicComments.add(((Comment) n).getData());
                } else if (n.getNodeName().equals("item")) {
                    Element item = (Element) n;
                    // Each item's list holds four values: the IDL type, units, count and
                    // description.
                    items.put(text(item, "EFDB_Name"), List.of(text(item, "IDL_Type"), text(item, "Units"),
                            text(item, "Count"), text(item, "Description")));
                }
            }
            result.put(topic, items);
            comments.put(topic, topicComments);
        }
        return result;
    }

    private static String text(Element e, String tag) {
        // Returns the first descendant with that tag. A missing tag fails with a
        // NullPointerException instead of returning null.
        return e.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    void groupsByLevelAndFoldsPatternLocationsIntoArrays() throws Exception {
        XMLMaker2 maker = new XMLMaker2(false);
        Map<String, List<String>> comments = new LinkedHashMap<>();
        Map<String, Map<String, List<String>>> topics = topics(maker.createXML(config(SALType.TELEMETRY, FCS)), comments);

        // Level 2 for the fcs telemetry: two path segments name the class.
        assertEquals(List.of("fcs_Carousel_Socket1", "fcs_Autochanger_Latch", "fcs_Raft"), new ArrayList<>(topics.keySet()));
        // Item names start in lower case ("Temperature" becomes "temperature"), and unit C is
        // written as deg_C. The CONFIGURATION limits, runtimeInfo and the DO_NOT_TREND entry make
        // no telemetry items.
        assertEquals(List.of("double", "deg_C", "1", "Socket temperature"), topics.get("fcs_Carousel_Socket1").get("temperature"));
        assertEquals(List.of("boolean", "unitless", "1", "Whether the latch is locked"), topics.get("fcs_Autochanger_Latch").get("locked"));

        // The pattern folds Temp_CCD at R00 and R22 into one array indexed by the location.
        Map<String, List<String>> raft = topics.get("fcs_Raft");
        // Temp_CCD exists at R00 and at R22, so its count is 2.
        assertEquals(List.of("double", "deg_C", "2", "CCD temperature"), raft.get("temp_CCD"));
        // Mode exists only at R22, so it stays a single value.
        assertEquals("1", raft.get("mode").get(2));
        assertEquals(List.of("string", "unitless", "1", "Locations of the array values of fcs_Raft (colon delimited array)"), raft.get("location"));
        assertTrue(comments.get("fcs_Raft").contains("CCSMETA: Array temp_CCD indexed by location"));

        // A lower level given to makeXMLFromDictionary makes fewer, larger classes.
        MakeXMLConfiguration.DictionaryConfiguration dictConfig = config(SALType.TELEMETRY, FCS).getOrderedListOfDictionaryConfigurations().get(0);
        // At level 1 only "Carousel" names the class, so "Socket1/Temperature" becomes the item
        // socket1_Temperature.
        topics = topics(maker.makeXMLFromDictionary(dictConfig, Mapping.defaultMapping(), 1), new LinkedHashMap<>());
        assertEquals(List.of("socket1_Temperature"), new ArrayList<>(topics.get("fcs_Carousel").keySet()));

        // Settings applied: only configuration entries, a class per category, and the version item.
        topics = topics(maker.createXML(config(SALType.SETTINGS_APPLIED, FCS)), new LinkedHashMap<>());
        assertEquals(List.of("fcs_Carousel_LimitsConfiguration"), new ArrayList<>(topics.keySet()));
        // The version item comes first, followed by the two limits of the Limits category.
        assertEquals(List.of("version", "socket1_Temperature_limitHi", "socket1_Temperature_limitLo"),
                new ArrayList<>(topics.get("fcs_Carousel_LimitsConfiguration").keySet()));
    }

    @Test
    void checksumCommentsAreReadBackAndFollowTheDefinition() throws Exception {
        XMLMaker2 maker = new XMLMaker2(false);
        MakeXMLConfiguration config = config(SALType.TELEMETRY, FCS);
        Map<String, Long> checksums = new ChecksumExtractorUtils().extractChecksums(maker.createXML(config));
        SALClassDescriptionMaker descriptions = new SALClassDescriptionMaker(
                config.getOrderedListOfDictionaryConfigurations().get(0), config.getMapping());
        // There is one checksum per telemetry topic: Carousel_Socket1, Autochanger_Latch and Raft.
        assertEquals(3, checksums.size());
        // The checksum in the XML comment equals the one computed from the class description built
        // with the same dictionary configuration and mapping.
        assertEquals(descriptions.getSALClassDescriptions().get("fcs_Raft").computeChecksum(), checksums.get("fcs_Raft"));

        // The same definition gives the same checksums; other units give another one.
        assertEquals(checksums, new ChecksumExtractorUtils().extractChecksums(maker.createXML(config(SALType.TELEMETRY, FCS))));
        DataProviderDictionary otherUnits = TestDictionaries.of("R00/Temp_CCD|TRENDING|double|K|CCD temperature",
                "R22/Temp_CCD|TRENDING|double|C|CCD temperature", "R22/Mode|TRENDING|java.lang.String|unitless|Mode");
        Map<String, Long> other = new ChecksumExtractorUtils().extractChecksums(maker.createXML(config(SALType.TELEMETRY, otherUnits)));
        // Changing only R00's unit from C to K changes the fcs_Raft checksum.
        assertNotEquals(checksums.get("fcs_Raft"), other.get("fcs_Raft"));
    }

    @Test
    void missingDescriptionsAndUnitsStopTheMakerWithTheirSummary() {
        DataProviderDictionary incomplete = TestDictionaries.of(
                "Carousel/Socket1/Temperature|TRENDING|double||",
                "Carousel/Socket1/patternConfigList|TRENDING|java.lang.String||List of patterns");
        RuntimeException x = assertThrows(RuntimeException.class,
                () -> new XMLMaker2(false).createXML(config(SALType.TELEMETRY, incomplete)));
        // The temperature entry lacks both units and a description, but the description check
        // reports first, using the "M.D." prefix.
        assertEquals("Missing descriptions\nTopics with missing descriptions:\nM.D. fcs_Carousel_Socket1_temperature\n", x.getMessage());

        DataProviderDictionary noUnits = TestDictionaries.of(
                "Carousel/Socket1/Temperature|TRENDING|double||Socket temperature",
                "Carousel/Socket1/patternConfigList|TRENDING|java.lang.String||List of patterns");
        x = assertThrows(RuntimeException.class, () -> new XMLMaker2(false).createXML(config(SALType.TELEMETRY, noUnits)));
        // Here only units are missing, reported with "M.U.". patternConfigList, which also has no
        // units, is not listed.
        assertEquals("Missing units\nTopics with missing units:\nM.U. fcs_Carousel_Socket1_temperature\n", x.getMessage());
    }
}
