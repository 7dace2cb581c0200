package app;

import app.dispatch.ByteList;
import app.log2.LogcatOptions;
import logging.LogLevelProvider;

public final class DeliveryOptions implements LogLevelProvider {
    public final String group;

    /** The group, as the delivery's label in log records (null without one). */
    public final String label;

    public final boolean hasGroup;

    public final boolean retain;

    public final boolean exclusive;

    public final Integer level;

    /** SwitchTask's names for the flags above: a grouped request leaves the send time as is, an open one logs at the fallback priority, an exclusive one in the extended form. */
    public final boolean immediate;

    public final boolean fallback;

    public final boolean extras;

    public DeliveryOptions(String group, final int flags, final boolean exclusive) {
        String code = group;
        final boolean isClosed = (flags & 1) != 0;

        code = isClosed ? null : code;
        final boolean hasCode = (flags & 2) != 0;
        final boolean hasName = hasCode && code != null;
        final boolean isOpen = (flags & 4) == 0;
        final boolean isExclusive = (flags & 8) != 0 ? !hasName : exclusive;
        Integer level = null;
        if (hasName) {
            ByteList levelNames = LogcatOptions.levelNames;
            level = Integer.MIN_VALUE;
        }
        this.group = code;
        this.label = code;
        this.hasGroup = hasName;
        this.retain = isOpen;
        this.exclusive = isExclusive;
        this.level = level;
        this.immediate = hasName;
        this.fallback = isOpen;
        this.extras = isExclusive;
    }

    @Override
    public final Integer getLevel() {
        return level;
    }
}
