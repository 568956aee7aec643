package org.galvirio.ccs.camera.sal.xml.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.DataProviderDictionary;

/**
 * Reads the serialized data dictionaries.
 */
public abstract class SerializationUtils {

    /**
     * @param fileName the name of the dictionary, as a bootstrap resource
     * @return the dictionary
     */
    public static DataProviderDictionary readDictionaryFromFile(String fileName) throws IOException, ClassNotFoundException {
        InputStream in = BootstrapResourceUtils.getBootstrapResource(fileName, SerializationUtils.class);
        if (in == null) {
            throw new FileNotFoundException("No dictionary " + fileName);
        }
        try (ObjectInputStream ois = new ObjectInputStream(in)) {
            return (DataProviderDictionary) ois.readObject();
        }
    }
}
