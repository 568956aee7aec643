package org.galvirio.ccs.camera.sal.xml;

/**
 * Converts the value types of the data dictionary (the TYPE attribute, e.g. "double" or
 * "java.lang.Double") into Avro and SAL types.
 */
public class TypeConverter {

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
        String type = simpleType(ccsType);
        switch (type) {
            case "double":
            case "float":
            case "int":
            case "long":
            case "boolean":
                return type;
            case "short":
            case "byte":
                return "int";
            default:
                return "string";
        }
    }

    /**
     * @param ccsType the dictionary type
     * @return the SAL IDL type, e.g. "double"
     */
    public String xmlType(String ccsType) {
        String type = simpleType(ccsType);
        switch (type) {
            case "double":
            case "float":
            case "int":
            case "long":
            case "boolean":
            case "short":
            case "byte":
                return type;
            default:
                return "string";
        }
    }
}
