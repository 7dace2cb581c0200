package cb;

import java.util.Arrays;
import java.util.List;

/** Arrays as lists. */
public final class i_2 {

    private i_2() {
    }

    /** The chars as a read-only list. */
    public static List f0(char[] chars) {
        return new j_2(3, chars);
    }

    /** The elements as a list backed by the array. */
    public static List m0(Object[] items) {
        return Arrays.asList(items);
    }
}
