/*
 * A version made of major, minor, a text tag and a build number. It sorts by major, then minor,
 * then an integer sort key derived from the tag. equals and hashCode use major, minor and tag, and
 * ignore build. Two lazy values built from VersionValue give the sort key and the
 * "major.minor[.tag]" text that toString returns. It travels through Parcels, with EntryCreator
 * rebuilding it.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import base.LazyMode;
import base.LazyValue;
import support.types.ObjectUtils;
import app.ui.helpers.AppUtils;

public final class Version implements Comparable, Parcelable {
    /**
     * Android looks up a static field named CREATOR to rebuild Parcelable objects.
     */
    public static final EntryCreator CREATOR = new EntryCreator();
    public final int major;
    public final int minor;
    public final String tag;
    public final int build;
    /**
     * A lazy holder whose value is the Integer computed by VersionValue kind 0.
     */
    public final Object sortKey;
    /**
     * A lazy holder whose value is the display String computed by VersionValue kind 1.
     */
    public final Object label;
    /** The same lazy text as label. */
    public final Object displayName;

    public final int compareVersion(Version version) {
        int signum = Integer.signum(major - version.major);
        if (signum != 0) {
            return signum;
        }
        signum = Integer.signum(minor - version.minor);
        // The sort keys are compared last. Example: 1.2 with key 7 against 1.2 with key 10 gives
        // signum(-3), which is -1. Equal keys return 0 even when the tags differ, while equals
        // still reports such versions as different.
        return signum != 0 ? signum : Integer.signum(((Number) ((LazyValue) sortKey).getValue()).intValue() - ((Number) ((LazyValue) version.sortKey).getValue()).intValue());
    }

    public final int compareTo(Object obj) {
        return compareVersion((Version) obj);
    }

    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Version)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Version version = (Version) obj;
        // The build number takes no part in equality.
        if (major == version.major && minor == version.minor && ObjectUtils.equal(tag, version.tag)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return Objects.hash(Integer.valueOf(major), Integer.valueOf(minor), tag);
    }

    public final String toString() {
        return (String) ((LazyValue) label).getValue();
    }

    /**
     * The write order must match the read order in EntryCreator.createFromParcel: major, minor,
     * tag, build.
     */
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(major);
        parcel.writeInt(minor);
        parcel.writeString(tag);
        parcel.writeInt(build);
    }

    public Version(int i, int i2, int i3, String str) {
        this.major = i;
        this.minor = i2;
        this.tag = str;
        this.build = i3;
        // The VersionValue objects keep a reference to this version and read its major, minor and
        // tag fields when called.
        this.sortKey = AppUtils.createLazyByMode(LazyMode.NONE, new VersionValue(this, 0));
        this.label = AppUtils.createLazyByMode(LazyMode.NONE, new VersionValue(this, 1));
        this.displayName = this.label;
    }
}
