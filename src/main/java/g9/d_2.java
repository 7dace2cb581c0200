package g9;

import java.util.logging.Logger;

/**
 * The task runner; holds the logger that task events are written to.
 */
public final class d_2 {
    public static final Logger i = Logger.getLogger(d_2.class.getName());
}
