/*
 * Stand-in for the agent framework's AgentInfo: the name of a running agent and the agent
 * properties that AgentPropertyPredicate tests.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * The description of a running agent.
 */
public class AgentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String category;

    public AgentInfo(String name, String description, String category) {
        this.name = name;
        this.description = description;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /**
     * @param property agentName, agentDescription or agentCategory
     * @return the value of that property, or null if it is not set
     */
    public String getAgentProperty(String property) {
        switch (property) {
            case "agentName":
                return name;
            case "agentDescription":
                return description;
            case "agentCategory":
                return category;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
