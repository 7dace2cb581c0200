/*
 * Adds DEBUG, ERROR and CRITICAL to java.util.logging at 850, 950 and 1050. These sit between the
 * standard INFO 800, WARNING 900 and SEVERE 1000. The standard WARNING is also exposed as
 * warningLevel.
 */
package app.log;

import java.util.logging.Level;

public final class AppLevel extends Level {
    public static final AppLevel CRITICAL;

    public static final AppLevel DEBUG;

    public static final AppLevel ERROR;
    public static final Level warningLevel;

    static {
        Level level = WARNING;
        DEBUG = new AppLevel("DEBUG", 850);
        warningLevel = level;
        ERROR = new AppLevel("ERROR", 950);
        CRITICAL = new AppLevel("CRITICAL", 1050);
    }

    public AppLevel(String str, int i) {
        super(str, i);
    }
}
