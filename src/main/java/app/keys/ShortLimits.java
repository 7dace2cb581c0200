package app.keys;

import app.ProtocolVersion;

import collections.ListUtil;

import java.util.Set;

/**
 * Protocol versions with minor 0, majors 10 to 200. Limits and ExtraLimits build their 100 to 200
 * entries from these.
 */
public final class ShortLimits implements LimitSet {
    public static final ShortLimits DEFAULT = new ShortLimits();
    public static final ProtocolVersion LIMIT_10_0;
    public static final ProtocolVersion LIMIT_20_0;
    public static final ProtocolVersion LIMIT_30_0;
    public static final ProtocolVersion LIMIT_50_0;
    public static final ProtocolVersion LIMIT_100_0;
    public static final ProtocolVersion LIMIT_110_0;
    public static final ProtocolVersion LIMIT_150_0;
    public static final ProtocolVersion LIMIT_200_0;
    public static final Set ALL;

    static {
        ProtocolVersion protocolVersion = new ProtocolVersion(10, 0);
        LIMIT_10_0 = protocolVersion;
        LIMIT_20_0 = new ProtocolVersion(20, 0);
        LIMIT_30_0 = new ProtocolVersion(30, 0);
        LIMIT_50_0 = new ProtocolVersion(50, 0);
        LIMIT_100_0 = new ProtocolVersion(100, 0);
        LIMIT_110_0 = new ProtocolVersion(110, 0);
        LIMIT_150_0 = new ProtocolVersion(150, 0);
        LIMIT_200_0 = new ProtocolVersion(200, 0);
        // All eight public versions. The array lists 110 before 100.
        ALL = ListUtil.setOf(new ProtocolVersion[]{protocolVersion, LIMIT_20_0, LIMIT_30_0, LIMIT_50_0, LIMIT_110_0, LIMIT_100_0, LIMIT_150_0, LIMIT_200_0});
    }

    // Message types of the connection itself (minor 0): the handshake, the keep-alive ping and the
    // service's end of session. The generic types 100 to 200 exist under every minor: requests of
    // ErrorResponder types turn off the first two, and the last two are built in mode 2.
    public static final ProtocolVersion PROPERTIES = LIMIT_10_0;
    public static final ProtocolVersion PING = LIMIT_20_0;
    public static final ProtocolVersion pingProtocol = PING;
    public static final ProtocolVersion protocolLimit = LIMIT_30_0;
    public static final ProtocolVersion PRIMARY_LIMIT = LIMIT_100_0;
    public static final ProtocolVersion SECONDARY_LIMIT = LIMIT_110_0;
    public static final ProtocolVersion ALTERNATE_FIRST = LIMIT_150_0;
    public static final ProtocolVersion ALTERNATE_SECOND = LIMIT_200_0;

    @Override
    public final Set values() {
        return ALL;
    }
}
