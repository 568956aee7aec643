/*
 * Checks, before an agent starts, that each accepted data provider typed CONFIGURATION, MONITORING
 * or TRENDING has non-empty units and a description. startForAgent turns the check on only when
 * the agent has a dictionary configuration and a bootstrap property allows it. preStart then walks
 * the dictionary held by the looked-up service, collects offending full paths into two lists, and
 * throws one combined report if either list is non-empty.
 */
package org.galvirio.ccs.services;

import java.util.Properties;

import org.galvirio.ccs.ServiceLifecycle;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.sal.classes.DataProviderInfoUtils;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.commons.annotations.LookupField;

/**
 * Service to check that all Configuration, Monitoring and Trending data
 * providers have units and descriptions.
 */
public final class DescriptionsAndUnitsCheckerService implements ServiceLifecycle, AgentService {

    /**
     * preStart uses this without a null check, so the lookup must have filled it before preStart
     * runs.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private DataProviderDictionaryService dataDictionaryService;

    @Override
    public String getAgentServiceName() {
        return "descritionsAndUnitsCheckerService";
    }

    @Override
    public boolean startForAgent(AgentInfo ai) {
        // The property defaults to "true" and is lowercased first, so "TRUE" enables the check
        // while "false" or "yes" disables it.
        Properties props = BootstrapResourceUtils.getBootstrapSystemProperties();
        return MakeXMLConfiguration.hasDictionaryConfiguration(ai)
                && props.getProperty("org.galvirio.ccs.datadictionary.require.units.and.descriptions", "true").toLowerCase().equals("true");
    }

    @Override
    public void preStart() {
        StringBuilder unitsSb = new StringBuilder();
        StringBuilder descriptionSb = new StringBuilder();
        for (DataProviderInfo info : dataDictionaryService.getDataProviderDictionary().getDataProviderInfos()) {
            if (!DataProviderInfoUtils.acceptDataProviderInfo(info)) {
                continue;
            }
            String dataTypeAttr = info.getAttributeValue(DataProviderInfo.Attribute.DATA_TYPE);
            // A provider with no data type attribute is skipped, and the enum-name comparison is
            // case-sensitive.
            if(dataTypeAttr != null &&
               (dataTypeAttr.equals(DataProviderInfo.Type.CONFIGURATION.name()) ||
                dataTypeAttr.equals(DataProviderInfo.Type.MONITORING.name()) ||
                dataTypeAttr.equals(DataProviderInfo.Type.TRENDING.name()))){
                    String units = info.getAttributeValue(DataProviderInfo.Attribute.UNITS);
                    // Null and empty strings both count as missing.
                    if(units == null || units.isEmpty()){
                        unitsSb.append(info.getFullPath()).append("\n");
                    }
                    String description = info.getAttributeValue(DataProviderInfo.Attribute.DESCRIPTION);
                    if(description == null || description.isEmpty()){
                        descriptionSb.append(info.getFullPath()).append("\n");
                    }
                }
        }
        StringBuilder missingUnitsDescriptions =  new StringBuilder();
        // Each header appears only when its list has paths; the trailing newline leaves a blank
        // line before the description block.
        if(!unitsSb.toString().isEmpty()){
            missingUnitsDescriptions.append("Missing Units for the follwing paths: \n").append(unitsSb.toString()).append("\n");
        }
        if(!descriptionSb.toString().isEmpty()){
            missingUnitsDescriptions.append("Missing Description for the follwing paths: \n").append(descriptionSb.toString());
        }
        // One path lacking only units gives the message "Missing Units for the follwing paths:
        // \n/path\n\n".
        if(!missingUnitsDescriptions.toString().isEmpty()){
            throw new RuntimeException(missingUnitsDescriptions.toString());
        }
    }

}
