/*
 * Holds the connection state shared by printer transports and builds request/response helpers on
 * top of the abstract send methods that subclasses supply. Received bytes sit in receiveBuffer, a
 * ring buffer with two read positions: readBytes(false) advances readIndex and readBytes(true)
 * advances altReadIndex, which clearReceive moves up to the write position. The writeAndWait
 * methods serialize on the static commandLock, clear the alternate position, send a frame, then
 * poll that position until a delimiter, a masked run or a byte pattern closes the response or
 * bodyWait runs out. The static openPorts and portLock are shared with ConnectThread to refuse a
 * second connection to the same host and port.
 */
package bluetooth.printer;

import android.content.Context;

import app.db.CommonUtils;
import app.error.ErrorCodeException;
import app.settings.FileLogger;
import device.worker.ValueParserThread;
import device.worker.ResponseParserThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public abstract class ManagerBase {

	public final Object bufferLock = new Object();
	public final Object sendLock = new Object();
	public final Object connectStateLock = new Object();
	/**
	 * Read through getConnectState, which runs the prepare hook first; guarded by
	 * connectStateLock.
	 */
	public int connectState;
	public final Object receiveLock = new Object();
	public ArrayList frames;
	public RingBuffer receiveBuffer;
	public final Object threadLock = new Object();
	public final Object timerLock = new Object();
	public Context context;
	public boolean paused = false;
	public final Object pausedLock = new Object();

	/**
	 * parsedValue of Integer.MIN_VALUE means no status has been received yet, which stopWorkers
	 * checks.
	 */
	public ValueParserThread statusThread;
	public boolean active = true;
	/**
	 * Set once at class load; pauseBeforeConnect measures elapsed time from it.
	 */
	public static volatile long startTimeMillis = (new Date()).getTime();
	/**
	 * Holds "host:port" strings for connections ConnectThread has opened; read and written only
	 * under portLock.
	 */
	public static final ArrayList openPorts = new ArrayList();
	public static final Object portLock = new Object();
	public static final String zeroText = String.valueOf(0);
	public static final Object statusLock = new Object();
	/**
	 * Static, so only one request/response exchange runs at a time across all manager instances.
	 */
	public static final Object commandLock = new Object();
	public ResponseParserThread writerThread;

	/**
	 * Both workers start here, so each instance owns two running threads from construction; the
	 * status worker's fields are primed before start so it begins in the no-status state.
	 */
	public ManagerBase() {
		statusThread =  new ValueParserThread();
		statusThread.checkEnabled = true;
		statusThread.parsedValue = Integer.MIN_VALUE;
		statusThread.result = null;
		statusThread.start();

		writerThread =  new ResponseParserThread();
		writerThread.terminator = 32;
		writerThread.start();
	}

	/**
	 * Guarantees at least 40 ms since startTimeMillis: with 15 ms elapsed it sleeps 25 ms and logs
	 * 25; at 40 ms or more it returns at once; an interrupt only cuts the sleep short.
	 */
	public static void pauseBeforeConnect()
	{
		long sleepTime = (new Date()).getTime() - startTimeMillis;

		if (sleepTime < 40)
		{
			try
			{
				Thread.sleep(40 - sleepTime);
			}
			catch (InterruptedException e) { }

			FileLogger.writeLog(2, "ManagerBase", "sleepBeforeConnect", CommonUtils.concatWithLong(40 - sleepTime, "sleepTime="));
		}
	}

	/**
	 * Hook run by getConnectState before it reads the state; empty by default.
	 */
	public void prepare() {}

	public void initialize() throws ErrorCodeException {}

	// Printers call the transport under these names: send is sendFrame, flush drops what was
	// received so far, and reconnect closes the port and opens it again on the address.
	public final void send(int channel, int timeout, byte[] data) throws ErrorCodeException {
		sendFrame(channel, timeout, data);
	}

	public final void flush(int timeout) {
		clearReceive();
	}

	public final void reconnect(String address) throws ErrorCodeException {
		setReceiving(true);
		sendData(address, false);
	}

	public void awaitCompletion() {}

	public void onStatusChange(int currentStatus) throws ErrorCodeException {}

	public boolean handleCommand(int command) throws ErrorCodeException
	{

		return false;
	}

	public abstract void sendFrame(int command, int data, byte[] responseWait) throws ErrorCodeException;

	public abstract void setReceiving(boolean receiving);

	public abstract void sendData(Object com, boolean add) throws ErrorCodeException;

	public abstract void sendCommand(int command, Object xml, boolean del) throws ErrorCodeException;

	public abstract void sendBuffered(int com, int ef, byte[] data, int data1) throws ErrorCodeException;

	public abstract void selectChannel(int channel) throws ErrorCodeException;

	/**
	 * prepare runs outside connectStateLock, so a subclass hook may take its own locks without
	 * nesting.
	 */
	public final int getConnectState()
	{
		prepare();
		synchronized (connectStateLock)
		{
			return connectState;
		}
	}

	public final void setConnectState(int state)
	{
		synchronized (connectStateLock)
		{
			FileLogger.writeLog(2, "ManagerBase", "setConnectState", connectState + " -> " + state);
			connectState = state;
		}
	}

	/**
	 * parsedValue is read under the static statusLock, the same lock stopWorkers holds while
	 * changing it.
	 */
	public final int getStatus()
	{
		synchronized (statusLock)
		{
			return statusThread.parsedValue;
		}
	}



	public final boolean isPaused()
	{

		synchronized (pausedLock)
		{
			return paused;
		}
	}

	public final void setPaused(boolean pause)
	{
		synchronized (pausedLock)
		{
			paused = pause;
		}
	}


	/**
	 * Returns null when there is no buffer or nothing readable; otherwise copies every byte from
	 * the chosen read position up to writeIndex and advances only that position.
	 */
	public final byte[] readBytes(boolean isStatus)
	{

		byte[] bytes = null;
        if(this.receiveBuffer!=null) {
			if (receiveBuffer.getReadable(isStatus) > 0) {
				synchronized (receiveBuffer.lock) {
					int readIdx = isStatus ? receiveBuffer.altReadIndex : receiveBuffer.readIndex;
					boolean wrapped = isStatus ? receiveBuffer.wrappedRead : receiveBuffer.wrapped;
					int writeIdx = receiveBuffer.writeIndex;
					// Equal positions with no wrap flag mean the buffer is empty for this reader.
					if (writeIdx != readIdx || wrapped) {
						// With a 65536-byte buffer, readIdx 65530, writeIdx 4 and the wrap flag
						// set: available is 65536 + 4 - 65530 = 10, copied as 6 bytes from the
						// tail and 4 from the start, and readIdx becomes 65540 - 65536 = 4.
						int available = wrapped ? receiveBuffer.buffer.length + writeIdx - readIdx : writeIdx - readIdx;
						bytes = new byte[available];

						if (!wrapped)
							System.arraycopy(receiveBuffer.buffer, readIdx, bytes, 0, writeIdx - readIdx);
						else {
							System.arraycopy(receiveBuffer.buffer, readIdx, bytes, 0, receiveBuffer.buffer.length - readIdx);
							System.arraycopy(receiveBuffer.buffer, 0, bytes, receiveBuffer.buffer.length - readIdx, receiveBuffer.writeIndex);

							if (isStatus)
								receiveBuffer.wrappedRead = false;
							else
								receiveBuffer.wrapped = false;
						}
						if (isStatus)
							readIdx += available;
						else
							readIdx += available;

						// read indices wrap at 65536
						if (readIdx >= 65536)
							readIdx -= 65536;

						if (isStatus)
							receiveBuffer.altReadIndex = readIdx;
						else
							receiveBuffer.readIndex = readIdx;
					}
				}
				return Arrays.copyOfRange(bytes, 0, bytes.length);
			}
		}
		return bytes;
	}

	public final int readValue(int channel, int timeout, boolean statusRead) throws ErrorCodeException
	{
		// Moves the alternate read position to the current write position so bytes from an earlier
		// exchange are not parsed as this reply.
		clearReceive();
		sendFrame(6, channel, new byte[0]);


		long startTime = ((new Date()).getTime());

		byte[] data = null;

		// Polls for up to timeout ms, sleeping 10 ms when nothing is readable, then fails with
		// -201.
		for (; (int)((new Date()).getTime() - startTime) < timeout;)
		{
			if ((receiveBuffer == null ? 0 : receiveBuffer.getReadable(true)) > 0)
			{
				data = readBytes(true);

				// state and count restart with every chunk, so the eight bytes of a value must
				// arrive in one read.
				int state = 0, count = 0;

				// a 0xCx byte followed by seven 0xDx bytes carries a 32-bit value, low nibble first
				for (int i = 0; i < data.length; ++i)
				{
					if (!statusRead)
						return data[i];

					if (state != 0)
					{
						if ((data[i] & 0xf0) == 208)
							++count;
						else
							state = 0;
					}
					else
					{
						if ((data[i] & 0xf0) == 192)
							state = 1;

						count = 0;
					}

					if (count == 7)
					{
						count = 0;
						// Example: bytes C1 D2 D3 D4 D5 D6 D7 D8 give nibbles 1 to 8, low first,
						// so the result is 0x87654321.
						for (int j = 0; j < 8; ++j)
							count += (data[i - 7 + j] & 0x0f) << j * 4;

						return count;
					}
				}
			}
			else
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException ex) { }
			}
		}

		throw new ErrorCodeException(-201, "Receive timeout.");
	}

	/**
	 * Everything runs under statusLock. With update true it returns false if no status was ever
	 * received, otherwise it writes an empty array to the buffer and finishes the status worker;
	 * with update false it returns false if the status is already 0. Otherwise the writer worker
	 * is finished the same way and the result is true, also when there is no status worker.
	 */
	public final boolean stopWorkers(boolean update)
	{

		synchronized (statusLock)
		{
			if (this.statusThread != null)
			{
				if (update)
				{
					if (statusThread.parsedValue == Integer.MIN_VALUE)
					{
						return false;

					}
					receiveBuffer.write(new byte[0]);
					this.statusThread.finish();
				}
				else
				{
					if (statusThread.parsedValue == 0)
					{
						return false;
					}

					statusThread.parsedValue = 0;


					FileLogger.writeLog(2, "ManagerBase", "run", String.format("onStatusChanged called. CurrentStatus:0x%08X", 0));
					ValueParserThread thread = this.statusThread;
					int currentStatus = thread.parsedValue;
					// only waits until the status thread's monitor is free
					synchronized (thread) { }
				}
			}


			if (this.writerThread != null)
			{
				receiveBuffer.write( new byte[0]);
				writerThread.finish();
			}

			return true;
		}
	}


	public void releaseKeyLock() throws ErrorCodeException
	{

	}


	/**
	 * Touches only the alternate read position and its wrap flag, so readBytes(true) and
	 * getReadable(true) then see only newer bytes while readIndex and its reader are unaffected.
	 */
	public final void clearReceive()
	{
		if (receiveBuffer != null)
		{
			{
					receiveBuffer.altReadIndex = receiveBuffer.writeIndex;
			}
			receiveBuffer.wrappedRead = false;
		}
	}

	/**
	 * Returns the bytes from the first cs through the first ce at or after it, or ends with -201;
	 * every Throwable, including ErrorCodeException, leaves through sneakyThrow unchanged.
	 */
	public final byte[] writeAndWaitHeader(int com, byte[] data, byte cs, byte ce, int header, int bodyWait) {
		FileLogger.writeLog(0, "ManagerBase", "writeAndWaitResponse", null);
		try {
			long sendStartTime = new Date().getTime();

			synchronized (commandLock) {
				// Time spent waiting for commandLock counts against header: with header 3000 and a
				// 500 ms wait, sendFrame gets 2500; over 3000 it fails with -201 before sending.
				long waitTime = (new Date()).getTime() - sendStartTime;

				if (waitTime > header) {
					throw new ErrorCodeException(-201, "During execution of writeAndWaitResponse.");
				}

				try {
					clearReceive();
					sendFrame(com, (int) (header - waitTime), data);
					// Sleeps 100 ms after sending before polling begins.
					Thread.sleep(100);
				} catch (ErrorCodeException ex) {

					throw ex;
				} catch (Exception ex) {

					throw new ErrorCodeException(-299, "Unknown exception.");
				}

				// Responses are capped at 65536 bytes; appendResponse rejects anything beyond
				// that.
				byte[] res = new byte[65536];

				long waitStartTime = new Date().getTime();

				boolean isStartFound = false;
				boolean isResponded = false;
				int readAvailable = 0;
				byte[] bytes = null;
				byte[] data1;

				// collects everything from the start byte cs up to the end byte ce
				int i;
				for (i = 0; (int)((new Date()).getTime() - waitStartTime) < bodyWait; ) {


					var readable = receiveBuffer == null ? 0 : receiveBuffer.getReadable(true);

					if (readable > 0) {
						data1 = readBytes(true);

						int readFirst = 0;
						int readLast = 0;


						// If cs and ce are the same value, one byte both starts and ends the
						// response.
						for (i = 0; i < data1.length; i++) {
							if (!isStartFound && data1[i] == cs) {
								isStartFound = true;

								readFirst = i;
							}
							if (isStartFound && data1[i] == ce) {
								isResponded = true;

								readLast = i;
								break;
							}
						}

						// Chunks before the first cs are dropped; once the start is found,
						// readFirst stays 0 for later chunks, so they are appended from their
						// first byte.
						if (isStartFound) {

							if (isResponded) {
								int readCount = readLast - readFirst + 1;
								readAvailable = appendResponse(data1, readFirst, res, readAvailable, readCount);
								break;
							} else {


								readAvailable = appendResponse(data1, readFirst, res, readAvailable, data1.length - readFirst);

							}
						}
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ex) {

						}
					}
				}

				if (isResponded) {


					bytes = new byte[readAvailable];
					System.arraycopy(res, 0, bytes, 0, readAvailable);

				} else {

					throw new ErrorCodeException(-201, "Receive timeout.");
				}
				FileLogger.writeLog(1, "ManagerBase", "writeAndWaitResponse", null);
				return bytes;
			}
		} catch (Throwable error) {

			throw sneakyThrow(error);
		}
	}

	/**
	 * Sends with command 30 and collects a run of bytes whose masked value equals waitFor, failing
	 * with -201 after bodyWait ms; polls every 1 ms instead of 10.
	 */
	public final byte[] writeAndWaitMask(byte[] data, byte mask, byte waitFor, int length, int header, int bodyWait)
	{
		FileLogger.writeLog(0, "ManagerBase", "writeAndWaitResponse", null);
		try {
			long sendStartTime = new Date().getTime();

			synchronized (commandLock) {
				long waitTime = new Date().getTime() - sendStartTime;

				if (waitTime > header) {
					throw new ErrorCodeException(-201, "During execution of writeAndWaitResponse.");
				}

				try {
					clearReceive();
					sendFrame(30, (int) (header - waitTime), data);
					Thread.sleep(10);
				} catch (ErrorCodeException ex) {

					throw ex;
				} catch (Exception ex) {

					throw new ErrorCodeException(-299, "Unknown exception.");
				}

				byte[] res = new byte[65536];
				long waitStartTime = (new Date()).getTime();

				boolean isMasked = false;
				boolean isFound = false;
				int readAvailable = 0;
				byte[] bytes = null;

				// collects a run of bytes matching waitFor under mask until the total reaches length
				int i;
				for (i = 0; (int)((new Date().getTime()) - waitStartTime) < bodyWait; ) {

					var readable = receiveBuffer == null ? 0 : receiveBuffer.getReadable(true);

					if (readable > 0) {
						var chunk = readBytes(true);
						int readFirst = 0;
						int readLast = 0;
						isFound = false;

						for (i = 0; i < chunk.length; i++) {
							// A byte whose masked value differs ends the current run, and the next
							// matching byte starts a new one.
							if (!isMasked && (chunk[i] & mask) == waitFor) {
								isMasked = true;
								readFirst = i;
							}

							if (isMasked) {
								if ((chunk[i] & mask) == waitFor) {
									// Example: length 4 and a chunk of four matching bytes from
									// index 0 completes at i = 3 with readCount 4.
									if (i + 1 + readAvailable == length) {
										isFound = true;
										readLast = i;
										break;
									}
								} else {
									isMasked = false;
									readFirst = 0;
								}
							}
						}

						if (isMasked) {
							if (isFound) {
								int readCount = readLast - readFirst + 1;
								readAvailable = appendResponse(chunk, readFirst, res, readAvailable, readCount);
								break;
							}

							readAvailable = appendResponse(chunk, readFirst, res, readAvailable, chunk.length - readFirst);
						}
					} else {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
					}
				}

				if (isFound) {


					bytes = new byte[readAvailable];
					System.arraycopy(res, 0, bytes, 0, readAvailable);

				} else {

					throw new ErrorCodeException(-201, "Receive timeout.");
				}
				FileLogger.writeLog(1, "ManagerBase", "writeAndWaitResponse", null);
				return bytes;
			}
		} catch (Throwable error) {

			throw sneakyThrow(error);
		}
	}

	public final byte[] writeAndWaitPattern(byte[] data, byte[] termBytes, int header, int bodyWait) {
		FileLogger.writeLog(0, "ManagerBase", "writeAndWaitResponse", null);

		try {
			// An empty termBytes is rejected with -9999 before commandLock is taken.
			if (termBytes.length >= 1) {
				long sendStartTime = new Date().getTime();
				synchronized (commandLock) {
					long waitTime = new Date().getTime() - sendStartTime;

					if (waitTime > header) {
						throw new ErrorCodeException(-201, "During execution of writeAndWaitResponse.");
					}

					try {
						clearReceive();
						sendFrame(30, (int) (header - waitTime), data);
						Thread.sleep(100);
					} catch (ErrorCodeException ex) {

						throw ex;
					} catch (Exception ex) {

						throw new ErrorCodeException(-299, "Unknown exception.");
					}

					byte[] res = new byte[65536];

					long waitStartTime = ((new Date()).getTime());

					boolean isMatched = false;
					boolean isFound = false;
					byte[] bytes = null;

					int matchCount = 0;
					int readFirst = 0, readAvailable = 0;
					int i, readLast;

					// collects data until the bytes of termBytes have been seen in order
					for (i = 0, readLast = 0; (int)(((new Date())).getTime() - waitStartTime) < bodyWait; ) {

						var readable = receiveBuffer == null ? 0 : receiveBuffer.getReadable(true);
						if (readable > 0) {
							var chunk = readBytes(true);
							readFirst = 0;
							for (i = 0; i < chunk.length; ++i) {
								// matchCount counts pattern bytes seen in order and carries across
								// chunks, so a pattern may be split over reads.
								if (chunk[i] == termBytes[matchCount]) {
									++matchCount;
									if (isMatched) {
										if (matchCount == termBytes.length) {
											isFound = true;

											readLast = i;
											break;
										}
									} else {
										isMatched = true;
										// Collection starts at the first matched byte, so data
										// before the pattern's first byte is not returned: for a
										// two-byte pattern in chunk "x A B", readFirst is 1 and
										// the result is the two bytes A B.
										readFirst = i;
										// a one-byte pattern is complete on its first match
										if (matchCount == termBytes.length) {
											isFound = true;

											readLast = i;
											break;
										}
									}
								}
							}

							if (isMatched) {
								int readCount = isFound ? readLast - readFirst + 1 : chunk.length - readFirst;
								readAvailable = appendResponse(chunk, readFirst, res, readAvailable, readCount);
								if (isFound) {
									bytes = new byte[readAvailable];
									System.arraycopy(res, 0, bytes, 0, readAvailable);
									break;
								}
							}
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException ex) {
							}
						}
					}

					if (isFound) {
						FileLogger.writeLog(1, "ManagerBase", String.format("writeAndWaitResponse return %d bytes", readAvailable), null);
						return bytes;
					} else {
						throw new ErrorCodeException(-201, "Receive timeout.");
					}
				}
			} else {
				throw new ErrorCodeException(-9999, "Parameter is invalid.");
			}
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	// appends count bytes of chunk to res and returns the new fill level
	private static int appendResponse(byte[] chunk, int from, byte[] res, int readAvailable, int count) throws ErrorCodeException {
		if (count < 0 || count > res.length - readAvailable) {
			throw new ErrorCodeException(-299, "Unknown exception.");
		}
		System.arraycopy(chunk, from, res, readAvailable, count);
		return readAvailable + count;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
