package device.worker;

import bluetooth.printer.RingBuffer;

/**
 * Base class for the worker threads that process data read from a ring buffer.
 * A worker waits in {@link #awaitCompletion()} until {@link #wakeUp()} signals new data.
 */
public abstract class WorkerThread extends Thread {

	/**
	 * The ring buffer the worker reads from
	 */
	public RingBuffer device = null;

	/**
	 * Set when new data is available for the worker
	 */
	public boolean pending = false;

	/**
	 * The buffer used to read the header from the ring buffer
	 */
	public byte[] buffer = new byte[8];

	/**
	 * Flag that tells if the worker should run another cycle
	 */
	public boolean running = true;

	/**
	 * This is the lock to lock the running flag
	 */
	public final Object runLock = new Object();

	/**
	 * This lock guards the waiting flag
	 */
	public final Object waitLock = new Object();

	/**
	 * The monitor the worker waits on until it is woken up
	 */
	public final Object monitor = new Object();

	/**
	 * Flag that tells if the worker is waiting for a wake up
	 */
	public boolean waiting = false;

	/**
	 * This method attaches a new device to a worker. The read buffer is replaced by a copy
	 * of the device header, so its length decides how much data is requested.
	 * 
	 * @param device: The device
	 */
	public final void attachDevice(RingBuffer device) {
		// A null device throws NullPointerException on device.header.
		this.device = device;

		// Copy the predefined header to the thread specific read buffer
		buffer = new byte[device.header.length];
		// Workers overwrite buffer on every read, so they get a copy and device.header is left
		// unchanged.
		System.arraycopy(device.header, 0, buffer, 0, device.header.length);
	}

	/**
	 * This method wakes up the worker to process new data
	 */
	public final void wakeUp() {
		// When the process was sleeping it should be woken up to process incoming data
		synchronized(monitor) {
			pending = true;
			synchronized(waitLock) {
				// waiting is cleared before notify, so the loop in awaitCompletion exits. If
				// nobody is waiting, pending is still set for the next cycle.
				waiting = false;
			}
			monitor.notify();
		}
	}

	/**
	 * This method halts the worker when there is no work available
	 */
	public final void awaitCompletion() {
		synchronized(monitor) {
			synchronized(waitLock) {
				waiting = true;
			}
			try {
				// Wait until wakeUp is sent with data available again
				while(true) {
					// When a wake up occurs we finish waiting
					boolean check;
					synchronized(waitLock) {
						// The flag is re-checked after each wait, so a spurious wakeup goes back
						// to waiting.
						check = waiting;
					}
					if(check == false) {
						break;
					}
					// If not we can keep on waiting
					else {
						monitor.wait();
					}
				}
			}
			catch (InterruptedException e) {
				// An interrupt ends the wait. The run loop then re-checks running and pending.
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method sends a finish signal to the thread and wakes it up,
	 * so the worker stops at the start of its next cycle.
	 */
	public final void requestStop() {
		synchronized(runLock) {
			running = false;
		}
		// Without the wake-up, a sleeping worker would never see running turn false.
		wakeUp();
	}

	/**
	 * Ends the current wait: the worker takes up what was last written to its buffer.
	 */
	public final void finish() {
		wakeUp();
	}
}
