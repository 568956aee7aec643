/*
 * Tests DescriptionsAndUnitsCheckerService the way the agent framework starts it. The AgentRunner
 * stub loads AgentService implementations with ServiceLoader, injects the dictionary and calls
 * preStart. The tests cover which agents the service accepts and the system property that lifts
 * the requirement. They also cover the failure text, which lists paths missing units and then
 * paths missing descriptions.
 */
package org.galvirio.ccs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.galvirio.ccs.TestDictionaries;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.sal.xml.util.SerializationUtils;
import org.galvirio.ccs.stubs.AgentRunner;
import org.junit.jupiter.api.Test;

class DescriptionsAndUnitsCheckerServiceTest {

    /**
     * When this property is set to false, startForAgent refuses even agents that are otherwise
     * configured.
     */
    private static final String PROPERTY = "org.galvirio.ccs.datadictionary.require.units.and.descriptions";

    @Test
    void startsForAConfiguredAgentAndPassesOnItsDictionary() throws Exception {
        // The quadbox agent's serialized dictionary starts exactly one service without preStart
        // throwing, so every entry the service checks there has units and a description.
        List<AgentService> started = AgentRunner.startServices(new AgentInfo("quadbox", null, null),
                SerializationUtils.readDictionaryFromFile("dict/main-camera/quadbox-status-dictionary.ser"));
        assertEquals(1, started.size());
        assertTrue(started.get(0) instanceof DescriptionsAndUnitsCheckerService);
    }

    @Test
    void startsOnlyForConfiguredAgentsWhileTheCheckIsRequired() {
        DescriptionsAndUnitsCheckerService service = new DescriptionsAndUnitsCheckerService();
        // Agents are accepted by description (Refrig) or by category (IMAGE_HANDLER) even when
        // their names differ, and an agent matching neither is refused.
        assertTrue(service.startForAgent(new AgentInfo("refrig1", "Refrig", null)));
        assertTrue(service.startForAgent(new AgentInfo("ih-3", null, "IMAGE_HANDLER")));
        assertFalse(service.startForAgent(new AgentInfo("unknown", "Unknown", null)));
        System.setProperty(PROPERTY, "false");
        try {
            assertFalse(service.startForAgent(new AgentInfo("quadbox", null, null)));
        } finally {
            System.clearProperty(PROPERTY);
        }
    }

    @Test
    void listsMissingUnitsThenMissingDescriptions() {
        // Only Protection_I, Clean_I, Clean_I/limitHi and Empty appear in the expected message.
        // Debug, rebState, Action and Untyped are passed by the service's rules, so changing those
        // rules changes this expectation.
        DataProviderDictionary dictionary = TestDictionaries.of(
                "BFR/Protection_I|MONITORING|double||Protection current",
                "BFR/Clean_I|TRENDING|double|A|",
                "BFR/Clean_I/limitHi|CONFIGURATION|double|||CONFIG_CATEGORY=Limits",
                "BFR/Debug|MONITORING|int|||DO_NOT_TREND=true",
                "BFR/rebState|MONITORING|int||",
                "BFR/Action|ACTION|int||",
                "BFR/Untyped||int||");
        // Units and description set to empty strings, rather than left absent, still count as
        // missing.
        DataProviderInfo emptyUnits = new DataProviderInfo("BFR/Empty");
        emptyUnits.addAttribute(DataProviderInfo.Attribute.DATA_TYPE, "TRENDING");
        emptyUnits.addAttribute(DataProviderInfo.Attribute.UNITS, "");
        emptyUnits.addAttribute(DataProviderInfo.Attribute.DESCRIPTION, "");
        dictionary.addDataProviderInfo(emptyUnits);

        RuntimeException x = assertThrows(RuntimeException.class,
                () -> AgentRunner.startServices(new AgentInfo("refrig", "Refrig", null), dictionary));
        // Each section lists paths one per line in dictionary order, with the units section first.
        // The text is compared exactly, so any change to the service's wording or spacing must be
        // mirrored here.
        assertEquals("Missing Units for the follwing paths: \nBFR/Protection_I\nBFR/Clean_I/limitHi\nBFR/Empty\n\n"
                + "Missing Description for the follwing paths: \nBFR/Clean_I\nBFR/Clean_I/limitHi\nBFR/Empty\n", x.getMessage());
    }
}
