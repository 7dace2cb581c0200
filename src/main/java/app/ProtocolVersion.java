package app;

import app.ui.helpers.AppUtils;
import base.LazyMode;
import base.LazyValue;

@SuppressWarnings("ValueClass")
public final class ProtocolVersion {
    public final int major;

    public final int minor;

    public final Object label;

    public ProtocolVersion(final int major, final int minor) {
        this.major = major;
        this.minor = minor;
        label = AppUtils.create(LazyMode.NONE, () -> toString(major, minor));
    }

    public static ProtocolVersion withMinor(final ProtocolVersion withMinor, final int minor) {
        return new ProtocolVersion(withMinor.major, minor);
    }

    private static String toString(int major, int minor) {
        return major + ":" + minor;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof ProtocolVersion) {
            ProtocolVersion that = (ProtocolVersion) other;
            return major == that.major && minor == that.minor;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(major) * 31;
        return Integer.hashCode(minor) + hash;
    }

    @Override
    public final String toString() {
        return (String) ((LazyValue) label).getValue();
    }
}
