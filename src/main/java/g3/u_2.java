package g3;

import java.util.ArrayList;

/**
 * HTML content for the bitmap renderer b_2: t is the HTML text, s the base URL its relative
 * references resolve against, i the list of extra resources. The (int, boolean) constructor starts
 * all three empty; the caller sets them before rendering.
 */
public final class u_2 {
    public ArrayList i;
    public String s;
    public String t;

    public u_2(int defaults, boolean marker) {
        this.i = new ArrayList();
        this.s = "";
        this.t = "";
    }
}
