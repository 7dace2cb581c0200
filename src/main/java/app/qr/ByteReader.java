package app.qr;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads from a byte array, with {@code peekByte(int offset)} to look ahead
 * without moving. Byte order is BigEndian.
 *
 */
public class ByteReader
{
	/**
	 * The array passed to a constructor is kept as it is, not copied. Position is public and may
	 * be set from outside between reads.
	 */
	public final byte[] data;
	public       int   position;

	public ByteReader
	(
        final int length
    )
	{
		// A buffer of the given length, all zero bytes.
		data = new byte[length];
		position = 0;
	}

    public ByteReader
	(
        final byte[] data
    )
	{
		position = 0;
		this.data = data;
	}


    public ByteReader
	(
        final int position  ,
        final byte[] data
    )
	{
		this.position = position;
		this.data = data;
	}

    // get the value at {@code offset} from the current position without moving
    // call for example peekByte(1) to get the unsigned byte after the current one
    public int peekByte
    (
            final int offset
    ) throws EOFException
    {
        int a = -1;
        try
        {
            // An index before the start or past the end throws and leaves a at -1, which becomes
            // EOFException. A successful read is always 0 to 255 after the mask.
            a = data [ position + offset ] & 0xff;
        }
        catch (final RuntimeException ignored)
        {
        }
        if (a < 0)
            throw new EOFException();
        return a;
    }

    /**
     * At the end this returns -1 instead of throwing, and position does not move, so callers must
     * test for a negative result.
     */
    public int readUnsignedByte()
	{
		try
		{
			final var a = data [ position ] & 0xff;
			position++;
			return a;
		}
		catch (final RuntimeException ignored)
		{
			return -1;
		}
	}

    /**
     * read the byte at the current position and increment current position (skip this
     * byte); the position stays where it is when there is no byte left
     */
    public void skipByte()
    {
        try
        {
            // Reading the byte makes an out-of-range position throw before the increment, so
            // position never moves past the end.
            final byte skipped = data [ position ];
            position++;
        }
        catch (final RuntimeException ignored)
        {
        }
    }

    public byte[] readBytes
    (
            final int length // number of bytes to read starting from current position
    ) throws IOException
    {
        if ( length < 0 )
            throw new IOException( "length is negative" );

        // Written as a subtraction so that a large length cannot overflow position + length.
        if (data.length - position < length)
            throw new EOFException();
        var ret = new byte[length];
        System.arraycopy(data, position, ret, 0, length);
        position += length;
        return ret;
    }

    public int readInt() throws EOFException
    {
        var a = readUnsignedByte();
        var b = readUnsignedByte();
        var c = readUnsignedByte();
        var d = readUnsignedByte();
        // Any -1 sets the sign bit of the OR, so one test covers all four reads. Bytes read before
        // the end stay consumed.
        if ((a | b | c | d) < 0)
            throw new EOFException();
        // Big-endian: bytes 12 34 56 78 (hex) give 0x12345678.
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    public int readUnsignedByteChecked() throws EOFException
    {
        var ret = readUnsignedByte();
        if (ret < 0)
            throw new EOFException();
        else
            return ret;
    }

    public int readUnsignedShort() throws EOFException
    {
        var a = readUnsignedByte();
        var b = readUnsignedByte();
        if ((a | b) < 0)
            throw new EOFException();
        // Bytes 0x01, 0x02 give 258.
        return (a << 8) | b;
    }
}
