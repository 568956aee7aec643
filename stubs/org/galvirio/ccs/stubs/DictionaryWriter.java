/*
 * Stands in for the agents that publish their data dictionaries: writes the serialized
 * DataProviderDictionary files, which the tools read as bootstrap resources, from a plain-text
 * listing (stubs/dictionaries/dictionaries.txt).
 */
package org.galvirio.ccs.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo.Attribute;

/**
 * Writes dictionaries from a listing. A line "== file [file ...]" starts a dictionary that is
 * written to each of its files; each entry line is
 * "path|DATA_TYPE|TYPE|UNITS|DESCRIPTION[|ATTRIBUTE=value ...]", an empty column leaving the
 * attribute unset. Lines starting with '#' are comments.
 */
public class DictionaryWriter {

    private static final Logger LOG = Logger.getLogger(DictionaryWriter.class.getName());

    private static final Attribute[] COLUMNS = {Attribute.DATA_TYPE, Attribute.TYPE, Attribute.UNITS, Attribute.DESCRIPTION};

    public static void main(String[] args) throws IOException {
        File outputRoot = new File(args[1]);
        List<String> files = new ArrayList<>();
        DataProviderDictionary dictionary = null;
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("==")) {
                write(dictionary, files, outputRoot);
                files = List.of(line.substring(2).trim().split("\\s+"));
                dictionary = new DataProviderDictionary();
                continue;
            }
            dictionary.addDataProviderInfo(parseEntry(line));
        }
        write(dictionary, files, outputRoot);
    }

    /**
     * @param line "path|DATA_TYPE|TYPE|UNITS|DESCRIPTION[|ATTRIBUTE=value ...]"
     * @return the entry
     */
    public static DataProviderInfo parseEntry(String line) {
        String[] columns = line.split("\\|", -1);
        DataProviderInfo info = new DataProviderInfo(columns[0].trim());
        for (int i = 1; i < columns.length; i++) {
            String value = columns[i].trim();
            if (i <= COLUMNS.length && !value.isEmpty()) {
                info.addAttribute(COLUMNS[i - 1], value);
            } else if (i > COLUMNS.length) {
                String[] pair = value.split("=", 2);
                info.addAttribute(Attribute.valueOf(pair[0].trim()), pair[1].trim());
            }
        }
        return info;
    }

    private static void write(DataProviderDictionary dictionary, List<String> files, File outputRoot) throws IOException {
        for (String name : files) {
            File file = new File(outputRoot, name);
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(dictionary);
            }
            LOG.info("Wrote " + file);
        }
    }
}
