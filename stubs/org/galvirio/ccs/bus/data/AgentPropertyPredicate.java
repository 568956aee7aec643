/*
 * Stand-in for the agent framework's AgentPropertyPredicate: selects agents by their properties,
 * as in "[agentName:ats-fp]" or "[agentDescription:Refrig]".
 */
package org.galvirio.ccs.bus.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts the agents whose properties equal every "[property:value]" pair of its definition.
 */
public class AgentPropertyPredicate implements Predicate<AgentInfo> {

    private static final Pattern PAIR = Pattern.compile("\\[(\\w+):([^\\]]*)\\]");

    private final String definition;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public AgentPropertyPredicate(String definition) {
        this.definition = definition;
        Matcher m = PAIR.matcher(definition);
        while (m.find()) {
            properties.put(m.group(1), m.group(2));
        }
        if (properties.isEmpty()) {
            throw new IllegalArgumentException("Invalid agent predicate " + definition);
        }
    }

    @Override
    public boolean test(AgentInfo agentInfo) {
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (!e.getValue().equals(agentInfo.getAgentProperty(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return definition;
    }
}
