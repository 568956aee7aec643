/*
 * Checks how MakeXMLConfiguration selects agents. An AgentInfo is matched by the predicate of a
 * dictionary configuration, which can test the name, the description or the category. The test
 * also covers the XML file names derived from camera, agent and SAL type, and the per-camera
 * multiplicity predicates.
 */
package org.galvirio.ccs.camera.sal.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.TestDictionaries;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2.SALType;
import org.junit.jupiter.api.Test;

class MakeXMLConfigurationTest {

    @Test
    void selectsAgentsByTheirPredicates() throws Exception {
        DataProviderDictionary dictionary = TestDictionaries.of("Cryo/Mode|TRENDING|java.lang.String|unitless|Mode");
        // Agent "refrig2" is selected through its "Refrig" description, and its configuration
        // takes the name "refrig".
        MakeXMLConfiguration config = MakeXMLConfiguration.getInstance(Camera.MAIN_CAMERA, SALType.TELEMETRY,
                new AgentInfo("refrig2", "Refrig", null), dictionary);
        assertEquals(1, config.getOrderedListOfDictionaryConfigurations().size());
        MakeXMLConfiguration.DictionaryConfiguration dc = config.getOrderedListOfDictionaryConfigurations().get(0);
        assertEquals("refrig", dc.getAgentName());
        assertEquals(dictionary, dc.getDictionary());
        // Telemetry gets one file per agent, named camera_agent_Telemetry.xml. Settings applied
        // uses a single MTCamera_Events.xml.
        assertEquals("MTCamera_refrig_Telemetry.xml", config.getXMLFileNameForAgent(dc.getAgentName()));
        assertEquals("MTCamera_Events.xml", MakeXMLConfiguration.getInstance(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED).getXMLFileName());

        // A name alone does not select an agent that is matched by description.
        assertTrue(MakeXMLConfiguration.getInstance(Camera.MAIN_CAMERA, SALType.TELEMETRY,
                new AgentInfo("refrig", null, null), dictionary).getOrderedListOfDictionaryConfigurations().isEmpty());
        // getInstance without an agent builds configurations for all agents of the camera. ComCam
        // has one for bonn-shutter but none for quadbox.
        MakeXMLConfiguration all = MakeXMLConfiguration.getInstance(Camera.COMCAM, SALType.TELEMETRY);
        assertEquals("bonn-shutter", all.getDictionaryConfigurationForAgentInfo(new AgentInfo("bonn-shutter", null, null)).getAgentName());
        assertNull(all.getDictionaryConfigurationForAgent("quadbox"));
        // The IMAGE_HANDLER category alone selects "ih"; the same name with another category
        // selects nothing.
        assertTrue(MakeXMLConfiguration.hasDictionaryConfiguration(new AgentInfo("ih", null, "IMAGE_HANDLER")));
        assertFalse(MakeXMLConfiguration.hasDictionaryConfiguration(new AgentInfo("ih", null, "OTHER")));

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("refrig", "[agentDescription:Refrig]");
        expected.put("image-handling", "[agentCategory:IMAGE_HANDLER]");
        expected.put("cam-shutter", "[agentDescription:Shutter]");
        expected.put("chiller", "[agentDescription:Chiller]");
        // Map equality ignores order; each configuration name maps to the text of its predicate.
        assertEquals(expected, MakeXMLConfiguration.getMultiplicityAgentPredicates(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED));
        // AuxTel telemetry has no multiplicity predicates.
        assertTrue(MakeXMLConfiguration.getMultiplicityAgentPredicates(Camera.AUXTEL, SALType.TELEMETRY).isEmpty());
    }
}
