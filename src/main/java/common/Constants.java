package common;

/**
 * The switch case of a coded choice: the codes of the receipt query (sort column, status type,
 * date type) are their cases already, starting at 1.
 */
public final class Constants {
    private Constants() {
    }

    public static int ordinal(int code) {
        return code;
    }
}
