/*
 * Builds the runtime configuration for the XML maker: a camera and SAL type paired with an ordered
 * list of dictionary configurations taken from a fixed table of agent rows. Each row maps an
 * agent, selected by an agent-property predicate, to a SAL component name, a level and a
 * serialized dictionary file under a per-camera directory. The factories either take every row for
 * the camera and SAL type, whose dictionaries are read from file on the first getDictionary call,
 * or take only the first row matching an agent name or agent info, paired with a dictionary the
 * caller supplies. Lookups then scan that list in table order and return the first match or null.
 */
package org.galvirio.ccs.camera.sal.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentPropertyPredicate;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2.SALType;
import org.galvirio.ccs.camera.sal.xml.util.SerializationUtils;

/**
 * Object that defines the runtime configuration of the XML maker. It is a
 * mixture of static and run-time parameters.
 *
 */
public class MakeXMLConfiguration {

    /**
     * Get an XML configuration for the given camera and SAL type. There are
     * variants of this method that take extra arguments used to restrict the
     * dictionaries included in the returned configuration, for example, by agent
     * name or by agent info.
     *
     * @param camera The camera.
     * @param salType The SAL type.
     * @return Configuration containing all components for this camera and SAL type.
     */
    public static MakeXMLConfiguration getInstance(Camera camera, SALType salType) {
        // Every row for this camera and SAL type is included, in enum declaration order. No
        // dictionary file is read here; each entry reads its own file the first time getDictionary
        // is called on it.
        return new MakeXMLConfiguration(camera, salType);
    }

    /**
     * Get an XML configuration, restricted to the components for a particular
     * agent.
     *
     * @param camera The camera.
     * @param salType The SAL type.
     * @param agentName The agent name, e.g. "ats".
     * @param dictionary The dictionary to use for the matching component.
     * @return Configuration containing just the components for this agent.
     */
    public static MakeXMLConfiguration getInstance(Camera camera, SALType salType, String agentName,
            DataProviderDictionary dictionary) {
        // The agent name must equal a row's name exactly. If no row matches, the result still
        // exists but holds an empty dictionary list, so callers see no components rather than an
        // exception or null.
        return new MakeXMLConfiguration(camera, salType, agentName, dictionary);
    }

    /**
     * Get an XML configuration, restricted to the components for agents
     * matching a particular agent info.
     *
     * @param camera The camera.
     * @param salType The SAL type.
     * @param agentInfo The agent info.
     * @param dictionary The dictionary to use for the matching component.
     * @return Configuration containing any subsystems matching the info.
     */
    public static MakeXMLConfiguration getInstance(Camera camera, SALType salType,
            AgentInfo agentInfo, DataProviderDictionary dictionary) {
        // Rows are matched by testing each row's predicate against the agent info, not by
        // comparing names. Only the first matching row in declaration order is kept. The supplied
        // dictionary replaces reading the row's file.
        return new MakeXMLConfiguration(camera, salType, agentInfo, dictionary);
    }

    /**
     * See if there is any dictionary configuration for an AgentInfo.
     *
     * @param agentInfo Agent Info to look for.
     * @return True if there is a configuration defined in the file list.
     */
    public static boolean hasDictionaryConfiguration(AgentInfo agentInfo) {
        // Builds a full configuration for every camera and SAL type pair and stops at the first
        // match. No dictionary file is read along the way, because the lookup only tests row
        // predicates.
        for (Camera c : Camera.values()) {
            for (SALType st : SALType.values()) {
                MakeXMLConfiguration xmlConfiguration = getInstance(c, st);
                if (xmlConfiguration.getDictionaryConfigurationForAgentInfo(agentInfo) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    // Each entry maps an agent, matched by an agent property predicate (by
    // default on the agent name), to its SAL component name, level and
    // dictionary file for a given camera and SAL type.
    private enum AgentConversionInfo {

        /**
         * Row arguments are camera, SAL type, agent name, level, component name, dictionary file
         * name and, on some rows, a predicate string. An agent usually appears once per SAL type
         * with the same file. For example, ats-fp has a TELEMETRY row and a SETTINGS_APPLIED row,
         * both using ats-fp-status-dictionary.ser. The level can differ between the two rows, as
         * ats-power shows with 0 and 1.
         */
        AUXTEL_TELEMETRY_ATS_FP(Camera.AUXTEL, SALType.TELEMETRY, "ats-fp", 1, "focal_plane", "ats-fp-status-dictionary.ser"),
        AUXTEL_TELEMETRY_ATS_DAQ_MONITOR(Camera.AUXTEL, SALType.TELEMETRY, "ats-daq-monitor", 1, "daq_monitor", "ats-daq-monitor-status-dictionary.ser"),
        AUXTEL_TELEMETRY_ATS_POWER(Camera.AUXTEL, SALType.TELEMETRY, "ats-power", 0, "power", "ats-power-status-dictionary.ser"),
        AUXTEL_TELEMETRY_ATS(Camera.AUXTEL, SALType.TELEMETRY, "ats", 0, "vacuum", "ats-status-dictionary.ser"),
        AUXTEL_TELEMETRY_ATS_BONN_SHUTTER(Camera.AUXTEL, SALType.TELEMETRY, "bonn-shutter", 1, "bonn_shutter", "bonn-shutter-status-dictionary.ser"),
        AUXTEL_TELEMETRY_ATS_IH(Camera.AUXTEL, SALType.TELEMETRY, "ats-ih", 1, "image_handling", "ats-ih-status-dictionary.ser"),
        AUXTEL_EVENT_ATS_FP(Camera.AUXTEL, SALType.SETTINGS_APPLIED, "ats-fp", 1, "focal_plane", "ats-fp-status-dictionary.ser"),
        AUXTEL_EVENT_ATS_DAQ_MONITOR(Camera.AUXTEL, SALType.SETTINGS_APPLIED, "ats-daq-monitor", 1, "daq_monitor", "ats-daq-monitor-status-dictionary.ser"),
        AUXTEL_EVENT_ATS_POWER(Camera.AUXTEL, SALType.SETTINGS_APPLIED, "ats-power", 1, "ats_power", "ats-power-status-dictionary.ser"),
        AUXTEL_EVENT_ATS(Camera.AUXTEL, SALType.SETTINGS_APPLIED, "ats", 1, "ats", "ats-status-dictionary.ser"),
        AUXTEL_EVENT_ATS_BONN_SHUTTER(Camera.AUXTEL, SALType.SETTINGS_APPLIED, "bonn-shutter", 1, "bonn_shutter", "bonn-shutter-status-dictionary.ser"),
        AUXTEL_EVENT_ATS_IH(Camera.AUXTEL, SALType.SETTINGS_APPLIED, "ats-ih", 1, "image_handling", "ats-ih-status-dictionary.ser"),
        
        /**
         * The agent name bonn-shutter is also used by the AUXTEL rows. The camera column keeps the
         * rows apart in every lookup, and the file path is prefixed with the camera's directory.
         */
        COMCAM_TELEMETRY_COMCAM_FCS(Camera.COMCAM, SALType.TELEMETRY, "comcam-fcs", 0, "fcs", "comcam-fcs-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_BONN_SHUTTER(Camera.COMCAM, SALType.TELEMETRY, "bonn-shutter", 1, "bonn_shutter", "comcam-bonn-shutter-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_DAQ_MONITOR(Camera.COMCAM, SALType.TELEMETRY, "comcam-daq-monitor", 1, "daq_monitor", "comcam-daq-monitor-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_REBPOWER(Camera.COMCAM, SALType.TELEMETRY, "comcam-rebpower", 1, "rebpower", "comcam-rebpower-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_VACUUM(Camera.COMCAM, SALType.TELEMETRY, "comcam-vacuum", 1, "vacuum", "comcam-vacuum-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_QUADBOX(Camera.COMCAM, SALType.TELEMETRY, "comcam-quadbox", 1, "quadbox", "comcam-quadbox-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_FP(Camera.COMCAM, SALType.TELEMETRY, "comcam-fp", 1, "focal_plane", "comcam-fp-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_IH(Camera.COMCAM, SALType.TELEMETRY, "comcam-ih", 1, "image_handling", "comcam-ih-status-dictionary.ser"),
        COMCAM_TELEMETRY_COMCAM_MPM(Camera.COMCAM, SALType.TELEMETRY, "comcam-mpm", 1, "mpm", "comcam-mpm-status-dictionary.ser"),
        COMCAM_TELEMETRY_PATHFINDER_REFRIG(Camera.COMCAM, SALType.TELEMETRY, "pathfinder-refrig", 1, "pathfinder_refrig", "pathfinder-refrig-status-dictionary.ser"),
        
        COMCAM_EVENT_COMCAM_FCS(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-fcs", 1, "fcs", "comcam-fcs-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_BONN_SHUTTER(Camera.COMCAM, SALType.SETTINGS_APPLIED, "bonn-shutter", 1, "bonn_shutter", "comcam-bonn-shutter-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_DAQ_MONITOR(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-daq-monitor", 1, "daq_monitor", "comcam-daq-monitor-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_REBPOWER(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-rebpower", 1, "rebpower", "comcam-rebpower-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_VACUUM(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-vacuum", 1, "vacuum", "comcam-vacuum-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_QUADBOX(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-quadbox", 1, "quadbox", "comcam-quadbox-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_FP(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-fp", 1, "focal_plane", "comcam-fp-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_IH(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-ih", 1, "image_handling", "comcam-ih-status-dictionary.ser"),
        COMCAM_EVENT_COMCAM_MPM(Camera.COMCAM, SALType.SETTINGS_APPLIED, "comcam-mpm", 1, "mpm", "comcam-mpm-status-dictionary.ser"),
        COMCAM_EVENT_PATHFINDER_REFRIG(Camera.COMCAM, SALType.SETTINGS_APPLIED, "pathfinder-refrig", 1, "pathfinder_refrig", "pathfinder-refrig-status-dictionary.ser"),
        
        CAMERA_TELEMETRY_QUADBOX(Camera.MAIN_CAMERA, SALType.TELEMETRY, "quadbox", 1, "quadbox", "quadbox-status-dictionary.ser"),
        CAMERA_TELEMETRY_REBPOWER(Camera.MAIN_CAMERA, SALType.TELEMETRY, "rebpower", 1, "rebpower", "rebpower-status-dictionary.ser"),
        CAMERA_TELEMETRY_HEX(Camera.MAIN_CAMERA, SALType.TELEMETRY, "hex", 1, "hex", "hex-status-dictionary.ser"),
        /**
         * A seventh argument replaces the default name predicate. For example, this row selects
         * agents whose agentDescription is Refrig. getMultiplicityAgentPredicates reports such
         * rows. The agent name column is still what getDictionaryConfigurationForAgent and
         * per-agent XML file names use.
         */
        CAMERA_TELEMETRY_REFRIG(Camera.MAIN_CAMERA, SALType.TELEMETRY, "refrig", 1, "refrig", "refrig-status-dictionary.ser", "[agentDescription:Refrig]"),
        CAMERA_TELEMETRY_VACUUM(Camera.MAIN_CAMERA, SALType.TELEMETRY, "vacuum", 1, "vacuum", "vacuum-status-dictionary.ser"),
        CAMERA_TELEMETRY_DAQ_MONITOR(Camera.MAIN_CAMERA, SALType.TELEMETRY, "daq-monitor", 1, "daq_monitor", "daq-monitor-status-dictionary.ser"),
        CAMERA_TELEMETRY_FOCAL_PLANE(Camera.MAIN_CAMERA, SALType.TELEMETRY, "focal-plane", 1, "focal_plane", "focal-plane-status-dictionary.ser"),
        CAMERA_TELEMETRY_IMAGE_HANDLING(Camera.MAIN_CAMERA, SALType.TELEMETRY, "image-handling", 1, "image_handling", "image-handling-status-dictionary.ser", "[agentCategory:IMAGE_HANDLER]"),
        CAMERA_TELEMETRY_MPM(Camera.MAIN_CAMERA, SALType.TELEMETRY, "mpm", 1, "mpm", "mpm-status-dictionary.ser"),
        CAMERA_TELEMETRY_FCS(Camera.MAIN_CAMERA, SALType.TELEMETRY, "fcs", 2, "fcs", "fcs-status-dictionary.ser"),
        CAMERA_TELEMETRY_SHUTTER(Camera.MAIN_CAMERA, SALType.TELEMETRY, "cam-shutter", 0, "shutter", "cam-shutter-status-dictionary.ser", "[agentDescription:Shutter]"),
        CAMERA_TELEMETRY_CHILLER(Camera.MAIN_CAMERA, SALType.TELEMETRY, "chiller", 1, "chiller", "chiller-status-dictionary.ser", "[agentDescription:Chiller]"),
        CAMERA_TELEMETRY_THERMAL(Camera.MAIN_CAMERA, SALType.TELEMETRY, "thermal", 1, "thermal", "thermal-status-dictionary.ser"),
        CAMERA_TELEMETRY_UTILTRUNK(Camera.MAIN_CAMERA, SALType.TELEMETRY, "utiltrunk", 1, "utiltrunk", "utiltrunk-status-dictionary.ser"),
        CAMERA_EVENT_QUADBOX(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "quadbox", 1, "quadbox", "quadbox-status-dictionary.ser"),
        CAMERA_EVENT_REBPOWER(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "rebpower", 1, "rebpower", "rebpower-status-dictionary.ser"),
        CAMERA_EVENT_HEX(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "hex", 1, "hex", "hex-status-dictionary.ser"),
        CAMERA_EVENT_REFRIG(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "refrig", 1, "refrig", "refrig-status-dictionary.ser", "[agentDescription:Refrig]"),
        CAMERA_EVENT_VACUUM(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "vacuum", 1, "vacuum", "vacuum-status-dictionary.ser"),
        CAMERA_EVENT_DAQ_MONITOR(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "daq-monitor", 1, "daq_monitor", "daq-monitor-status-dictionary.ser"),
        CAMERA_EVENT_FOCAL_PLANE(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "focal-plane", 1, "focal_plane", "focal-plane-status-dictionary.ser"),
        CAMERA_EVENT_IMAGE_HANDLING(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "image-handling", 1, "image_handling", "image-handling-status-dictionary.ser", "[agentCategory:IMAGE_HANDLER]"),
        CAMERA_EVENT_MPM(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "mpm", 1, "mpm", "mpm-status-dictionary.ser"),
        CAMERA_EVENT_FCS(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "fcs", 1, "fcs", "fcs-status-dictionary.ser"),
        CAMERA_EVENT_SHUTTER(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "cam-shutter", 0, "shutter", "cam-shutter-status-dictionary.ser", "[agentDescription:Shutter]"),
        CAMERA_EVENT_CHILLER(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "chiller", 0, "chiller", "chiller-status-dictionary.ser", "[agentDescription:Chiller]"),
        CAMERA_EVENT_THERMAL(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "thermal", 0, "thermal", "thermal-status-dictionary.ser"),
        CAMERA_EVENT_UTILTRUNK(Camera.MAIN_CAMERA, SALType.SETTINGS_APPLIED, "utiltrunk", 2, "utiltrunk", "utiltrunk-status-dictionary.ser");

        /**
         * All row fields are assigned once in the constructor and only read afterwards.
         */
        private Camera camera;
        private SALType salType;
        private String agentName;
        private int level;
        private String componentName;
        private String dictionaryFile;
        /**
         * Parsed from the predicate string at construction and tested against AgentInfo values by
         * the AgentInfo factory and by getDictionaryConfigurationForAgentInfo.
         */
        private AgentPropertyPredicate agentPredicate;

        AgentConversionInfo(Camera camera, SALType salType, String agentName, int level, String componentName, String dictionaryFile) {
            // Default predicate selects by agent name: agent "ats-fp" gives "[agentName:ats-fp]".
            // getMultiplicityAgentPredicates treats a row as name-based when its predicate's
            // string form equals this same text.
            this(camera, salType, agentName, level, componentName, dictionaryFile, "[agentName:"+agentName+"]");
        }

        AgentConversionInfo(Camera camera, SALType salType, String agentName, int level, String componentName, String dictionaryFile, String agentPredicateStr) {
            // Component names may contain only letters and underscores; an empty name also passes
            // because of the star. Since the constructor runs while the enum initializes, one bad
            // row makes the whole enum fail to load.
            if (!componentName.matches("^[a-zA-Z_]*$")) {
                throw new IllegalArgumentException("Non-alphanumeric component name " + componentName);
            }

            this.camera = camera;
            this.salType = salType;
            this.agentName = agentName;
            this.level = level;
            this.componentName = componentName;
            this.dictionaryFile = dictionaryFile;
            this.agentPredicate = new AgentPropertyPredicate(agentPredicateStr);
        }

        public int getLevel() {
            return this.level;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getDictionaryFile() {
            // Resolves to "dict/", then the camera's cameraName(), then "/", then the file name.
            // For example, ats-fp-status-dictionary.ser on AUXTEL is read from under AUXTEL's
            // directory. Rows of different cameras can therefore reuse a file name.
            return "dict/" + this.camera.cameraName() + "/" + this.dictionaryFile;
        }

        public SALType getSALType() {
            return this.salType;
        }

        public String getAgentName() {
            return this.agentName;
        }

        public Camera getCamera() {
            return this.camera;
        }

        public String getCSCName() {
            // Taken from the camera, so every row of the same camera reports the same CSC name.
            return this.camera.getCscName();
        }

        public Predicate<AgentInfo> getAgentPredicate() {
            return agentPredicate;
        }
    }

    private final Camera camera;
    private final SALType salType;
    private final Mapping mapping;
    /**
     * Fixed at construction. The full-table constructor stores a mutable ArrayList. The restricted
     * constructors store an empty or singleton list from Collections, which cannot be modified.
     */
    private final List<DictionaryConfiguration> dictionaries;

    private MakeXMLConfiguration(Camera camera, SALType salType) {
        this.salType = salType;
        this.camera = camera;
        // Every constructor uses the default mapping, and nothing else in this class sets it.
        this.mapping = Mapping.defaultMapping();
        // The stream keeps enum declaration order, which becomes the order that
        // getOrderedListOfDictionaryConfigurations returns.
        this.dictionaries = initDictionaries(Arrays.stream(AgentConversionInfo.values())
                .filter(info -> info.getCamera() == camera)
                .filter(info -> info.getSALType() == salType)
                .collect(Collectors.toList()));
    }

    private MakeXMLConfiguration(Camera camera, SALType salType, String agentName, DataProviderDictionary dictionary) {
        this.salType = salType;
        this.camera = camera;
        this.mapping = Mapping.defaultMapping();
        // Stays empty when no row matches the name, giving a configuration with no components.
        List<DictionaryConfiguration> dicts = Collections.emptyList();
        for (AgentConversionInfo info : AgentConversionInfo.values()) {
            // Name comparison is exact and case-sensitive. Camera and SAL type must both match, so
            // a bonn-shutter request for COMCAM never picks an AUXTEL row.
            if (info.getSALType() == salType && info.getAgentName().equals(agentName) && camera == info.getCamera()) {
                dicts = Collections.singletonList(new DictionaryConfiguration(info, dictionary));
                // Stops at the first match, so any later row with the same camera, SAL type and
                // name would be ignored.
                break;
            }
        }
        this.dictionaries = dicts;
    }

    private MakeXMLConfiguration(Camera camera, SALType salType, AgentInfo agentInfo, DataProviderDictionary dictionary) {
        this.salType = salType;
        this.camera = camera;
        this.mapping = Mapping.defaultMapping();
        List<DictionaryConfiguration> dicts = Collections.emptyList();
        for (AgentConversionInfo info : AgentConversionInfo.values()) {
            // Here the row's predicate decides the match. For example, an agent described as
            // Refrig can select the refrig row whatever the agent is named.
            if (info.getSALType() == salType && info.getAgentPredicate().test(agentInfo) && camera == info.getCamera()) {
                dicts = Collections.singletonList(new DictionaryConfiguration(info, dictionary));
                break;
            }
        }
        this.dictionaries = dicts;
    }

    /**
     * Entries are created without a dictionary, so each one loads its file on demand through
     * getDictionary.
     */
    private List<DictionaryConfiguration> initDictionaries(List<AgentConversionInfo> infos) {
        List<DictionaryConfiguration> dicts = new ArrayList<>();
        for (AgentConversionInfo info : infos) {
            dicts.add(new DictionaryConfiguration(info));
        }
        return dicts;
    }

    /**
     * Get the agents of a camera and SAL type that are selected by a predicate other than their
     * agent name, so that one generic definition matches several running agents.
     *
     * @param camera The camera.
     * @param salType The SAL type.
     * @return Generic agent name to agent-selection predicate, in declaration order.
     */
    public static Map<String, String> getMultiplicityAgentPredicates(Camera camera, SALType salType) {
        // LinkedHashMap keeps rows in declaration order. If two qualifying rows shared an agent
        // name, the later row's predicate would replace the earlier one's.
        Map<String, String> result = new LinkedHashMap<>();
        for (AgentConversionInfo info : AgentConversionInfo.values()) {
            // A row is reported only when its predicate's string form differs from the default
            // name form. For MAIN_CAMERA TELEMETRY, "[agentDescription:Refrig]" differs from
            // "[agentName:refrig]", so refrig is included; vacuum keeps "[agentName:vacuum]" and
            // is skipped.
            String predicate = info.getAgentPredicate().toString();
            if (info.getCamera() == camera && info.getSALType() == salType
                    && !predicate.equals("[agentName:" + info.getAgentName() + "]")) {
                result.put(info.getAgentName(), predicate);
            }
        }
        return result;
    }

    public String getXMLFileName() {
        // The XML file name is the CSC name followed by the SAL type's suffix.
        return this.camera.getCscName() + this.salType.getXMLFileSuffix();
    }

    public String getXMLFileNameForAgent(String agentName) {
        // Same as getXMLFileName, but with "_" and the agent name between the two parts. For agent
        // fcs this gives the CSC name, then "_fcs", then the suffix.
        return this.camera.getCscName() + "_" + agentName + this.salType.getXMLFileSuffix();
    }

    public String getCSCName() {
        return this.camera.getCscName();
    }

    public Camera getCamera() {
        return camera;
    }

    public List<DictionaryConfiguration> getOrderedListOfDictionaryConfigurations() {
        // Returns the stored list itself, in the order fixed at construction. Callers share it
        // with this configuration.
        return this.dictionaries;
    }

    public SALType getSALType() {
        return this.salType;
    }

    public Mapping getMapping() {
        return this.mapping;
    }

    public DictionaryConfiguration getDictionaryConfigurationForAgent(String agentName) {
        // Scans in list order and returns the first entry whose row has exactly this agent name,
        // or null. On a restricted configuration the list holds at most one entry.
        for (DictionaryConfiguration dc : dictionaries) {
            if (dc.getAgentName().equals(agentName)) {
                return dc;
            }
        }
        return null;
    }

    public DictionaryConfiguration getDictionaryConfigurationForAgentInfo(AgentInfo agentInfo) {
        for (DictionaryConfiguration dc : dictionaries) {
            // Matches by the row's predicate rather than its name. hasDictionaryConfiguration
            // relies on this scan and only checks the result for null.
            if (dc.info.getAgentPredicate().test(agentInfo)) {
                return dc;
            }
        }
        return null;
    }

    public static class DictionaryConfiguration {

        /**
         * Not final because the file-based constructor leaves it null until getDictionary fills
         * it.
         */
        private DataProviderDictionary dictionary;
        private final AgentConversionInfo info;

        /**
         * A supplied dictionary is returned by getDictionary without any file read. If null is
         * passed, getDictionary falls back to reading the row's file.
         */
        DictionaryConfiguration(AgentConversionInfo info, DataProviderDictionary dictionary) {
            this.info = info;
            this.dictionary = dictionary;
        }

        // The dictionary is read lazily from its file by getDictionary().
        DictionaryConfiguration(AgentConversionInfo info) {
            this.info = info;
        }

        public DataProviderDictionary getDictionary() throws IOException, ClassNotFoundException {
            // The file is read once and the result cached for later calls. If reading throws, the
            // field stays null, so the next call tries the file again. The IOException or
            // ClassNotFoundException from deserialization passes straight to the caller.
            if (dictionary == null) {
                dictionary = SerializationUtils.readDictionaryFromFile(info.getDictionaryFile());
            }
            return dictionary;
        }

        public int getLevel() {
            // Level, component name, agent name, CSC name, SAL type and camera are all delegated
            // to the row, so two entries built from the same row report identical values.
            return this.info.getLevel();
        }

        public String getComponentName() {
            return this.info.getComponentName();
        }

        public String getAgentName() {
            return this.info.getAgentName();
        }

        public String getCSCName() {
            return this.info.getCSCName();
        }

        public SALType getSALType() {
            return this.info.getSALType();
        }

        public Camera getCamera() {
            return this.info.getCamera();
        }
    }

}
