package app;

public final class VersionNumber implements Comparable {

    public final int majorPart;

    public final int minorPart;

    public VersionNumber(final int a, final int b) {
        this.majorPart = a;
        this.minorPart = b;
    }

    public final int compareVersion(final VersionNumber newProtocol) {
        int code = (Integer.signum(minorPart - newProtocol.minorPart));
        if (code != 0) return code;
        return (Integer.signum(majorPart - newProtocol.majorPart));
    }

    @Override
    public final int compareTo(final Object other) {
        return compareVersion((VersionNumber) other);
    }


    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof VersionNumber)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        var other = (VersionNumber) o;
        var secondComponent = other.minorPart;
        return minorPart == secondComponent &&
                majorPart == other.majorPart;
    }

    @Override
    public final int hashCode() {
        return minorPart * majorPart;
    }

    @Override
    public final String toString() {
        return (minorPart + "." + majorPart);
    }
}
