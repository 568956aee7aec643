/*
 * Stand-in for an agent of the agent framework, doing the framework's part for the agent
 * services: it finds them with java.util.ServiceLoader, asks each startForAgent, fills its
 * @LookupField DataProviderDictionaryService with the agent's dictionary and calls preStart().
 */
package org.galvirio.ccs.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.galvirio.ccs.ServiceLifecycle;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.services.AgentService;
import org.galvirio.ccs.services.DataProviderDictionaryService;

/**
 * Starts the agent services for one agent.
 * Usage: AgentRunner dictionaryFile agentName [agentDescription [agentCategory]]
 */
public class AgentRunner {

    /**
     * Starts the agent services that accept the agent.
     *
     * @return the services started
     * @throws RuntimeException when a service's preStart fails
     */
    public static List<AgentService> startServices(AgentInfo agentInfo, DataProviderDictionary dictionary) throws IllegalAccessException {
        List<AgentService> started = new ArrayList<>();
        DataProviderDictionaryService dictionaryService = () -> dictionary;
        for (AgentService service : ServiceLoader.load(AgentService.class)) {
            if (!service.startForAgent(agentInfo)) {
                continue;
            }
            for (Field field : service.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(LookupField.class) && field.getType() == DataProviderDictionaryService.class) {
                    field.setAccessible(true);
                    field.set(service, dictionaryService);
                }
            }
            if (service instanceof ServiceLifecycle) {
                ((ServiceLifecycle) service).preStart();
            }
            started.add(service);
        }
        return started;
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException, IllegalAccessException {
        DataProviderDictionary dictionary;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(args[0]))) {
            dictionary = (DataProviderDictionary) in.readObject();
        }
        AgentInfo agentInfo = new AgentInfo(args[1], args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        try {
            List<AgentService> started = startServices(agentInfo, dictionary);
            System.out.println("Agent " + agentInfo.getName() + " started " + started.size() + " agent service(s)");
            for (AgentService service : started) {
                System.out.println("  " + service.getAgentServiceName());
            }
        } catch (RuntimeException x) {
            System.out.println("Agent " + agentInfo.getName() + " failed to start: " + x.getMessage());
        }
    }
}
