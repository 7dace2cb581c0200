/*
 * Rebuilds parcelled objects of one of six kinds (5 to 9 and 12), fixed when the creator is made.
 * createFromParcel and newArray switch on the same kind, so each instance serves a single class
 * for both single objects and arrays. Any other kind makes either method throw
 * IllegalStateException.
 */
package androidx.fragment.app;

import android.os.Parcel;
import android.os.Parcelable;

import app.imagepicker.SourceButton;
import app.pos.proxy.ErrorInfo;
import app.pos.proxy.EventInfo;
import app.pos.proxy.ObjectValue;
import app.pos.proxy.OutputInfo;
import app.pos.proxy.StatusInfo;

/**
 * The Parcelable creator of several classes; the kind picks the class. Each one is read back in
 * the order of its writeToParcel.
 */
public final class b_2 implements Parcelable.Creator {

    /**
     * Chosen once per creator instance; it must match a case in both switches.
     */
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        switch (this.kind) {
            // EventInfo reads two ints, then its nested ObjectValue reads the rest of its fields
            // from the same parcel, so these reads must stay in this order.
            case 5: {
                EventInfo info = new EventInfo();
                info.eventNumber = in.readInt();
                info.data = in.readInt();
                info.object = new ObjectValue();
                info.object.readFromParcel(in);
                return info;
            }
            case 6: {
                // The four ints come back in this order: error code, extended code, locus,
                // response.
                ErrorInfo info = new ErrorInfo();
                info.errorCode = in.readInt();
                info.errorCodeExtended = in.readInt();
                info.errorLocus = in.readInt();
                info.response = in.readInt();
                return info;
            }
            case 7: {
                ObjectValue value = new ObjectValue();
                value.readFromParcel(in);
                return value;
            }
            case 8: {
                OutputInfo info = new OutputInfo();
                info.outputId = in.readInt();
                return info;
            }
            case 9: {
                StatusInfo info = new StatusInfo();
                info.status = in.readInt();
                return info;
            }
            // SourceButton reads its own fields through its Parcel constructor.
            case 12:
                return new SourceButton(in);
            default:
                throw new IllegalStateException("No parcelable of kind " + this.kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        // The array types match createFromParcel kind for kind, so each typed array can hold the
        // objects that kind makes.
        switch (this.kind) {
            case 5:
                return new EventInfo[size];
            case 6:
                return new ErrorInfo[size];
            case 7:
                return new ObjectValue[size];
            case 8:
                return new OutputInfo[size];
            case 9:
                return new StatusInfo[size];
            case 12:
                return new SourceButton[size];
            default:
                throw new IllegalStateException("No parcelable of kind " + this.kind);
        }
    }
}
