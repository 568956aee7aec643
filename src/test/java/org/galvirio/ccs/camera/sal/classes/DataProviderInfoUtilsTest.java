/*
 * Checks DataProviderInfoUtils.acceptData for the telemetry and settings-applied types, and checks
 * getCategory. The input is a test dictionary whose entries are written as path|type|data
 * type|units|description|attributes.
 */
package org.galvirio.ccs.camera.sal.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.TestDictionaries;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2.SALType;
import org.junit.jupiter.api.Test;

class DataProviderInfoUtilsTest {

    @Test
    void acceptsDataByTypePathUnitsAndCategory() {
        List<String> telemetry = new ArrayList<>();
        List<String> settings = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        for (DataProviderInfo dpi : TestDictionaries.of(
                "A/Temp|TRENDING|double|C|kept|CONFIG_CATEGORY=Limits",
                "A/Volt|MONITORING|double|V|kept",
                "A/Limit|CONFIGURATION|double|V|kept|CONFIG_CATEGORY=Limits",
                "A/NoType||double|V|no data type",
                "runtimeInfo/heap|TRENDING|long|bytes|run-time",
                "A/versions/x|TRENDING|int|unitless|versions",
                "A/Raw|TRENDING|int|dac counts|DAC counts",
                "A/endSetFilter|TRENDING|int|unitless|set filter",
                "R00/useScienceCCD|CONFIGURATION|boolean|unitless|rafts|CONFIG_CATEGORY=Rafts",
                "R00/useOther|CONFIGURATION|boolean|unitless|rafts|CONFIG_CATEGORY=Rafts",
                "Db/Url|CONFIGURATION|java.lang.String|unitless|influx|CONFIG_CATEGORY=InfluxDb",
                "Reb/RebState|MONITORING|int|unitless|state").getDataProviderInfos()) {
            // Telemetry keeps only A/Temp and A/Volt. It drops the entry without a type, the
            // CONFIGURATION entries, runtimeInfo and versions paths, the entry in dac counts,
            // endSetFilter and Reb/RebState.
            if (DataProviderInfoUtils.acceptData(dpi, SALType.TELEMETRY)) {
                telemetry.add(dpi.getFullPath());
            }
            if (DataProviderInfoUtils.acceptData(dpi, SALType.SETTINGS_APPLIED)) {
                settings.add(dpi.getFullPath());
                categories.add(DataProviderInfoUtils.getCategory(dpi));
            }
        }
        assertEquals(List.of("A/Temp", "A/Volt"), telemetry);
        // Settings applied keeps only CONFIGURATION entries. Even among those, R00/useScienceCCD
        // and the InfluxDb-category entry are dropped, leaving one entry per category: Limits and
        // Rafts.
        assertEquals(List.of("A/Limit", "R00/useOther"), settings);
        assertEquals(List.of("Limits", "Rafts"), categories);
        // For a TRENDING entry the category is "Trending", even though it carries
        // CONFIG_CATEGORY=Limits.
        assertEquals("Trending", DataProviderInfoUtils.getCategory(TestDictionaries.of("A/Temp|TRENDING|double|C|t|CONFIG_CATEGORY=Limits")
                .getDataProviderInfoForPath("A/Temp")));
    }
}
