/*
 * Writes a name-to-checksum map as one comment line followed by one name=value line per entry, in
 * the map's iteration order. It also reads such lines back into a map that the caller supplies,
 * adding to what the map already holds.
 */
package org.galvirio.ccs.camera.sal.xml.maker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stores and loads checksums as name=value lines, keeping the order of the map.
 */
public abstract class OrderedProperties {

    public static void store(Map<String, Long> values, OutputStream out, String comment) {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        pw.println("# " + comment);
        for (Map.Entry<String, Long> e : values.entrySet()) {
            pw.println(e.getKey() + "=" + e.getValue());
        }
        // The stream is flushed but not closed, so the caller keeps ownership of it.
        pw.flush();
    }

    public static void load(Map<String, Long> values, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            // Blank and '#' lines are skipped. Every other line must hold '=' with a decimal long
            // after it; keys and values are trimmed, and a repeated name keeps its last value.
            values.put(line.substring(0, eq).trim(), Long.parseLong(line.substring(eq + 1).trim()));
        }
    }
}
