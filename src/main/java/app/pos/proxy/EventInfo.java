/*
 * Parcelable event record of two ints followed by an ObjectValue.
 */
package app.pos.proxy;

import android.os.Parcel;
import android.os.Parcelable;

public final class EventInfo implements Parcelable {

	public static final Parcelable.Creator<EventInfo> CREATOR = new androidx.fragment.app.b_2(5);

	public int eventNumber;
	public int data;
	public ObjectValue object;

    @Override
	public String toString()
	{
		return "eventNumber : " + eventNumber + ", data : " + data + ", object : " + object;
	}

    @Override
	public int describeContents()
    {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(eventNumber);
        dest.writeInt(data);
        // The ObjectValue's tagged layout is written inline after the two ints with no null
        // marker, so object must be set before writing.
        object.writeToParcel(dest, flags);
    }
}
