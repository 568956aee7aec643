/*
 * Writes, for every Camera value, the generated Avro schemas and lookup files into a directory
 * named after the camera's CSC name, under an output root taken from the first argument (or /tmp).
 * Each camera gets a new AvroSchemaMapper, and its local dictionaries are built before any topics,
 * tags or paths are read from it. The output is one pretty-printed .avsc file per topic, a sorted
 * allTags.txt, one trending.map line per mapped path, and agent_multiplicity.map built from the
 * telemetry configuration's multiplicity predicates. A RuntimeException during schema building
 * ends main, so the cameras after it get no output.
 */
package org.galvirio.ccs.camera.kafka.avro;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.avro.Schema;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;

public class AvroSchemaGenerator {

    public static void main(String[] args) throws Exception {
        String defaultOutput = "/tmp";
        if (args.length > 0) {
            defaultOutput = args[0];
        }
        File outputLocation = new File(defaultOutput);

        for (Camera c : Camera.values()) {
            AvroSchemaMapper mapper = new AvroSchemaMapper(c);
            // Must run before the loops below. The constructor registers only the heartbeat topic
            // and its isAlive path, so without this call nothing else would be written.
            mapper.buildSchemasForLocalDictionaries();
            File outputDir = new File(outputLocation, c.getCscName());
            outputDir.mkdirs();

            // A TreeSet merges the tags of all topics, so each tag is written once and in sorted
            // order. For example, topics tagged {Sensor, Agent} and {Agent} give the two lines
            // Agent and Sensor.
            Set<String> allTags = new TreeSet<>();
            for (Map.Entry<String, Topic> e : mapper.getAllTopicsMap().entrySet()) {
                Topic t = e.getValue();
                File avroSchemaFile = new File(outputDir, t.getName() + ".avsc");
                allTags.addAll(t.getTags());
                Schema schemaToWrite = mapper.getSchemaForTopic(t);
                // The boolean from createNewFile is not checked, and PrintWriter truncates an
                // existing file, so a rerun overwrites earlier output.
                avroSchemaFile.createNewFile();
                try (PrintWriter pw = new PrintWriter(avroSchemaFile)) {
                    pw.print(schemaToWrite.toString(true));
                }
            }
            File allTagsFile = new File(outputDir, "allTags.txt");
            allTagsFile.createNewFile();
            try (PrintWriter pw = new PrintWriter(allTagsFile)) {
                for (String tag : allTags) {
                    pw.println(tag);
                }
            }
            
            // Create Influx trending map
            File trendingMapFile = new File(outputDir, "trending.map");
            trendingMapFile.createNewFile();
            try (PrintWriter pw = new PrintWriter(trendingMapFile)) {
                pw.println("# Conversion map from CCS path to InfluxDb data location and corresponding tags.");
                pw.println("# Each line contains the following information:");
                pw.println("# CCS_path  Topic_full_name Field_name Map_of_tags");

                // The paths include the bare heartbeat path isAlive, which has no agent prefix and
                // an empty tag map that prints as {}.
                for (String path : mapper.getAvailablePaths()) {
                    Topic.TopicField topicField = mapper.getTopicFieldForPath(path);
                    Topic topic = topicField.getTopic();
                    // Columns are separated by spaces. The last column is the Map toString, such
                    // as {Agent=quadbox}, and it contains spaces of its own once a path has two or
                    // more tags.
                    pw.println(path + " " + topic.getFullName() + " " + topicField.getName() + " " + mapper.getTagValuesForPath(path));
                }
            }

            // Emit an agent-multiplicity map: generic agent name -> agent-selection predicate.
            // A concrete agent can be resolved to its generic definition by rebuilding the
            // predicate and evaluating it against the live agent.
            Map<String, String> multiplicityAgents = MakeXMLConfiguration.getMultiplicityAgentPredicates(
                    c, XMLMaker2.SALType.TELEMETRY);
            File multiplicityMapFile = new File(outputDir, "agent_multiplicity.map");
            multiplicityMapFile.createNewFile();
            try (PrintWriter pw = new PrintWriter(multiplicityMapFile)) {
                pw.println("# Agent multiplicity map: generic agent name -> agent-selection predicate.");
                pw.println("# One generic definition matches several concrete running instances (e.g. refrig -> refrig1, refrig2).");
                pw.println("# Resolve a concrete agent to its generic name by rebuilding the predicate and testing the live agent.");
                pw.println("# generic_agent_name predicate");
                for (Map.Entry<String, String> e : multiplicityAgents.entrySet()) {
                    pw.println(e.getKey() + " " + e.getValue());
                }
            }
        }
    }
}
