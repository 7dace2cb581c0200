/*
 * Holds a logging requirement: a level of at most 6, a retain count, a verbose flag, a policy, an
 * optional maximum level, a filter and two optional version tags. The defaults bitmask picks
 * default values for some arguments, and toString builds a compact colon-separated form.
 */
package app.dispatch;

public final class LogConfig implements FieldRequirement {
    public final int level;
    public final boolean verbose;
    public final int count;
    public final boolean optional;
    public final jb.p_2 policy;
    public final Integer maxLevel;
    public final FilterExpression filter;
    public final app.data.Version marker; // nullable
    public final app.VersionNumber extra; // nullable

    // bits set in defaults mark arguments left at their default values
    public LogConfig(int level,
            Integer retain,
            boolean verbose,
            jb.p_2 policy,
            Integer maxLevel,
            FilterExpression filter,
            app.data.Version marker,
            app.VersionNumber extra,
            int defaults) {
        // Bit 0x10 replaces the given policy with JobPredicates.ACTIVE_CHECK.
        policy = ((defaults & 0x10) != 0)
            ? JobPredicates.ACTIVE_CHECK : policy;

        // optional is true unless bit 8 is set; there is no optional argument.
        boolean optional = (defaults & 8) == 0;
        // Bit 0x40 discards the given filter.
        filter = ((defaults & 0x40) != 0) ? null : filter;

        this.level = level;
        this.verbose = verbose;

        this.optional = optional;
        this.policy = policy;

        this.maxLevel = maxLevel;
        this.filter = filter;
        this.marker = marker;
        this.extra = extra;

        // The check runs after the fields are assigned. Example: level 7 records and throws "7 >
        // 6", so no instance escapes.
        if (!(level <= 6)) {
            String $ = level + " > 6";
            IllegalArgumentException error = new IllegalArgumentException($.toString(), null);
            ErrorUtils.recordFault(error, AppFaults.reporter);
            throw error;
        }
        // A null retain gives a count of 0.
        this.count = (retain == null) ? 0 : retain;
    }

    @Override
    public final String toString() {
        // Example: level 3, count 2, verbose false gives "3-2:false" before the optional suffixes.
        // A level of 0 or less is rendered by Texts.join from its absolute value and "~".
        String $ = this.level > 0
            ? String.valueOf(level) : text.Texts.join(Math.abs(level), "~");
        $ += ("-" + count + ":" + verbose);
        if (optional) {
            $ = aavax.xml.stream.a_2.h($, ":?");
        }
        if (maxLevel != null) {
            $ += (":<=" + maxLevel);
        }
        if (marker != null) {
            $ += (":" + marker);
        }
        if (extra != null) {
            $ += (":" + extra);
        }
        if (filter != null) {
            $ += (":" + filter);
        }
        return $;
    }
}
