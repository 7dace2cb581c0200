/*
 * Maps private data type strings to constants. findByValue never returns null or empty: it falls
 * back to UNKNOWN.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

public enum PrivateDataType {

    SET_CONFIG_DATA("SetConfigData"),
    UNKNOWN("UNKNOWN");

    private String value;

    PrivateDataType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static PrivateDataType findByValue(String privateDataTypeString) {
        for (PrivateDataType type : values()) {
            if (type.value().equals(privateDataTypeString)) {
                return type;
            }
        }
        // A null string, an unmatched string and the literal "UNKNOWN" all end up here.
        return UNKNOWN;
    }
}
