/*
 * Carries one value of any type across a Parcel, with its own tagged layout for two-dimensional
 * primitive and String arrays. writeToParcel gives each of the six 2-D array kinds a negative tag
 * and writes the tag, the outer length and every row. Any other value goes through
 * Parcel.writeValue, and if that throws, only its class name is written under its own tag.
 * readFromParcel reverses this, rebuilding arrays row by row with length checks and passing other
 * tags to readValue.
 */
package app.pos.proxy;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class ObjectValue implements Parcelable {

	public static final Parcelable.Creator<ObjectValue> CREATOR = new androidx.fragment.app.b_2(7);

	/**
	 * Negative tags mark this class's own layouts; each array tag is followed by an outer count
	 * and that many inner arrays.
	 */
	private static final int TYPE_BOOLEAN_ARRAY = -23; /*0xFFFFFFE9*/
	private static final int TYPE_BYTE_ARRAY = -13; /*0xFFFFFFF3*/
	/**
	 * Marks a value that writeValue could not write; only its class name follows the tag.
	 */
	private static final int TYPE_CLASS_MAYBE_PARCELABLE = -17; /*0xFFFFFFEF*/
	private static final int TYPE_DOUBLE_ARRAY = -28; /*0xFFFFFFE4*/
	private static final int TYPE_INT_ARRAY = -18; /*0xFFFFFFEE*/
	private static final int TYPE_LONG_ARRAY = -19; /*0xFFFFFFED*/
	private static final int TYPE_STRING_ARRAY = -14; /*0xFFFFFFF2*/

	/**
	 * Holds the decoded or to-be-written object; after reading a class-name tag it is that name as
	 * a String, not an instance.
	 */
	public Object value;

	/**
	 * Throws BadParcelableException for a negative count or one larger than the bytes left to
	 * read. For example, count 5 with 4 bytes available throws, while count 3 with 12 bytes
	 * passes.
	 */
	private static int checkedLength(Parcel in, int count)
    {
        if( count < 0 || count > in.dataAvail() )
        {
            throw new BadParcelableException("Invalid array length " + count);
        }
        return count;
    }

	public void readFromParcel(Parcel in)
    {
        int tmpInt;
        int type;
        int length;
        int saved;

        // Remembered so the default branch can rewind and let readValue see the tag itself.
        saved = in.dataPosition();
        type = in.readInt();
        if( type == TYPE_CLASS_MAYBE_PARCELABLE )
        {
            value = in.readString();
            return;
        }
        // When this length is zero or negative no branch runs, value keeps whatever it held
        // before, and the parcel stays just past the length.
        length = in.readInt();
        if( length > 0 )
        {
            switch( type )
            {
                case TYPE_BOOLEAN_ARRAY:
                    value = new boolean[checkedLength(in, length)][];
                    for ( int i = 0; i < length; i++ )
                    {
                        // Each row's length is peeked and checked here, the row is allocated at
                        // that size, and the position then rewinds. This lets readBooleanArray
                        // read the length again and fill an array of matching size. A null row,
                        // written as length -1, fails the check.
                        tmpInt = in.dataPosition();
                        int inner_len = checkedLength(in, in.readInt());
                        ((boolean[][])value)[i] = new boolean[inner_len];
                        in.setDataPosition(tmpInt);
                        in.readBooleanArray(((boolean[][])value)[i]);
                    }
                    return;
                case TYPE_BYTE_ARRAY:
                    value = new byte[checkedLength(in, length)][];
                    for ( int i = 0; i < length; i++ )
                    {
                        tmpInt = in.dataPosition();
                        int inner_len = checkedLength(in, in.readInt());
                        ((byte[][])value)[i] = new byte[inner_len];
                        in.setDataPosition(tmpInt);
                        in.readByteArray(((byte[][])value)[i]);
                    }
                    return;
                case TYPE_DOUBLE_ARRAY:
                    value = new double[checkedLength(in, length)][];
                    for ( int i = 0; i < length; i++ )
                    {
                        tmpInt = in.dataPosition();
                        int inner_len = checkedLength(in, in.readInt());
                        ((double[][])value)[i] = new double[inner_len];
                        in.setDataPosition(tmpInt);
                        in.readDoubleArray(((double[][])value)[i]);
                    }
                    return;
                case TYPE_LONG_ARRAY:
                    value = new long[checkedLength(in, length)][];
                    for ( int i = 0; i < length; i++ )
                    {
                        tmpInt = in.dataPosition();
                        int inner_len = checkedLength(in, in.readInt());
                        ((long[][])value)[i] = new long[inner_len];
                        in.setDataPosition(tmpInt);
                        in.readLongArray(((long[][])value)[i]);
                    }
                    return;
                case TYPE_INT_ARRAY:
                    value = new int[checkedLength(in, length)][];
                    for ( int i = 0; i < length; i++ )
                    {
                        tmpInt = in.dataPosition();
                        int inner_len = checkedLength(in, in.readInt());
                        ((int[][])value)[i] = new int[inner_len];
                        in.setDataPosition(tmpInt);
                        in.readIntArray(((int[][])value)[i]);
                    }
                    return;
                case TYPE_STRING_ARRAY:
                    value = new String[checkedLength(in, length)][];
                    for ( int i = 0; i < length; i++ )
                    {
                        tmpInt = in.dataPosition();
                        int inner_len = checkedLength(in, in.readInt());
                        ((String[][])value)[i] = new String[inner_len];
                        in.setDataPosition(tmpInt);
                        in.readStringArray(((String[][])value)[i]);
                    }
                    return;
                default:
                    try
                    {
                        // Rewinds to saved so readValue reads the tag that writeValue wrote; it is
                        // called with a null class loader.
                        in.setDataPosition(saved);
                        value = in.readValue(null);
                        return;
                    }
                    catch( RuntimeException e ) { }
                    // If readValue throws, the position goes back to saved and value is left
                    // unchanged, so no data counts as consumed.
                    in.setDataPosition(saved);
            }
        }
    }

    @Override
	public int describeContents()
    {
        return 0;
    }

    @Override
	public String toString()
	{
		return "Object:" + value.getClass().getName();
	}

    @Override
	public void writeToParcel(Parcel dest, int flags)
    {
        int size;

        // can access value in arrays directly
        if( value instanceof boolean[][] )
        {
            // Each row goes through the matching Parcel array writer, which writes the row length
            // first. For example, {{true},{false,true}} writes -23, 2, then rows of length 1 and
            // 2.
            dest.writeInt(TYPE_BOOLEAN_ARRAY);
            size = ((boolean[][])value).length;
            dest.writeInt(size);
            for ( int i=0; i<size; i++ )
            {
                dest.writeBooleanArray(((boolean[][])value)[i]);
            }
        }
        else if( value instanceof byte[][] )
        {
            dest.writeInt(TYPE_BYTE_ARRAY);
            size = ((byte[][])value).length;
            dest.writeInt(size);
            for ( int i=0; i<size; i++ )
            {
                dest.writeByteArray(((byte[][])value)[i]);
            }
        }
        else if( value instanceof String[][] )
        {
            dest.writeInt(TYPE_STRING_ARRAY);
            size = ((String[][])value).length;
            dest.writeInt(size);
            for ( int i=0; i<size; i++ )
            {
                dest.writeStringArray(((String[][])value)[i]);
            }
        }
        else if( value instanceof int[][] )
        {
            dest.writeInt(TYPE_INT_ARRAY);
            size = ((int[][])value).length;
            dest.writeInt(size);
            for ( int i=0; i<size; i++ )
            {
                dest.writeIntArray(((int[][])value)[i]);
            }
        }
        else if( value instanceof long[][] )
        {
            dest.writeInt(TYPE_LONG_ARRAY);
            size = ((long[][])value).length;
            dest.writeInt(size);
            for ( int i=0; i<size; i++ )
            {
                dest.writeLongArray(((long[][])value)[i]);
            }
        }
        else if( value instanceof double[][] )
        {
            dest.writeInt(TYPE_DOUBLE_ARRAY);
            size = ((double[][])value).length;
            dest.writeInt(size);
            for ( int i=0; i<size; i++ )
            {
                dest.writeDoubleArray(((double[][])value)[i]);
            }
        }
        else
        // fallback (handles basic types and parcelables, among other things)
        {
            try
            {
                // Parcel.writeValue covers the types it knows, such as boxed primitives, Strings
                // and Parcelables, and throws a RuntimeException for others, which sends control
                // to the class-name path.
                dest.writeValue(value);
                return;
            }
            catch( RuntimeException e ) { }

            // if this fails maybe it's a class that's not parcelable
            dest.writeInt(TYPE_CLASS_MAYBE_PARCELABLE);
            // Only the runtime class name is sent; readFromParcel stores that String in value, so
            // the object itself does not cross.
            dest.writeString(value.getClass().getName());
        }
    }
}
