package logging;

import app.dispatch.ByteList;

import functions.Callable;

/**
 * Settings of a log destination: its level, the names of the levels, the tag placeholder, the
 * record clock and the record pool size.
 */
public interface LogSettings {
    int getLevel();

    String getPlaceholder();

    Integer getTimeoutMillis();

    ByteList getLevelNames();

    Callable getTransform();

    boolean isEnabled();

    default int defaultLevel() {
        return getLevel();
    }

    default ByteList levelNames() {
        return getLevelNames();
    }

    default String appTag() {
        return getPlaceholder();
    }

    default Callable clock() {
        return getTransform();
    }

    default Integer poolSize() {
        return getTimeoutMillis();
    }

    /** No length limit unless a destination sets one. */
    default Integer maxLength() {
        return null;
    }

    /** Messages are written whole unless a destination splits them at new lines. */
    default boolean splitLines() {
        return false;
    }

    default boolean useTagSuffix() {
        return true;
    }

    /** Called once before the first record; nothing to prepare unless a destination needs it. */
    default void prepare() {
    }

    default boolean isVerbose() {
        return isEnabled();
    }
}
