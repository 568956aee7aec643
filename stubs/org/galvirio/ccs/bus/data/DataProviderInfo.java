/*
 * Stand-in for the agent framework's DataProviderInfo: one path of an agent's data dictionary
 * with its attributes. Serialized inside DataProviderDictionary files.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * A data dictionary entry: the full path of a value and its attributes.
 */
public class DataProviderInfo implements Serializable {

    private static final long serialVersionUID = 4213596311286127453L;

    /**
     * The attributes of an entry.
     */
    public enum Attribute {
        DATA_TYPE, DO_NOT_TREND, TYPE, DESCRIPTION, UNITS, CONFIG_CATEGORY
    }

    /**
     * The values of the DATA_TYPE attribute.
     */
    public enum Type {
        CONFIGURATION, MONITORING, TRENDING
    }

    private final String fullPath;
    private final Map<Attribute, String> attributes = new EnumMap<>(Attribute.class);

    public DataProviderInfo(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getAttributeValue(Attribute attribute) {
        return attributes.get(attribute);
    }

    public void addAttribute(Attribute attribute, String value) {
        attributes.put(attribute, value);
    }
}
