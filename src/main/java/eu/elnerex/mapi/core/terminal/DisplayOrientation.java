/*
 * Maps a display orientation label to its constant, with UNKNOWN for any label that matches none.
 */
package eu.elnerex.mapi.core.terminal;

/**
 * Device information regarding display orientation
 */
public enum DisplayOrientation {
    PORTRAIT("Portrait"), LANDSCAPE("Landscape"), UNKNOWN("Unknown");

    private String value;

    DisplayOrientation(String value) {
        this.value = value;
    }

    public static DisplayOrientation findByValue(String s) {
        for (DisplayOrientation ps : DisplayOrientation.values()) {
            // The match is exact and case-sensitive, so "portrait" or null falls through to
            // UNKNOWN.
            if (ps.value().equals(s)) {
                return ps;
            }
        }
        return UNKNOWN;
    }

    public String value() {
        return value;
    }
}
