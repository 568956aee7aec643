/*
 * Stand-in for the framework's AgentService, found through java.util.ServiceLoader.
 */
package org.galvirio.ccs.services;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A service that an agent may start.
 */
public interface AgentService {

    String getAgentServiceName();

    boolean startForAgent(AgentInfo agentInfo);
}
