/*
 * Parcelable bundle of four error ints, written as errorCode, errorCodeExtended, errorLocus and
 * response in that order.
 */
package app.pos.proxy;

import android.os.Parcel;
import android.os.Parcelable;

public final class ErrorInfo implements Parcelable {

	public static final Parcelable.Creator<ErrorInfo> CREATOR = new androidx.fragment.app.b_2(6);

	public int errorCode;
	public int errorCodeExtended;
	public int errorLocus;
	public int response;

    @Override
	public String toString()
	{
		return "errorCode : " + errorCode + ", errorCodeExtended : " + errorCodeExtended + ", errorLocus : " + errorLocus + ", Response : " + response;
	}

    @Override
	public int describeContents()
    {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags)
    {
        // Any reader must take the four ints back in this same order, since no field names are
        // written.
        dest.writeInt(errorCode);
        dest.writeInt(errorCodeExtended);
        dest.writeInt(errorLocus);
        dest.writeInt(response);
    }
}
