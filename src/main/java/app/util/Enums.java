package app.util;

/**
 * Enum helpers.
 */
public final class Enums {

    private Enums() {
    }

    /** The constant's name, "null" for none. */
    public static String nameOf(Enum<?> value) {
        return value == null ? "null" : value.name();
    }
}
