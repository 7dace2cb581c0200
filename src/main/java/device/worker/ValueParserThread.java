package device.worker;

import bluetooth.printer.RingBuffer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Decodes 32-bit values from the ring buffer into parsedValue.
 */
public final class ValueParserThread extends WorkerThread {
	
	public ExecutorService executor;
	
	public int parsedValue;
	
	/**
	 * Enables the parsing of values from the received data.
	 */
	public boolean checkEnabled;

	/**
	 * The last result handed over by the status check; cleared when the manager starts.
	 */
	public Object result;
	
	/**
	 * Method that sets the parsedValue to the desired value.
	 * @param parsedValue
	 */
	public final void setParsedValue(int parsedValue) {
		this.parsedValue = parsedValue;
	}
	
	@Override
	public void run() {
		// The pool is created each time run starts and shut down when the loop ends.
		executor = Executors.newFixedThreadPool(1);
		
		boolean run = true;
		boolean parse = false;
		boolean capture = false;
		int offset = 0;
		int output = 0;
		
		while(run) {
			// First check if we should continue
			synchronized(runLock) {
				run = this.running;
			}
			if(run) {
				// When running start work on the received data-stream
				if(pending == true) {
					// Reset flag
					pending = false;
					// Start working
					RingBuffer ringBuffer = device;
					if(ringBuffer != null) {
						// Here we retrieve new bytes from the ring buffer. The number of bytes depends
						// on the given header length
						byte[] temp = ringBuffer.readSegment(buffer);
						if(temp.length >= buffer.length) {
							// Copy the header to the buffer
							System.arraycopy(temp, 0, buffer, 0, buffer.length);
							
							// A value starts with a 0xC0 byte followed by seven 0xD0 bytes,
							// each carrying the next nibble in its low bits.
							for(int i = buffer.length; i < temp.length; i++) {
								// Check if we are supposed to parse the values
								if(checkEnabled == true) {
									byte value = temp[i];
									byte highNibble = (byte) (value & 0xF0);
									if(highNibble == (byte) 0xC0) {
										// Lowest nibble of the value
										output = (byte) (value & 0x0F);
										parse = true;
										capture = false;
										offset = 0;
									}
									else {
										if(parse == true && capture == false && highNibble == (byte) 0xD0) {
											offset++;
											// For example, C1 D2 followed by six D0 gives 0x21 =
											// 33. An eighth nibble of 8 or more shifted by 28 sets
											// the sign bit, so the value is negative.
											output += ((byte) (value & 0x0F)) << (offset * 4);
											
											if(offset == 7) {
												// Proceed to finish
												capture = true;
											}
											// Bytes of other classes between nibbles are skipped
											// without ending the value.
											if(capture == false) {
												continue;
											}
										}
										
										// The value is complete, store it
										if(capture == true) {
											if(parsedValue != output) {
												parsedValue = output;
											}
											parse = false;
											capture = false;
										}
									}
								}
							}
						}
					}
				}
				// Await wakeup notification for processing the next data-stream
				else {
					awaitCompletion();
				}
			}
			else {
				executor.shutdown();
				try {
					// Wait a while for existing tasks to terminate
					if(!executor.awaitTermination(5, TimeUnit.SECONDS)) {
						executor.shutdownNow(); // Cancel currently executing tasks
						// Wait a while for tasks to respond to being cancelled
						if(!executor.awaitTermination(10, TimeUnit.SECONDS)) {
							System.err.println("Pool did not terminate");
						}
					}
				}
				catch(InterruptedException ie) {
					// (Re-)Cancel if current thread also interrupted
					executor.shutdownNow();
					// Preserve interrupt status
					Thread.currentThread().interrupt();
				}
				return;
			}
		}
	}
}
