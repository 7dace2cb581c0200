package lists;

import base.Result2;

/** How a collection value is written in log text: start, end and separator. */
public final class ListStyle {

    /** "[", "]" and ", ", e.g. [a, b, c]. */
    public static final Result2 delimiters = new Result2<>("[", "]", ", ");

    private ListStyle() {
    }
}
