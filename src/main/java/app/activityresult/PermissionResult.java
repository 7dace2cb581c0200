/*
 * Carries an activity's result code and returned Intent through a Parcel, writing a 0/1 presence
 * flag before the optional Intent so that a null Intent survives the round trip.
 */
package app.activityresult;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of an activity started for a result: its result code and the returned data.
 */
public final class PermissionResult implements Parcelable {
    public final int resultCode;
    public final Intent data;

    public PermissionResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the code, then the flag, then the Intent
     * only when the flag is 1; a flag of 0 gives null data.
     */
    public PermissionResult(Parcel in) {
        this.resultCode = in.readInt();
        this.data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        // Without this flag the reader could not tell whether Intent bytes follow.
        dest.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(dest, flags);
        }
    }

    public static final Creator<PermissionResult> CREATOR = new Creator<PermissionResult>() {
        @Override
        public PermissionResult createFromParcel(Parcel in) {
            return new PermissionResult(in);
        }

        @Override
        public PermissionResult[] newArray(int size) {
            return new PermissionResult[size];
        }
    };

    @Override
    public String toString() {
        return "PermissionResult{resultCode=" + resultCode + ", data=" + data + "}";
    }
}
