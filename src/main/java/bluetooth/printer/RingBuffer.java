/*
 * Fixed 64 KiB circular store for received bytes. write appends under lock and advances writeIndex
 * modulo the buffer length, while copyToRingBuffer also keeps an 8-byte header holding a wrap
 * counter and the write position. readSegment compares that header with one the caller kept and
 * returns every byte written since, prefixed with the current header for the caller to pass in
 * next time. getReadable gives the unread count for two separate read indices.
 */
package bluetooth.printer;

import app.settings.FileLogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <H1>RingBuffer class</H1>
 * <p>
 * Buffer stores received data.
 * </p>
 */
public final class RingBuffer {
	public final Object lock = new Object();
	/**
	 * Every index and header position is taken modulo this length of 65536.
	 */
	public final byte buffer[] = new byte[65536];
	public int writeIndex = 0; // index for write
	public int readIndex = 0; // index for read when not polling
	/**
	 * Two readers keep independent positions, each paired with its own wrap flag.
	 */
	public int altReadIndex = 0; // index for read to polling
	/**
	 * Both wrap flags are set when a write runs past the end; no method in this class clears them.
	 */
	public boolean wrapped = false;
	public boolean wrappedRead = false;
	/**
	 * Bytes 0 to 3 hold the wrap counter and bytes 4 to 7 the write position, both big-endian ints
	 * as ByteBuffer writes them.
	 */
	public final byte[] header = new byte[8];

	/**
	 * Copy from received data to internal Ring Buffer
	 * 
	 * 
	 * @param data
	 */
	public void copyToRingBuffer(byte[] data) {
		// Precondition: called under lock, which write provides. An exact fit to the end also
		// takes the split path, copying zero bytes to the front and setting the wrap flags.
		if ((writeIndex + data.length) < buffer.length) {
			System.arraycopy(data, 0, buffer, writeIndex, data.length);
		}
		else {
			// Split example: writeIndex 65000 and 1000 bytes put 536 bytes at the end and the
			// remaining 464 at index 0.
			System.arraycopy(data, 0, buffer, writeIndex, buffer.length
					- writeIndex);
			System.arraycopy(data, buffer.length - writeIndex, buffer, 0, data.length
					- (buffer.length - writeIndex));
			wrapped = true;
			wrappedRead = true;
		}

		byte[] wrappt = Arrays.copyOfRange(header, 0, 4);
		byte[] counts = Arrays.copyOfRange(header, 4, 8);

		int wrappd = ByteBuffer.wrap(wrappt).getInt();
		int count = ByteBuffer.wrap(counts).getInt();

		// Example: position 65000 plus 1000 bytes gives 66000, so the counter rises by 66000 /
		// 65536 = 1 and the position becomes 464.
		if (count + data.length >= buffer.length) {
			// The counter rolls past 255 by subtracting 256, so 255 plus one wrap becomes 0.
			if ((count + data.length) / buffer.length
					+ wrappd>255) {
				wrappd = (count + data.length) / buffer.length
						+ wrappd - 256;
			}
			else {
				wrappd = (count + data.length) / buffer.length
						+ wrappd;
			}
			count = count + data.length - buffer.length;
		}
		else {
			count = count + data.length;
		}

		byte[] wrappt_data = ByteBuffer.allocate(4).putInt(wrappd).array();
		byte[] counts_data = ByteBuffer.allocate(4).putInt(count).array();
		System.arraycopy(wrappt_data, 0, header, 0, wrappt_data.length);
		System.arraycopy(counts_data, 0, header, wrappt_data.length,
				counts_data.length);

		FileLogger.writeLog(1, "RingBuffer", String.format(
				"copyToRingBuffer size %d bytes", data.length), null);
	}

	/**
	 * Get data size which haven't read
	 * 
	 * @param isPollng
	 *             false: read index for non-polling reads, true: read index for polling
	 * @return readbale data size
	 */
	public int getReadable(boolean isPollng) {
		int readable = 0;
		synchronized (lock) {
			int index;

			if (isPollng) {
				index = altReadIndex;
			}
			else {
				index = readIndex;
			}

			// Unread bytes are the write position minus the reader's index, plus the buffer length
			// once the reader's wrap flag is set: wrapped, writeIndex 464 and readIndex 65000 give
			// 464 + 65536 - 65000 = 1000.
			readable = ((isPollng ? !wrappedRead : !wrapped) ? writeIndex
					: writeIndex + buffer.length) - index;

			FileLogger.writeLog(2, "RingBuffer", String.format(
					"getreadable size %d bytes", readable), null);
		}
		return readable;
	}

	/**
	 * read all unread data
	 *
	 * @return read data
	 */
	public byte[] readSegment(byte[] t) {
		synchronized (lock) {
			int mHeaderwrappt = ByteBuffer.wrap(
					Arrays.copyOfRange(header, 0, 4)).getInt();
			int mHeadercount = ByteBuffer.wrap(
					Arrays.copyOfRange(header, 4, 8)).getInt();
			int wrappt = ByteBuffer.wrap(Arrays.copyOfRange(t, 0, 4)).getInt();
			int count = ByteBuffer.wrap(Arrays.copyOfRange(t, 4, 8)).getInt();
			// sub is how many laps the writer has made since the caller's header.
			int sub = mHeaderwrappt - wrappt;
			boolean _wrapped = false;
			boolean _kwrapped = false;

			if (sub != 0) {
				// One lap apart: if the caller's position is at or behind the current one, the
				// writer has overrun a full buffer; otherwise only the tail and the front are new.
				if (sub == 1) {
					if ((count - mHeadercount) <= 0) {
						_wrapped = true;
						_kwrapped = true;
					}
					else {
						_wrapped = true;
					}
				}
				else if (sub >= 2) {
					// Two or more laps behind: the whole buffer is returned.
					_wrapped = true;
					_kwrapped = true;
				}
				else if (sub >= 0) {
					_wrapped = false;
					_kwrapped = false;
				}
				else {
					// A negative difference means the counter rolled over; caller 255 and current
					// 0 give sub 0 here, handled like one lap by comparing positions.
					sub = 255 - wrappt + mHeaderwrappt;
					if (sub != 0) {
						if (sub >= 1) {
							_wrapped = true;
							_kwrapped = true;
						}
						else {
							_wrapped = false;
							_kwrapped = false;
						}
					}
					else {
						if ((count - mHeadercount) <= 0) {
							_wrapped = true;
							_kwrapped = true;
						}
						else {
							_wrapped = true;
						}
					}
				}
			}

			// Nothing new has been written: the caller gets back a copy of its own header with no
			// data.
			if (mHeadercount == count && !_wrapped) {
				byte send[] = new byte[t.length];
				System.arraycopy(t, 0, send, 0, t.length);
				return send;
			}

			int size = 0;
			if (!_wrapped) {
				size = mHeadercount - count;
			}
			else {
				// One-lap example: caller at 65000, writer at 464 gives 65536 - 65000 + 464 = 1000
				// bytes, the tail first and then the front.
				if (_wrapped && !_kwrapped) {
					size = buffer.length - count + mHeadercount;
				}
				else if (_kwrapped) {
					// A full overrun returns all 65536 bytes, oldest first, starting at the
					// current write position.
					int end_size = buffer.length - mHeadercount;
					size = end_size + mHeadercount;
				}
			}

			// create byte array for data
			byte[] data = new byte[size];
			if (!_wrapped) {
				System
						.arraycopy(buffer, count, data, 0,
								size);
			}
			else {
				if (_wrapped && !_kwrapped) {
					System.arraycopy(buffer, count, data, 0, buffer.length
							- count);
					System.arraycopy(buffer, 0, data, (buffer.length - count),
							mHeadercount);

				}
				else if (_kwrapped) {
					int end_size = buffer.length - mHeadercount;
					System.arraycopy(this.buffer, mHeadercount, data, 0,
							end_size);
					System.arraycopy(this.buffer, 0, data, end_size,
							mHeadercount);
				}

			}
			// The current header comes first, so the caller keeps these 8 bytes as its t for the
			// next call.
			byte send[] = new byte[header.length + data.length];
			System.arraycopy(header, 0, send, 0, header.length);
			System.arraycopy(data, 0, send, header.length, data.length);
			return send;
		}
	}

	/**
	 * Receive function. Write data to buffer
	 *
	 * @param d
	 *                received data
	 */
	public void write(byte[] d) {
		synchronized (lock) {
			// Empty arrays are ignored; the position wraps back into 0 to 65535 after each write.
			if (d.length > 0) {
				copyToRingBuffer(d);
				writeIndex += d.length;
				if (writeIndex >= buffer.length) {
					writeIndex = writeIndex - buffer.length;
				}
			}
		}
	}
}
