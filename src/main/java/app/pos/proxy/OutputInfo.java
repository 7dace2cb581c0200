/*
 * Parcelable wrapper around one output id, written to the parcel as a single int with nothing
 * else, and printed by toString after its label.
 */
package app.pos.proxy;

import android.os.Parcel;
import android.os.Parcelable;

public final class OutputInfo implements Parcelable {

	public static final Parcelable.Creator<OutputInfo> CREATOR = new androidx.fragment.app.b_2(8);

	public int outputId;

    @Override
	public String toString()
	{
		return "outputID : " + outputId;
	}

    @Override
	public int describeContents()
    {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags)
    {
    	dest.writeInt(outputId);
    }
}
