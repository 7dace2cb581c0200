/*
 * Defines the transaction message types, each a ProtocolVersion with minor 10, and gathers all
 * fourteen in ALL, which values() returns for iteration. The generic types 100 to 200 are derived
 * from the minor-0 ShortLimits constants through withMinor; the rest are built directly. Role-name
 * aliases follow the static block and copy its results. This relies on Java running static
 * initializers in text order: aliases placed above the block would hold null.
 */
package app.keys;

import app.ProtocolVersion;

import collections.ListUtil;

import java.util.Set;

public final class ExtraLimits implements LimitSet {
    /**
     * DEFAULT is created before the static block runs; its constructor does nothing, so it needs
     * none of the constants yet.
     */
    public static final ExtraLimits DEFAULT = new ExtraLimits();
    public static final ProtocolVersion LIMIT_100_10;
    public static final ProtocolVersion LIMIT_110_10;
    public static final ProtocolVersion LIMIT_150_10;
    public static final ProtocolVersion LIMIT_200_10;
    public static final ProtocolVersion LIMIT_1000_10;
    public static final ProtocolVersion LIMIT_2000_10;
    public static final ProtocolVersion LIMIT_2100_10;
    public static final ProtocolVersion LIMIT_3000_10;
    public static final ProtocolVersion LIMIT_4000_10;
    public static final ProtocolVersion LIMIT_8000_10;
    public static final ProtocolVersion LIMIT_10000_10;
    public static final ProtocolVersion LIMIT_10010_10;
    public static final ProtocolVersion LIMIT_10100_10;
    public static final ProtocolVersion LIMIT_10200_10;
    public static final Set ALL;

    static {
        // Touches ShortLimitsHolder so ShortLimits is initialized; its LIMIT_100_0 to LIMIT_200_0
        // fields then serve as the bases for the minor-10 copies below.
        ShortLimitsHolder.limits.getClass();
        LIMIT_100_10 = ProtocolVersion.withMinor(ShortLimits.LIMIT_100_0, 10);
        LIMIT_110_10 = ProtocolVersion.withMinor(ShortLimits.LIMIT_110_0, 10);
        LIMIT_150_10 = ProtocolVersion.withMinor(ShortLimits.LIMIT_150_0, 10);
        LIMIT_200_10 = ProtocolVersion.withMinor(ShortLimits.LIMIT_200_0, 10);
        // From here each type is built directly from its number and 10; RECOVERY, for example, is
        // the pair 1000 and 10.
        LIMIT_1000_10 = new ProtocolVersion(1000, 10);
        LIMIT_2000_10 = new ProtocolVersion(2000, 10);
        LIMIT_2100_10 = new ProtocolVersion(2100, 10);
        LIMIT_3000_10 = new ProtocolVersion(3000, 10);
        LIMIT_4000_10 = new ProtocolVersion(4000, 10);
        LIMIT_8000_10 = new ProtocolVersion(8000, 10);
        LIMIT_10000_10 = new ProtocolVersion(10000, 10);
        LIMIT_10010_10 = new ProtocolVersion(10010, 10);
        LIMIT_10100_10 = new ProtocolVersion(10100, 10);
        LIMIT_10200_10 = new ProtocolVersion(10200, 10);
        // ALL lists every LIMIT constant above exactly once, fourteen in all; a type missing here
        // would be skipped by anything that iterates ExtraLimits.
        ALL = ListUtil.setOf(new ProtocolVersion[]{LIMIT_1000_10, LIMIT_2000_10, LIMIT_2100_10, LIMIT_3000_10, LIMIT_4000_10, LIMIT_8000_10, LIMIT_10000_10, LIMIT_10010_10, LIMIT_10100_10, LIMIT_10200_10, LIMIT_100_10, LIMIT_110_10, LIMIT_150_10, LIMIT_200_10});
    }

    // Transaction message types (minor 10). A purchase is answered under PURCHASE_RESULT.
    public static final ProtocolVersion RECOVERY = LIMIT_1000_10;
    public static final ProtocolVersion TRANSACTION_LIST = LIMIT_2000_10;
    public static final ProtocolVersion TRANSACTION_DETAIL = LIMIT_2100_10;
    public static final ProtocolVersion TRANSACTION_QUERY = LIMIT_3000_10;
    public static final ProtocolVersion CANCELLATION = LIMIT_4000_10;
    public static final ProtocolVersion BATCH = LIMIT_8000_10;
    public static final ProtocolVersion PURCHASE = LIMIT_10000_10;
    public static final ProtocolVersion PURCHASE_RESULT = LIMIT_10010_10;
    public static final ProtocolVersion PAYMENT = LIMIT_10100_10;
    public static final ProtocolVersion REFUND = LIMIT_10200_10;

    // How a dispatched job of a type ranks: money transactions always first, refunds and
    // cancellations first while they run, a batch only while it runs or once it succeeded.
    public static final ProtocolVersion CRITICAL = PURCHASE;
    /**
     * Each alias is the same object as the type it names, so CRITICAL_ALT == PAYMENT holds by
     * reference.
     */
    public static final ProtocolVersion CRITICAL_ALT = PAYMENT;
    public static final ProtocolVersion ACTIVE = REFUND;
    public static final ProtocolVersion ACTIVE_ALT = CANCELLATION;
    public static final ProtocolVersion COMPLETABLE = BATCH;

    @Override
    public final Set values() {
        return ALL;
    }
}
