/*
 * Parcelable wrapper around one status int; writeToParcel emits just that int, and toString prints
 * it after a status label.
 */
package app.pos.proxy;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusInfo implements Parcelable {

	public static final Parcelable.Creator<StatusInfo> CREATOR = new androidx.fragment.app.b_2(9);

	public int status;

    @Override
	public String toString()
	{
		return "status : " + status;
	}

    @Override
	public int describeContents()
    {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(status);
    }
}
