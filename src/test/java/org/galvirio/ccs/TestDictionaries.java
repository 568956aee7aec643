package org.galvirio.ccs;

import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.stubs.DictionaryWriter;

/**
 * Dictionaries made in the tests, from entry lines in the form of the dictionary listing.
 */
public final class TestDictionaries {

    private TestDictionaries() {
    }

    /**
     * @param lines "path|DATA_TYPE|TYPE|UNITS|DESCRIPTION[|ATTRIBUTE=value ...]"
     */
    public static DataProviderDictionary of(String... lines) {
        DataProviderDictionary dictionary = new DataProviderDictionary();
        for (String line : lines) {
            dictionary.addDataProviderInfo(DictionaryWriter.parseEntry(line));
        }
        return dictionary;
    }
}
