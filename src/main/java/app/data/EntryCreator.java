/*
 * Rebuilds a Version from a parcel by reading major, minor, tag and build in the order
 * Version.writeToParcel writes them. A null tag becomes an empty string.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class EntryCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int readInt = parcel.readInt();
        int readInt2 = parcel.readInt();
        String readString = parcel.readString();
        if (readString == null) {
            readString = "";
        }
        // The third int is the build. It is read after the tag because the writer puts the tag
        // before the build.
        return new Version(readInt, readInt2, parcel.readInt(), readString);
    }

    public final Object[] newArray(int i) {
        return new Version[i];
    }
}
