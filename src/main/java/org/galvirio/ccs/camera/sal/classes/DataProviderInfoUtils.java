package org.galvirio.ccs.camera.sal.classes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;

public abstract class DataProviderInfoUtils {

    /**
     * Filled only in the static block and never changed afterwards.
     */
    private static final Set<Pattern> trendingExclusions = new HashSet<>();
    private static final Pattern runtimeInfoPattern = Pattern.compile("runtimeInfo/.*");
    private static final Pattern versionsPattern = Pattern.compile(".*versions.*");
    private static final Set<String> CONFIGURATION_ATTRIBUTES;
    private static final Set<String> TELEMETRY_ATTRIBUTES;

    static {

        //  Ignore set filter commands
        trendingExclusions.add(Pattern.compile(".*endSetFilter.*"));
        trendingExclusions.add(Pattern.compile(".*startSetFilter.*"));

        //  DataProviderInfo types that are considered configuration
        CONFIGURATION_ATTRIBUTES = Collections.singleton(DataProviderInfo.Type.CONFIGURATION.name());

        //  DataProviderInfo types that are considered telemetry
        TELEMETRY_ATTRIBUTES = new HashSet<>();
        TELEMETRY_ATTRIBUTES.add(DataProviderInfo.Type.MONITORING.name());
        TELEMETRY_ATTRIBUTES.add(DataProviderInfo.Type.TRENDING.name());
    }

    /**
     * Category is normally the configuration category unless the data type is
     * trending, in which case the category is "Trending".
     *
     * @param dpi The DataProviderInfo.
     * @return The category, or an empty string if none is set.
     */
    public static String getCategory(DataProviderInfo dpi) {
        String cat = dpi.getAttributeValue(DataProviderInfo.Attribute.CONFIG_CATEGORY);
        // Null becomes "" so that callers can call cat.equals(...) without a null check.
        cat = cat == null ? "" : cat;
        String dataType = dpi.getAttributeValue(DataProviderInfo.Attribute.DATA_TYPE);
        // TRENDING overrides any configured category. As a result, the "Rafts" and "InfluxDb"
        // checks below only ever see non-trending data.
        if ("TRENDING".equals(dataType)) {
            cat = "Trending";
        }
        return cat;
    }

    /**
     * Determine if a DataProviderInfo should be trended.
     *
     * @param dpi The DataProviderInfo
     * @param salType The type of topic to which the DataProviderInfo belongs.
     * @return True if the DataProviderInfo should be trended.
     */
    public static boolean acceptData(DataProviderInfo dpi, XMLMaker2.SALType salType) {
        //  Reject if incorrect data type.
        if (!acceptDataType(dpi, salType)) {
            return false;
        }
        String path = dpi.getFullPath();

        //  Reject top-level runtime information paths
        if (runtimeInfoPattern.matcher(path).matches()) {
            return false;
        }

        //  Reject paths containing versions information.
        if (versionsPattern.matcher(path).matches()) {
            return false;
        }

        return acceptDataProviderInfo(dpi);
    }

    /**
     * Determine if a DataProviderInfo should be persisted.
     *
     * @param dpi The DataProviderInfo.
     * @return True if the DataProviderInfo should be persisted.
     */
    public static boolean acceptDataProviderInfo(DataProviderInfo dpi) {
        //  If it is not to be trended no further investigation is needed
        if (dpi.getAttributeValue(DataProviderInfo.Attribute.DO_NOT_TREND) != null) {
            return false;
        }

        String originalPathName = dpi.getFullPath();

        if (exludePath(originalPathName)) {
            return false;
        }

        String units = dpi.getAttributeValue(DataProviderInfo.Attribute.UNITS);
        // Case is ignored, so "dac counts" is rejected too.
        if (units != null && units.equalsIgnoreCase("DAC Counts")) {
            return false;
        }

        String cat = getCategory(dpi);

        //  The useScienceCCD attribute of the Rafts category is not needed.
        if ("Rafts".equals(cat) && dpi.getFullPath().endsWith("useScienceCCD")) {
            return false;
        }

        if (cat.equals("InfluxDb")) {
            return false;
        }

        //Anything containing rebstates or tripstates not to be persisted
        String lowerCaseVarName = dpi.getFullPath().toLowerCase();
        if (lowerCaseVarName.contains("rebstate") || lowerCaseVarName.contains("tripstate")) {
            return false;
        }
        return true;
    }

    /**
     * Determine if a DataProviderInfo should be persisted depending upon the data type.
     *
     * @param dpi The DataProviderInfo.
     * @param salType The type of the topic to which the DataProviderInfo belongs.
     * @return True if the DataProviderInfo should be persisted.
     */
    public static boolean acceptDataType(DataProviderInfo dpi, XMLMaker2.SALType salType) {
        // Every SALType other than SETTINGS_APPLIED is checked against the telemetry types. A
        // missing DATA_TYPE is never in either set, so it is rejected.
        Set<String> attributeTypes = salType == XMLMaker2.SALType.SETTINGS_APPLIED ? CONFIGURATION_ATTRIBUTES : TELEMETRY_ATTRIBUTES;
        String dataType = dpi.getAttributeValue(DataProviderInfo.Attribute.DATA_TYPE);
        return attributeTypes.contains(dataType);
    }

    /**
     * Determine if a path matches one of the trending exclusion patterns.
     *
     * @param path The path to test.
     * @return True if the path should be excluded.
     */
    private static boolean exludePath(String path) {
        // Iteration order does not matter, because any single match excludes the path.
        for (Pattern exclude : trendingExclusions) {
            if (exclude.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

}
