/*
 * Defines the minor-20 message types as ProtocolVersion constants and collects them in ALL, which
 * values() returns and LimitSet iteration walks. The generic types 100 to 200 are minor-20 copies
 * of the ShortLimits constants; the rest are built from their number and 20. DEFAULT and INSTANCE
 * name the one shared Limits object.
 */
package app.keys;

import app.ProtocolVersion;

import collections.ListUtil;

import java.util.Set;

public final class Limits implements LimitSet {
    /**
     * INSTANCE is the same object as DEFAULT, not a second one.
     */
    public static final Limits DEFAULT = new Limits();
    public static final Limits INSTANCE = DEFAULT;
    public static final ProtocolVersion LIMIT_100_20;
    public static final ProtocolVersion LIMIT_110_20;
    public static final ProtocolVersion LIMIT_150_20;
    public static final ProtocolVersion LIMIT_200_20;
    public static final ProtocolVersion LIMIT_1000_20;
    public static final ProtocolVersion LIMIT_1010_20;
    public static final ProtocolVersion LIMIT_1100_20;
    public static final ProtocolVersion LIMIT_1200_20;
    public static final ProtocolVersion LIMIT_2000_20;
    public static final ProtocolVersion LIMIT_2100_20;
    public static final ProtocolVersion LIMIT_3000_20;
    public static final ProtocolVersion LIMIT_3010_20;
    public static final ProtocolVersion LIMIT_3100_20;
    public static final ProtocolVersion LIMIT_4100_20;
    public static final ProtocolVersion LIMIT_4200_20;
    public static final ProtocolVersion LIMIT_4900_20;
    public static final ProtocolVersion LIMIT_5000_20;
    public static final Set ALL;

    static {
        // Touches ShortLimitsHolder so ShortLimits is initialized before its LIMIT_100_0 to
        // LIMIT_200_0 fields are read below.
        ShortLimitsHolder.limits.getClass();
        LIMIT_100_20 = ProtocolVersion.withMinor(ShortLimits.LIMIT_100_0, 20);
        LIMIT_110_20 = ProtocolVersion.withMinor(ShortLimits.LIMIT_110_0, 20);
        LIMIT_150_20 = ProtocolVersion.withMinor(ShortLimits.LIMIT_150_0, 20);
        LIMIT_200_20 = ProtocolVersion.withMinor(ShortLimits.LIMIT_200_0, 20);
        // Types 500, 3500 and 4000 here, and 9000 inside ALL, have no public field; they are
        // members of ALL and can be reached only by iterating it.
        ProtocolVersion limit500 = new ProtocolVersion(500, 20);
        LIMIT_1000_20 = new ProtocolVersion(1000, 20);
        LIMIT_1010_20 = new ProtocolVersion(1010, 20);
        LIMIT_1100_20 = new ProtocolVersion(1100, 20);
        LIMIT_1200_20 = new ProtocolVersion(1200, 20);
        LIMIT_2000_20 = new ProtocolVersion(2000, 20);
        LIMIT_2100_20 = new ProtocolVersion(2100, 20);
        LIMIT_3000_20 = new ProtocolVersion(3000, 20);
        LIMIT_3010_20 = new ProtocolVersion(3010, 20);
        LIMIT_3100_20 = new ProtocolVersion(3100, 20);
        ProtocolVersion limit3500 = new ProtocolVersion(3500, 20);
        ProtocolVersion limit4000 = new ProtocolVersion(4000, 20);
        LIMIT_4100_20 = new ProtocolVersion(4100, 20);
        LIMIT_4200_20 = new ProtocolVersion(4200, 20);
        LIMIT_4900_20 = new ProtocolVersion(4900, 20);
        LIMIT_5000_20 = new ProtocolVersion(5000, 20);
        // ALL holds twenty-one values: the seventeen LIMIT fields plus those four. A type left out
        // of this array is invisible to iteration even if it has a field.
        ALL = ListUtil.setOf(new ProtocolVersion[]{LIMIT_3010_20, LIMIT_3000_20, LIMIT_3100_20, LIMIT_1010_20, LIMIT_1000_20, LIMIT_1100_20, LIMIT_1200_20, limit3500, new ProtocolVersion(9000, 20), LIMIT_2000_20, LIMIT_2100_20, limit500, LIMIT_5000_20, limit4000, LIMIT_4100_20, LIMIT_4200_20, LIMIT_4900_20, LIMIT_100_20, LIMIT_110_20, LIMIT_150_20, LIMIT_200_20});
    }

    @Override
    public final Set values() {
        return ALL;
    }
}
