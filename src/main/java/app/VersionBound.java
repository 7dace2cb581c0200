package app;

import logging.ExceptionLogger;

@SuppressWarnings({"ValueClass", "LineLength", "MagicNumber"})
public final class VersionBound {

    public final int limit;


    public final boolean inclusive;

    public VersionBound(final int limit, final boolean inclusive) {
        this.limit = limit;
        this.inclusive = inclusive;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (other instanceof VersionBound) {
            VersionBound that = (VersionBound) other;
            return limit == that.limit && inclusive == that.inclusive;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return 31 * Integer.hashCode(limit) + (inclusive ? 1 : 0);
    }

    @Override
    public final String toString() {
        if (inclusive) {
            return ExceptionLogger.wrapWithline(limit, "<=");
        }
        return "" + limit + "=>";
    }
}
