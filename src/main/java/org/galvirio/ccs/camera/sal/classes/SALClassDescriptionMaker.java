/*
 * Builds SAL class descriptions from one dictionary during construction. Each entry that the data
 * filter accepts for the configuration's SAL type is placed into a class by the Mapping, or, when
 * no pattern matches, by splitting its path. Classes are kept in one insertion-ordered map keyed
 * by topic name. Entries from different paths that resolve to the same name therefore share one
 * class, and the first variable of a given name is the one kept.
 */
package org.galvirio.ccs.camera.sal.classes;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration.DictionaryConfiguration;
import org.galvirio.ccs.camera.sal.xml.Mapping;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;

/**
 * Groups the accepted entries of a dictionary into SAL classes: by the Mapping's pattern where a
 * path matches one, else by the first {@code level} segments of the path.
 */
public class SALClassDescriptionMaker {

    private final DictionaryConfiguration dictConfig;
    private final int level;
    private final Map<String, SALClassDescription> salClassDescriptions = new LinkedHashMap<>();

    public SALClassDescriptionMaker(DictionaryConfiguration dictConfig, Mapping mapping) {
        this(dictConfig, mapping, dictConfig.getLevel());
    }

    public SALClassDescriptionMaker(DictionaryConfiguration dictConfig, Mapping mapping, int level) {
        this.dictConfig = dictConfig;
        this.level = level;
        // Read once; it decides both which entries are accepted and, in addEntry, whether a
        // category is taken.
        XMLMaker2.SALType salType = dictConfig.getSALType();
        try {
            for (DataProviderInfo dpi : dictConfig.getDictionary().getDataProviderInfos()) {
                if (DataProviderInfoUtils.acceptData(dpi, salType)) {
                    addEntry(dpi, mapping, salType);
                }
            }
        } catch (IOException | ClassNotFoundException x) {
            // Dictionary read failures surface as an unchecked exception naming the agent, so
            // construction either finishes or throws.
            throw new RuntimeException("Could not read the dictionary of " + dictConfig.getAgentName(), x);
        }
    }

    private void addEntry(DataProviderInfo dpi, Mapping mapping, XMLMaker2.SALType salType) {
        String path = dpi.getFullPath();
        String type = dpi.getAttributeValue(DataProviderInfo.Attribute.TYPE);
        String description = dpi.getAttributeValue(DataProviderInfo.Attribute.DESCRIPTION);
        String units = dpi.getAttributeValue(DataProviderInfo.Attribute.UNITS);
        // Only settings-applied classes get a category; for every other SAL type it is empty and
        // adds nothing to the topic name.
        String category = salType == XMLMaker2.SALType.SETTINGS_APPLIED ? DataProviderInfoUtils.getCategory(dpi) : "";
        Mapping.Match match = mapping.match(path);
        if (match != null) {
            SALClassDescription classDescription = getClassDescription(match.getPatternName(), category);
            // Slashes left in the remainder become underscores, so a remainder such as "Temp/CCD"
            // names the variable "Temp_CCD".
            String variableName = match.getPathAfterMatch().replace('/', '_');
            String location = match.getLocation();
            // An empty location gives a plain variable; any other location becomes one slot of the
            // array variable that all located entries of this class share.
            if (location.isEmpty()) {
                classDescription.addVariable(new SALClassDescription.SALVariable(variableName, type, description, units));
            } else {
                classDescription.addLocatedVariable(location, variableName, type, description, units);
            }
        } else {
            String[] segments = path.split("/");
            // Keeps at least the last segment for the variable. With level 2, "A/B/C/D" gives
            // class "A_B" and variable "C_D"; with level 5, "A/B" gives class "A" and variable
            // "B"; with level 0 the class name is empty.
            int classSegments = Math.min(level, segments.length - 1);
            StringBuilder className = new StringBuilder();
            StringBuilder variableName = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                StringBuilder sb = i < classSegments ? className : variableName;
                sb.append(sb.length() == 0 ? "" : "_").append(segments[i]);
            }
            getClassDescription(className.toString(), category).addVariable(
                    new SALClassDescription.SALVariable(variableName.toString(), type, description, units));
        }
    }

    /**
     * @param name the class name within the component, empty for the component itself
     * @param category the configuration category, part of the name of a settings-applied class
     */
    private SALClassDescription getClassDescription(String name, String category) {
        // The topic name is the component, the class name and the category joined by underscores,
        // with empty parts skipped, and then hyphens are replaced: component "ats-fp", name "BFR"
        // and category "Limits" give "ats_fp_BFR_Limits".
        StringBuilder topicName = new StringBuilder(dictConfig.getComponentName());
        if (!name.isEmpty()) {
            topicName.append('_').append(name);
        }
        if (!category.isEmpty()) {
            topicName.append('_').append(category);
        }
        String key = topicName.toString().replace('-', '_');
        // The key is also the new class's topic name, so map keys and getTopicName agree.
        return salClassDescriptions.computeIfAbsent(key, k -> new SALClassDescription(k, category));
    }

    public int getLevel() {
        return level;
    }

    public DictionaryConfiguration getDictionaryConfiguration() {
        return dictConfig;
    }

    public Map<String, SALClassDescription> getSALClassDescriptions() {
        return salClassDescriptions;
    }
}
