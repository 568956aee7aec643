/*
 * Stand-in for the framework's DataProviderDictionaryService.
 */
package org.galvirio.ccs.services;

import org.galvirio.ccs.bus.data.DataProviderDictionary;

/**
 * Gives the data dictionary of the agent.
 */
public interface DataProviderDictionaryService {

    DataProviderDictionary getDataProviderDictionary();
}
