/*
 * Background sender that writes one buffer at a time to the owner's output stream. startSend loads
 * data and size and clears complete under the owner's receiveLock; while idle, run polls that flag
 * every millisecond, otherwise it writes and flushes chunks until size is reached and then sets
 * complete. On a write failure it tears down the owner's connection, records a -12 error and marks
 * the send complete, so the caller waiting in sendBuffered sees the error.
 */
package bluetooth.printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;

/**
 * <H1>SendThread Class</H1>
 * <ul>
 * <li> It provide send specify Data function.
 * </ul>
 */
public final class SendThread extends Thread {
	public int sentSize; // send completed size

	public byte data[];
	public int size;
	public ErrorCodeException error = null; // send Error type

	public final BluetoothConnection owner;
	/**
	 * send complete flag (false ; unfinish, true : finish)
	 */
	public boolean complete;

	public SendThread(BluetoothConnection p) {
		owner = p;
		// Starts as complete, so a new thread idles until startSend.
		complete = true;
		error = null;
		sentSize = 0;

		this.setPriority(Thread.MIN_PRIORITY);
	}

	public void setmComplete() {
		synchronized (owner.receiveLock) {
			this.setPriority(Thread.MIN_PRIORITY);
			complete = true;
			FileLogger.writeLog(2, "SendThread", "SendThread::setmComplete", "mComplete = " + complete);
		}
	}
	
	public void startSend(int size, byte[] data) {
		synchronized (owner.receiveLock) {
			FileLogger.writeLog(2, "SendThread", "startSend",  "size=" + size);

			// Priority is raised for the duration of a send and dropped back to minimum by
			// setmComplete.
			this.setPriority(Thread.NORM_PRIORITY);
			this.data = data;
			this.size = size;
			complete = false;
			error = null;
			sentSize = 0;
		}
	}

	@Override
	public void run() {
		final BluetoothConnection p = owner;
		FileLogger.writeLog(0, "SendThread", "run", null);

		// Exits once the owner's active flag is cleared, as releaseResources does before joining.
		while (p.active) {
			// Send complete check
			boolean _t;
			synchronized (owner.receiveLock) {
				_t = complete;
			}

			if (_t) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				continue;
			}
			
			// A size of zero completes on the first pass without writing.
			if (sentSize >= size) {
				//Send complete
				setmComplete();
				continue;
			}

			// Send data
			int sendSize = size - sentSize;
			// Chunks are capped at 1320 bytes: a 3000-byte buffer goes out as 1320, 1320 and 360.
			if (sendSize > 1320) {
				sendSize = 1320;
			}

			try {
				FileLogger.writeLog(2, "SendThread", "run", "write");
				
				p.outputStream.write(data, sentSize, sendSize);
				FileLogger.writeLog(2, "SendThread", "run",  "write sendSize=" + sendSize);
				
				p.outputStream.flush();
				FileLogger.writeLog(2, "SendThread", "run",  "flush end");
				
				sentSize += sendSize;
				FileLogger.writeLog(2, "SendThread", "run",  "sendTotalSize=" + sentSize);
			} catch (Exception e) {
				FileLogger.writeLog(2, "SendThread", "run",  "Send data failed.\n" + e.getMessage());
				// The connection is torn down before error is set and complete raised, so the
				// caller sees the error only after the port is already closed.
				owner.disconnectAll();
				
				error = new ErrorCodeException(-12, "Port closed.");
				setmComplete();
			}
		}
	}
}
