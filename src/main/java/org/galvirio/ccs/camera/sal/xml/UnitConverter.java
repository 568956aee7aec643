package org.galvirio.ccs.camera.sal.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts the units written in the data dictionary into the units that SAL accepts.
 */
public class UnitConverter {

    private static final Map<String, String> SAL_UNITS = new HashMap<>();

    static {
        SAL_UNITS.put("c", "deg_C");
        SAL_UNITS.put("°c", "deg_C");
        SAL_UNITS.put("degc", "deg_C");
        SAL_UNITS.put("celsius", "deg_C");
        SAL_UNITS.put("volts", "V");
        SAL_UNITS.put("volt", "V");
        SAL_UNITS.put("amps", "A");
        SAL_UNITS.put("amp", "A");
        SAL_UNITS.put("ma", "mA");
        SAL_UNITS.put("watts", "W");
        SAL_UNITS.put("ms", "millisecond");
        SAL_UNITS.put("millis", "millisecond");
        SAL_UNITS.put("s", "second");
        SAL_UNITS.put("sec", "second");
        SAL_UNITS.put("seconds", "second");
        SAL_UNITS.put("%", "percent");
        SAL_UNITS.put("none", "unitless");
    }

    /**
     * @param ccsUnit the units of a dictionary entry
     * @return the SAL units: "unitless" for null or empty units, the dictionary units otherwise
     */
    public String convertCCSUnitToSALUnit(String ccsUnit) {
        if (ccsUnit == null || ccsUnit.trim().isEmpty()) {
            return "unitless";
        }
        String unit = ccsUnit.trim();
        return SAL_UNITS.getOrDefault(unit.toLowerCase(), unit);
    }
}
