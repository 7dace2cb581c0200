package logging;

import app.dispatch.ByteList;

/**
 * A minimum log level with the names of the levels.
 */
public interface LevelFilter {
    int getLevel();

    ByteList getNames();

    boolean isAtLeast(int level);

    default boolean accepts(int level) {
        return isAtLeast(level);
    }
}
