package device.worker;

import bluetooth.printer.RingBuffer;

/**
 * Parses the frames read from the attached ring buffer.
 */
public final class ResponseParserThread extends WorkerThread {

	/**
	 * Set to '!' or ' ' by the last accepted frame. A following frame opened with the same
	 * character is marked invalid.
	 */
	public byte terminator;


	@Override
	public void run() {
		boolean run = true;
		boolean parse = false;
		// These three flags must be set in order (relation, set, data) before payload nibbles are
		// accepted. They are cleared after a frame start or end.
		boolean fragmentRelation = false;
		boolean fragmentSet = false;
		boolean fragmentData = false;
		boolean statusChange = false;
		boolean lowNibbleNext = true;
		boolean valid = true;
		int cursorMode = 0;
		byte writeByte = 0x00;
		byte[] bytes = new byte[0];
		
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
						// A segment shorter than the header is dropped whole.
						if(temp.length >= buffer.length) {
							// Copy the header to the buffer
							System.arraycopy(temp, 0, buffer, 0, buffer.length);
							
							// The payload follows the header
							for(int i = buffer.length; i < temp.length; i++) {
								byte value = temp[i];
								byte highNibble = (byte) (value & 0xF0);
								
								// Bytes of the classes 0x80 to 0xD0 are skipped
								if(highNibble == (byte) 0x80 || highNibble == (byte) 0x90 || highNibble == (byte) 0xA0
										|| highNibble == (byte) 0xB0 || highNibble == (byte) 0xC0 || highNibble == (byte) 0xD0) {
									continue;
								}
								
								if(value == 0x12) {
									// Start of a new frame, an unfinished payload is dropped
									if(parse == true) {
										bytes = new byte[0];
									}
									parse = true;
									lowNibbleNext = true;
									valid = true;
								}
								else {
									if(parse == true && fragmentRelation == false) {
										if(value == '>') {
											fragmentRelation = true;
											// A '>' frame also needs 0xEE or 0xEF, then 0xFF,
											// before its payload. ' ' and '!' go straight to the
											// payload.
											cursorMode = 2;
											continue;
										}
										if(value == ' ' || value == '!') {
											cursorMode = value == ' ' ? 0 : 1;
											// A repeated terminator invalidates the frame
											if(value == terminator) {
												valid = false;
											}
											fragmentRelation = true;
											fragmentSet = true;
											fragmentData = true;
											statusChange = false;
											continue;
										}
										// An unexpected byte only marks the frame invalid. Parsing
										// continues until the 0x00 end byte.
										valid = false;
										continue;
									}
									if(parse == true && fragmentRelation == true && fragmentSet == false) {
										if(value == (byte) 0xEE) {
											fragmentSet = true;
											statusChange = true;
											continue;
										}
										if(value == (byte) 0xEF) {
											fragmentSet = true;
											statusChange = false;
											continue;
										}
										valid = false;
										continue;
									}
									if(parse == true && fragmentRelation == true && fragmentSet == true && fragmentData == false) {
										if(value == (byte) 0xFF) {
											fragmentData = true;
											continue;
										}
										valid = false;
										continue;
									}
									if(parse == false || fragmentRelation == false || fragmentSet == false || fragmentData == false) {
										continue;
									}
									
									// Any nonzero byte here is a nibble. Only 0x00 ends the frame.
									if(value != 0x00) {
										if(lowNibbleNext == false) {
											// High nibble completes the payload byte
											if(highNibble == (byte) 0xF0) {
												byte[] byteArray = new byte[bytes.length + 1];
												System.arraycopy(bytes, 0, byteArray, 0, bytes.length);
												// The payload byte is built from an 0xE_ byte (low
												// nibble) and an 0xF_ byte (high nibble). For
												// example, 0xE5 then 0xF3 gives 0x35.
												byteArray[bytes.length] = (byte) (((byte) (value & 0x0F)) << 4 | writeByte);
												bytes = byteArray;
												lowNibbleNext = true;
												continue;
											}
											valid = false;
											continue;
										}
										// Low nibble of the next payload byte
										if(highNibble == (byte) 0xE0) {
											writeByte = (byte) (value & 0x0F);
											lowNibbleNext = false;
											continue;
										}
										valid = false;
										continue;
									}
									
									// End of the frame
									if(statusChange == false) {
										// Mode 2 frames are accepted only with a non-empty
										// payload.
										if((valid == true && cursorMode == 2 && bytes.length > 0) ||
												(valid == true && cursorMode == 1) ||
												(valid == true && cursorMode == 0)) {
											if(cursorMode == 1) {
												terminator = '!';
											}
											else if(cursorMode == 0) {
												terminator = ' ';
											}
											synchronized(this) {
											}
										}
										// Reset the payload
										bytes = new byte[0];
									}
									parse = false;
								}
								
								fragmentRelation = false;
								fragmentSet = false;
								fragmentData = false;
							}
						}
					}
				}
				// Await wakeup notification for processing the next data-stream
				else {
					// The worker sleeps until wakeUp sets pending.
					awaitCompletion();
				}
			}
			else {
				return;
			}
		}
	}
	
}
