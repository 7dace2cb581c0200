package common;

/**
 * The switch case of a coded choice: the codes of the receipt query (sort column, status type,
 * date type) start at 1 with the default choice (receipt number, all, receipt date), which falls to
 * the switch's default; the next codes are its cases 1, 2, ...
 */
public final class Constants {
    private Constants() {
    }

    public static int ordinal(int code) {
        return code - 1;
    }
}
