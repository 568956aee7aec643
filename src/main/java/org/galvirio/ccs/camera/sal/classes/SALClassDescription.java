package org.galvirio.ccs.camera.sal.classes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The description of one SAL class (topic): its name, its category and its variables in the
 * order they were found in the dictionary.
 */
public class SALClassDescription {

    private final String topicName;
    private final String category;
    private final Map<String, SALVariable> variables = new LinkedHashMap<>();
    private LocationVariable locationVariable;

    public SALClassDescription(String topicName, String category) {
        this.topicName = topicName;
        this.category = category;
    }

    public String getTopicName() {
        return topicName;
    }

    /**
     * @return the configuration category of a settings-applied class, empty otherwise
     */
    public String getCategory() {
        return category;
    }

    void addVariable(SALVariable variable) {
        variables.putIfAbsent(variable.getVariableName(), variable);
    }

    /**
     * Adds the value of a location to the array variable of that name, creating the array and
     * the location variable of this class on first use.
     */
    void addLocatedVariable(String location, String variableName, String type, String description, String units) {
        if (locationVariable == null) {
            locationVariable = new LocationVariable("location", "Locations of the array values of " + topicName);
        }
        locationVariable.addLocation(location);
        variables.putIfAbsent(variableName, new PatternMatchedSALVariable(variableName, type, description, units, locationVariable));
    }

    /**
     * @return the variables, the location variable last
     */
    public List<SALVariable> getVariables() {
        List<SALVariable> result = new ArrayList<>(variables.values());
        if (locationVariable != null) {
            result.add(locationVariable);
        }
        return result;
    }

    /**
     * @return the array size of the variable: the number of locations for an array indexed by
     * location and for the location variable itself, 1 otherwise
     */
    public int getSharedLocationCount(SALVariable variable) {
        if (variable instanceof PatternMatchedSALVariable) {
            return ((PatternMatchedSALVariable) variable).getLocationVariable().getLocations().size();
        }
        if (variable instanceof LocationVariable) {
            return ((LocationVariable) variable).getLocations().size();
        }
        return 1;
    }

    /**
     * @return a checksum of the class definition: name, category and each variable with its
     * type, units, description and array size
     */
    public long computeChecksum() {
        StringBuilder sb = new StringBuilder(topicName).append('|').append(category);
        for (SALVariable v : getVariables()) {
            sb.append('|').append(v.getVariableName()).append(':').append(v.getType())
                    .append(':').append(v.getUnits()).append(':').append(v.getDescription())
                    .append(':').append(getSharedLocationCount(v));
        }
        CRC32 crc = new CRC32();
        crc.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (SALVariable v : getVariables()) {
            sb.append("  ").append(v.getVariableName()).append(' ').append(v.getType())
                    .append('[').append(getSharedLocationCount(v)).append("]\n");
        }
        return sb.toString();
    }

    /**
     * A variable of the class, from one dictionary entry.
     */
    public static class SALVariable {

        private final String variableName;
        private final String type;
        private final String description;
        private final String units;

        SALVariable(String variableName, String type, String description, String units) {
            this.variableName = variableName;
            this.type = type;
            this.description = description;
            this.units = units;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public String getUnits() {
            return units;
        }
    }

    /**
     * An array variable: one value per location of its class.
     */
    public static class PatternMatchedSALVariable extends SALVariable {

        private final LocationVariable locationVariable;

        PatternMatchedSALVariable(String variableName, String type, String description, String units,
                LocationVariable locationVariable) {
            super(variableName, type, description, units);
            this.locationVariable = locationVariable;
        }

        public LocationVariable getLocationVariable() {
            return locationVariable;
        }
    }

    /**
     * The string variable that lists the locations indexing the arrays of its class.
     */
    public static class LocationVariable extends SALVariable {

        private final List<String> locations = new ArrayList<>();

        LocationVariable(String variableName, String description) {
            super(variableName, "string", description, "unitless");
        }

        void addLocation(String location) {
            if (!locations.contains(location)) {
                locations.add(location);
            }
        }

        public List<String> getLocations() {
            return locations;
        }
    }
}
