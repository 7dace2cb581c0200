/*
 * Holds the two String keys of a negotiation request, its id and its info, built once when the
 * class loads.
 */
package app.keys;


import app.network.CommonUtils;

/**
 * Bundle keys of a negotiation request.
 */
public final class BaseTimer {

    public static final HashedKey ID = CommonUtils.createUniqueKey("negotiationId", null, String.class);
    public static final HashedKey INFO = CommonUtils.createUniqueKey("negotiationInfo", null, String.class);

    private BaseTimer() {
    }
}
