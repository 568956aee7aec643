package org.galvirio.ccs.camera.sal.xml;

import java.util.Set;

/**
 * Converts the value types of the data dictionary (the TYPE attribute, e.g. "double" or
 * "java.lang.Double") into Avro and SAL types.
 */
public class TypeConverter {

    private static final Set<String> SAL_TYPES = Set.of("double", "float", "int", "long", "boolean", "short", "byte");

    /**
     * @param ccsType the dictionary type
     * @return the dictionary type without package and in lower case, with "integer" as "int"
     */
    private String simpleType(String ccsType) {
        if (ccsType == null) {
            return "string";
        }
        String type = ccsType.substring(ccsType.lastIndexOf('.') + 1).toLowerCase();
        return "integer".equals(type) ? "int" : type;
    }

    /**
     * @param ccsType the dictionary type
     * @return the name of the Avro primitive type, e.g. "double"
     */
    public String influxDbType(String ccsType) {
        String type = xmlType(ccsType);
        return type.equals("short") || type.equals("byte") ? "int" : type;
    }

    /**
     * @param ccsType the dictionary type
     * @return the SAL IDL type, e.g. "double"
     */
    public String xmlType(String ccsType) {
        String type = simpleType(ccsType);
        return SAL_TYPES.contains(type) ? type : "string";
    }
}
