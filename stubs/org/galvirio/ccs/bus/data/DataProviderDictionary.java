/*
 * Stand-in for the agent framework's DataProviderDictionary: the data dictionary that an agent
 * publishes, read here from serialized files.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of an agent's data dictionary, in the order they were added.
 */
public class DataProviderDictionary implements Serializable {

    private static final long serialVersionUID = -2719584306422117351L;

    private final Map<String, DataProviderInfo> infos = new LinkedHashMap<>();

    public void addDataProviderInfo(DataProviderInfo info) {
        infos.put(info.getFullPath(), info);
    }

    public List<DataProviderInfo> getDataProviderInfos() {
        return new ArrayList<>(infos.values());
    }

    public DataProviderInfo getDataProviderInfoForPath(String path) {
        return infos.get(path);
    }
}
