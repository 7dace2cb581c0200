/*
 * Holds one of four backings chosen by the constructor: a byte grid addressed by column and row
 * and printable as 0/1 text, a byte array read as a big-endian bit stream, a 256-slot BitBuffer
 * table, or a StartupTask. The two int fields change meaning with the backing, so each accessor
 * casts data and works only on the matching one.
 */
package bitbuffer;

import app.startup.StartupTask;

public final class BitBuffer
	{
	/**
	 * Backing store.<br>
	 * byte[height][width] for a grid, byte[] for bit reading,
	 * BitBuffer[256] or a StartupTask otherwise.
	 */
	public final Object data;

	/**
	 * <ul>
	 * <li>grid (byte[][]): width of each row</li>
	 * <li>bit reading: current byte index</li>
	 * </ul>
	 */
	public int byteIndex;

	/**
	 * <ul>
	 * <li>grid: number of rows</li>
	 * <li>bit reading: bit offset within the current byte</li>
	 * </ul>
	 */
	public int bitOffset;

	public final int kind;

	public BitBuffer(final int width, final int count, final int kind)
		{
		this.kind = kind;

		// Any kind other than 2 builds a grid of count rows by width columns; kind 2 keeps no data
		// and stores count modulo 8, with 0 mapped to 8, so the offset lies in 1..8.
		switch (kind)
			{
			default:
				this.data = new byte[count][width];
				this.byteIndex = width;
				this.bitOffset = count;
				break;

			case 2:
				this.data = null;
				this.byteIndex = width;
				this.bitOffset = count & 7;
				if (this.bitOffset == 0)
					this.bitOffset = 8;
				break;
			}
		}

	/**
	 * Bits left after the current position; for example, 4 bytes with byteIndex 1 and bitOffset 3
	 * give 3*8-3 = 21.
	 */
	public int remainingBits()
		{
		return (((byte[])data).length - byteIndex) * 8 - bitOffset;
		}

	public byte getByte(final int w, final int h)
		{
		return ((byte[][])data)[(h)][(w)];
		}

	public int readBits(int bits)
		{
		byte[] array = (byte[])data;
		int bitsLeft, j, value, shift2, shift = 0, value2 = 0;
		int mask;

		if (bits <= 0 || bits > 32 || bits > remainingBits())
			throw new IllegalArgumentException(String.valueOf(bits));

		// Finish the partly read byte first, taking bits from its high end downward; e.g.
		// bitOffset 6 with bits 5 takes the low 2 bits, then moves on to the next byte.
		if (bitOffset > 0)
			{
			bitsLeft = 8 - bitOffset;
			if (bits < bitsLeft)
				bitsLeft = bits;
			shift2 = (8 - bitOffset) - bitsLeft;
			mask = (255 >> (8 - bitsLeft)) << shift2;
			value2 = (mask & array[byteIndex]) >> shift2;
			bits -= bitsLeft;
			bitOffset += bitsLeft;
			if (bitOffset == 8)
				{
				bitOffset = 0;
				byteIndex++;
				}
			}

		if (bits > 0)
			{
			while (bits >= 8)
				{
				value2 <<= 8;
				value2 |= (int) array[byteIndex] & 0xff;
				byteIndex++;
				bits -= 8;
				}

			// Leftover bits come from the top of the next byte and are appended below the value so
			// far; bitOffset records how many were consumed.
			if (bits > 0)
				{
				shift = 8 - bits;
				mask = (255 >> shift) << shift;
				j = array[byteIndex] & mask;
				value = value2 << bits;
				value |= (j >> shift);
				bitOffset += bits;
				value2 = value;
				}
			}

		return value2;
		}

	/**
	 * Store value in the grid at column w of row h
	 */
	public void setByte(final int w, final int h, final int value)
		{
		((byte[][])data)[h][w] = (byte)value;
		}

	public void setBit(final int w, final int h, final boolean value)
		{
		((byte[][])data)[h][w] = value ? (byte)1 : (byte)0;
		}

	@Override
	public String toString()
		{
		switch (kind)
			{
			case 0:
				{
				byte[] array;
				int width, height;
				byte value;
				width = byteIndex;
				height = bitOffset;
				int max = width * 2 * (height);
				StringBuilder buffer = new StringBuilder(max+2);
				for (int y = 0; y < (height); y++)
					{
					array = ((byte[][])data)[y];
					for (int x = 0; x < (width); x++)
						{
						value = array[(x)];
						// Cells 0 and 1 print as digits and any other value prints as blank, so
						// each cell is two characters wide.
						switch (value)
							{
							case 0:
								buffer.append(" 0");
								break;
							case 1:
								buffer.append(" 1");
								break;
							default:
								buffer.append("  ");
							}
						}
					buffer.append('\n');
					}
				return buffer.toString();
				}
			default:
				return super.toString();
			}
		}

	public BitBuffer(byte[] bytes)
		{
		kind = 1;

		data = bytes;
		}

	public BitBuffer()
		{
		kind = 2;

		data = new BitBuffer[256];
		byteIndex = 0;
		bitOffset = 0;
		}

	public BitBuffer(StartupTask startupTask)
		{
		kind = 3;

		this.data = startupTask;
		byteIndex = 1;
		bitOffset = 0;
		}
	}
