/*
 * Drives a printer over a port connection by building command byte sequences and decoding its
 * replies. initialize sends a setup sequence and reads a 508-nibble reply through responseHandler
 * method 8. When no reply comes, it either does one locked reset exchange on a NetPrinterPort or
 * repeatedly floods other ports with data until a time limit passes. It then takes the sensor
 * level and mode from the decoded reply, validates printerMode and encodingId, and sends the
 * density, mode, alignment and line-end commands in one send. isSensorReady reads the stored
 * sensor state and decides which modes and encodings are kept and how buildModeCommand encodes the
 * mode byte. readBytes maps numeric request codes to command bytes, while responseHandler parses
 * replies into the caller's int array using pendingBytes and lastStatus, which persist across
 * calls.
 */
package printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;
import bluetooth.printer.NetPrinterPort;

import java.util.Arrays;
import java.util.Date;

/**
 * Final subclass of PrinterBase; connection, transceiveRaw, the lock calls, printerMode,
 * encodingId and the timeout values it uses are not declared in this class.
 */
public final class EscPPrinter extends PrinterBase {

    /**
     * Sensor level taken from index 248's neighbour, index 253 of the decoded initialize reply;
     * 255 is the start value, which isSensorReady treats as not ready before any reply is decoded.
     */
    public int sensorLevel = 255;

    /**
     * Sensor mode taken from index 248 of the decoded reply; isSensorReady accepts only 8.
     */
    public int sensorMode = 255;

    /**
     * Lowest sensorLevel that isSensorReady accepts; it starts at 0, so any level except 255
     * passes until it is set.
     */
    public int minSensorValue;

    /** Printer mode used when the requested one is not accepted. */
    public final int defaultDensity;

    /** Encoding used when the requested one is not accepted. */
    public final int defaultMode;

    /**
     * Passes the connection settings and line width to PrinterBase and keeps the two fallbacks
     * that initialize substitutes for a printerMode or encodingId it rejects.
     */
    public EscPPrinter(int port, int baudrate, int connectTimeout, int defaultDensity, int dotsPerLine, int defaultMode) {
        super(port, baudrate, connectTimeout, dotsPerLine);
        this.defaultDensity = defaultDensity;
        this.defaultMode = defaultMode;
    }

    /**
     * Sets printerMode back to 2 and returns that same value; initialize keeps 2 because it lies
     * in the accepted 0 to 12 range.
     */
    @Override
    public final int resetPrinterMode() {
        printerMode = 2;
        return 2;
    }

    // Operations this printer does not support; each reports an unusable port.

    @Override
    public final void setFontScale(int scale) {
        // setFontScale does not declare ErrorCodeException, so sneakyThrow rethrows the checked
        // exception past the compiler; callers still receive an ErrorCodeException with code -1,
        // and the outer throw only satisfies the compiler since sneakyThrow never returns.
        throw sneakyThrow(new ErrorCodeException(-1, "The port which cannot be used was specified."));
    }

    @Override
    public final void beginTemplate() throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void addPlaceholder(int fieldId) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void addText(String text) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void addPrintStart() throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void addPrintEnd() throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void addInit() throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void setTextColor(int what) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void setDisplayPower(boolean turnOn) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void selectSlide(int pageToDisplay) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void selectMap(int mapId) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void uploadBackgroundImage(String path) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void uploadSlide(int slideIndex, String duration, String base64Image)
            throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void uploadDisplayXml(String path) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void addBarcodeString(String text) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void addBarcodeData(byte[] data) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    @Override
    public final void printWithTime(int time) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    /** Initialize. */
    @Override
    public final void initialize() throws ErrorCodeException {
        // Tags passed with each FileLogger entry written by this method.
        String strTarget = "EscPPrinter";
        String strApi = "initializePrinter";

        FileLogger.writeLog(2, strTarget, strApi, "initialize Start");
        byte[] orderByte = null;
        byte[] sendData;
        byte[] expectedBytes;
        int[] receiveData;

        // Start of the time budget for the flood retries below, so time spent on the first send
        // and read already counts against receiveTimeoutValue.
        long startTime = new Date().getTime();
        // The setup sequence is built from initCommand, statusRequest, statusFlagOn, paperCheck
        // and bufferFlagOn in this order with concatBytes.
        sendData = initCommand;
        orderByte = concatBytes(orderByte, sendData);
        sendData = statusRequest;
        orderByte = concatBytes(orderByte, sendData);
        sendData = statusFlagOn;
        orderByte = concatBytes(orderByte, sendData);
        sendData = paperCheck;
        orderByte = concatBytes(orderByte, sendData);
        sendData = bufferFlagOn;
        orderByte = concatBytes(orderByte, sendData);

        FileLogger.writeLog(2, strTarget, strApi, "send Start");
        // The whole setup sequence goes out in one send before any reply is awaited;
        // responseHandler below decodes whatever transceiveRaw returns.
        connection.send(1,
                sendReceiveTimeoutValue,
                orderByte);
        FileLogger.writeLog(2, strTarget, strApi, "send End");

        Boolean isPeripheralPrinter = false;
        expectedBytes = ackPattern;

        // Sized 254 because method 8 joins 508 nibbles in pairs into 254 values; indices 248 and
        // 253 are read after the recovery steps, and the array stays all zero if no reply is
        // decoded.
        receiveData = new int[254];

        try {
            FileLogger.writeLog(2, strTarget, strApi, "analyzeReceiveData Start");
            // Method 8 needs 508 consecutive bytes whose top nibble is zero, the same 508 passed
            // to transceiveRaw; any ErrorCodeException thrown here lands in the catch and leaves
            // isPeripheralPrinter false.
            responseHandler(receiveData, transceiveRaw(expectedBytes,
                        (byte) 0xF0,
                        (byte) 0x00,
                        508,
                        500,
                        500),
                    8);
            // Reached only when the exchange completed without an exception.
            isPeripheralPrinter = true;
        } catch (ErrorCodeException ece) {
            // no response
        } finally {
            FileLogger.writeLog(2, strTarget, strApi, "analyzeReceiveData End");
        }

        // if does not response
        if (!isPeripheralPrinter) {
            // Network ports get one reset exchange and one more read; every other port type goes
            // to the timed flood loop instead.
            if (connection instanceof NetPrinterPort) {
                FileLogger.writeLog(2, strTarget, strApi, "resetPrinter Start");
                // A closed network port is refused with code -12 before the lock is taken.
                if (!isConnected()) {
                    throw new ErrorCodeException(
                            -12,
                            "Port closed.");
                }

                try {
                    // Lock 12 is held across the flush and the reset exchange and released in
                    // finally, so an exception from either does not leave it taken.
                    acquireLock(12);
                    connection.flush(sendReceiveTimeoutValue);
                    // The reset exchange passes 1 and the inherited sendReceiveTimeoutValue and
                    // receiveTimeoutValue, where the reply reads pass 508, 500 and 500.
                    transceiveRaw(new byte[] {0x12, 0x65, 0x1},
                        (byte) 0x80,
                        (byte) 0x80,
                        1,
                        sendReceiveTimeoutValue,
                        receiveTimeoutValue);
                } finally {
                    releaseLock(12);
                }
                FileLogger.writeLog(2, strTarget, strApi, "resetPrinter End");
                // Second and last read attempt on a network port; a failure here is ignored, so
                // initialize continues with an all-zero receiveData and no exception.
                try {
                    responseHandler(receiveData, transceiveRaw(expectedBytes,
                                (byte) 0xF0,
                                (byte) 0x00,
                                508,
                                500,
                                500),
                            8);

                    // Set only when the retry read completes without an exception.
                    isPeripheralPrinter = true;
                } catch (ErrorCodeException ece) {
                    // no process
                }
            } else {
            // 10kB of all "0x00" data followed by the ack pattern
            byte[] zeroData = new byte[10240];
            Arrays.fill(zeroData, (byte) 0x00);

            long curTime = new Date().getTime();
            long limitTime = startTime + receiveTimeoutValue;
            // Repeats flood, send and read until one read succeeds or receiveTimeoutValue has
            // passed since startTime.
            while (curTime < limitTime) {
                // Each pass sends 10240 zero bytes followed by the 21-byte ackPattern, 10261 bytes
                // in all, rebuilt from the same two arrays every time.
                orderByte = concatBytes(zeroData, expectedBytes);
                // The send timeout is whatever is left before the limit, e.g. a limit 3000 ms
                // after start with 1200 ms elapsed gives 1800; the long is narrowed to int for
                // send.
                long remainTimeoutValue = limitTime - new Date().getTime();

                FileLogger.writeLog(2, strTarget, strApi, "sendForRelease Start");
                connection.send(
                        1,
                        (int) remainTimeoutValue,
                        orderByte);
                FileLogger.writeLog(2, strTarget, strApi, "sendForRelease End");

                try {
                    FileLogger.writeLog(2, strTarget, strApi, "analyzeAfterRelease Start");
                    responseHandler(receiveData, transceiveRaw(expectedBytes,
                                (byte) 0xF0,
                                (byte) 0x00,
                                508,
                                500,
                                500),
                            8);
                    FileLogger.writeLog(2, strTarget, strApi, "analyzeSucceeded! End");
                    // Set only when the read after this flood completes without an exception.
                    isPeripheralPrinter = true;
                } catch (ErrorCodeException ece) {
                    // retried below until the time limit
                } finally {
                    FileLogger.writeLog(2, strTarget, strApi, "analyzeAfterRelease End");
                }

                // A decoded reply ends the loop before the time check, so success at the last
                // moment does not throw.
                if (isPeripheralPrinter) {
                    break;
                }
                // Time is measured after the read, so a pass that runs past the limit throws -201
                // instead of starting another flood.
                curTime = new Date().getTime();
                if (curTime >= limitTime) {
                    throw new ErrorCodeException(
                            -201,
                            "Receive timeout.");
                }
            }
            }
        }

        // responseHandler stores each joined value through a byte cast, so 0xFF arrives as -1; the
        // & 0xFF mask turns it back into 255, which matters because 255 is the not-ready value
        // isSensorReady checks.
        sensorLevel = receiveData[253] & 0xFF;
        sensorMode = receiveData[248] & 0xFF;
        // The five setup commands are appended again before the density, mode, alignment and
        // line-end commands, so the single send at the end carries the whole configuration.
        sendData = initCommand;
        orderByte = concatBytes(orderByte, sendData);

        sendData = statusRequest;
        orderByte = concatBytes(orderByte, sendData);

        sendData = statusFlagOn;
        orderByte = concatBytes(orderByte, sendData);

        sendData = paperCheck;
        orderByte = concatBytes(orderByte, sendData);

        sendData = bufferFlagOn;
        orderByte = concatBytes(orderByte, sendData);

        // Mode 17 is kept only when isSensorReady is true, modes 0 to 12 are always kept, and
        // anything else, e.g. 13 or -1, is replaced by defaultDensity.
        switch (printerMode) {
        case 17:
            if (!isSensorReady()) {
                printerMode = defaultDensity;
            }
            break;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            break;
        default:
            printerMode = defaultDensity;
        }

        // The density command is densityPrefix plus one byte holding the low 8 bits of the
        // validated printerMode, e.g. 17 gives 0x11.
        sendData = new byte[densityPrefix.length + 1];

        System.arraycopy(densityPrefix, 0, sendData, 0, densityPrefix.length);
        sendData[sendData.length - 1] = (byte) (printerMode & 0x00FF);
        orderByte = concatBytes(orderByte, sendData);

        // Encodings 1 and 16 are always kept; 37 and 45 to 48 are kept only when the sensor is
        // ready and otherwise fall through to the default; any other value becomes defaultMode.
        switch (encodingId) {
        case 1:
        case 16:
            break;
        case 37:
        case 45:
        case 46:
        case 47:
        case 48:
            if (isSensorReady()) {
                break;
            }
            // thru
        default:
            encodingId = defaultMode;
        }

        // Built after encodingId is settled, since buildModeCommand reads the validated value.
        sendData = buildModeCommand();
        orderByte = concatBytes(orderByte, sendData);

        //Align the text default data
        sendData = new byte[alignmentPrefix.length + 1];
        System.arraycopy(alignmentPrefix, 0, sendData, 0, alignmentPrefix.length);
        // Encoding 1 takes alignCenter and every other encoding takes alignLeft; readBytes method
        // 102 makes the same choice.
        if (encodingId != 1) {
            System.arraycopy(alignLeft, 0, sendData, sendData.length - 1, 1);
        } else {
            System.arraycopy(alignCenter, 0, sendData, sendData.length - 1, 1);
        }
        orderByte = concatBytes(orderByte, sendData);


        // line end
        sendData = lineEndSeq;
        orderByte = concatBytes(orderByte, sendData);

        // Single send of the assembled configuration; no reply is read for it.
        connection.send(
                1,
                sendReceiveTimeoutValue,
                orderByte);
    }

    /** Check status. */
    @Override
    public final boolean checkStatus(int status1, int status2) {
        // Returns false only when the two values share bit 0x80 and no other bit, e.g. 0x80 & 0xFF
        // gives 128 and false, 0x81 & 0xFF gives 129 and true, and 0x40 & 0x40 gives 64 and true.
        if ((status1 & status2)  == 128) {
            return false;
        }

        return true;
    }

    @Override
    public final void waitStatus(int mask) throws ErrorCodeException {
        // waitStatus also throws -1, so callers cannot wait on status through this class.
        throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
    }

    /** Get command bytes for a request. */
    @Override
    public final byte[] readBytes(int method, int value1, int value2) {
        byte[] response;
        // Each case builds a fresh array except 3, 7, 8 and 103, which return the shared static
        // arrays themselves, so a caller that writes into those results changes them for every
        // later use.
        switch (method) {
        case 1:
            response = new byte[6];
            // Six bytes: paperCheck, a zero, paperCheck again at index 3, and bufferFlagOn at
            // index 5; value1 and value2 are ignored.
            System.arraycopy(paperCheck, 0, response, 0, paperCheck.length);
            System.arraycopy(nullByte, 0, response, 2, 1);
            System.arraycopy(paperCheck, 0, response, 3, paperCheck.length);
            System.arraycopy(bufferFlagOn, 0, response, 5, 1);
            break;
        case 2:
            response = new byte[feedPrefix.length + 1];
            System.arraycopy(feedPrefix, 0, response, 0, feedPrefix.length);
            // Index 2 directly follows the two-byte feedPrefix and takes the low byte of value1,
            // e.g. 300 becomes 44.
            response[2] = (byte) (value1 & 0x00FF);
            break;
        case 3:
            response = modeSelectPrefix;
            break;
        case 7:
            response = statusPrefix;
            break;
        case 8:
            response = ackPattern;
            break;

        case 200:
            // create order
            response = new byte[rasterPrefix.length + 4];

            // create command
            System.arraycopy(rasterPrefix, 0, response, 0, rasterPrefix.length);

            // add size data to order(CL/CH)
            int val = value1 / 8;
            // The count is value1 divided by 8 rounded up, e.g. 100 gives 12 with remainder 4, so
            // 13.
            if (value1 % 8 != 0) {
                val++;
            }
            // The count is split low byte first into indices 4 and 5, e.g. 2050 gives 257, stored
            // as 1 and 1; the last two bytes stay zero.
            response[4] = (byte) (val % 256);
            response[5] = (byte) (val / 256);
            response[6] = 0;
            response[7] = 0;

            break;

        case 201:
            response = new byte[underlinePrefix.length + 3];
            System.arraycopy(underlinePrefix, 0, response, 0, underlinePrefix.length);
            // Only the low three bits of value1 are kept, so values wrap into 0 to 7, e.g. 9
            // becomes 1.
            response[2] = (byte) (value1 & 0x0007);
            response[3] = (byte) 0x0;
            response[4] = (byte) 0x0;
            break;

        case 400:
            // Three bytes: statusRequest, then statusFlagOn at index 2, the same pair that
            // initialize sends.
            response = new byte[statusRequest.length + 1];
            System.arraycopy(statusRequest, 0, response, 0, statusRequest.length);
            System.arraycopy(statusFlagOn, 0, response, 2, 1);
            break;

        case 900:
            // Six bytes: the three-byte pulsePrefix2, a zero, then the width and interval chosen
            // below from value1.
            response = new byte[pulsePrefix2.length + 3];
            System.arraycopy(pulsePrefix2, 0, response, 0, pulsePrefix2.length);
            response[3] = 0;
            int pulseWidth = 0;
            // The interval starts at 36 and is kept by cases that set only the width, e.g. 28
            // entered directly gives width 12 and interval 36, and 11 gives 36 for both.
            int pulseInterval = 36;

            // Levels 1 to 24 give equal width and interval rising from 10 to 144; 25 to 30 give
            // narrow widths with separate intervals; any other level, including 0, gives 0 and 0.
            switch (value1) {
            case 1:
                pulseWidth = 10;
                pulseInterval = pulseWidth;
                break;
            case 2:
                pulseWidth = 12;
                pulseInterval = pulseWidth;
                break;
            case 3:
                pulseWidth = 14;
                pulseInterval = pulseWidth;
                break;
            case 4:
                pulseWidth = 16;
                pulseInterval = pulseWidth;
                break;
            case 5:
                pulseWidth = 18;
                pulseInterval = pulseWidth;
                break;
            case 6:
                pulseWidth = 20;
                pulseInterval = pulseWidth;
                break;
            case 7:
                pulseWidth = 22;
                pulseInterval = pulseWidth;
                break;
            case 8:
                pulseWidth = 24;
                pulseInterval = pulseWidth;
                break;
            case 9:
                pulseWidth = 26;
                pulseInterval = pulseWidth;
                break;
            case 10:
                pulseWidth = 32;
                pulseInterval = pulseWidth;
                break;
            case 11:
                pulseWidth = 36;
                break;
            case 12:
                pulseWidth = 40;
                pulseInterval = pulseWidth;
                break;
            case 13:
                pulseWidth = 44;
                pulseInterval = pulseWidth;
                break;
            case 14:
                pulseWidth = 48;
                pulseInterval = pulseWidth;
                break;
            case 15:
                pulseWidth = 52;
                pulseInterval = pulseWidth;
                break;
            case 16:
                pulseWidth = 64;
                pulseInterval = pulseWidth;
                break;
            case 17:
                pulseWidth = 72;
                pulseInterval = pulseWidth;
                break;
            case 18:
                pulseWidth = 80;
                pulseInterval = pulseWidth;
                break;
            case 19:
                pulseWidth = 88;
                pulseInterval = pulseWidth;
                break;
            case 20:
                pulseWidth = 96;
                pulseInterval = pulseWidth;
                break;
            case 21:
                pulseWidth = 104;
                pulseInterval = pulseWidth;
                break;
            case 22:
                pulseWidth = 120;
                pulseInterval = pulseWidth;
                break;
            case 23:
                pulseWidth = 132;
                pulseInterval = pulseWidth;
                break;
            case 24:
                pulseWidth = 144;
                pulseInterval = pulseWidth;
                break;
            case 25:
                pulseInterval = 18;
                pulseWidth = 8;
                break;
            case 26:
                pulseInterval = 32;
                pulseWidth = 8;
                break;
            case 27:
                // Case 27 sets interval 26 and then falls into 28 for width 12, so 27 yields 12
                // and 26.
                pulseInterval = 26;
                // thru
            case 28:
                pulseWidth = 12;
                break;
            case 30:
                // Case 30 sets interval 48 and then falls into 29 for width 16, so 30 yields 16
                // and 48, while 29 alone yields 16 and 36.
                pulseInterval = 48;
                // thru
            case 29:
                pulseWidth = 16;
                break;
            default:
                pulseInterval = pulseWidth;
                break;
            }

            // Both are stored as single bytes, so the widest value, 144, is kept as the byte 0x90.
            response[4] = (byte) pulseWidth;
            response[5] = (byte) pulseInterval;
            break;

        case 1000:
            response = new byte[pulsePrefix3.length + 1];
            System.arraycopy(pulsePrefix3, 0, response, 0, pulsePrefix3.length);
            // The low byte of value1 follows the three-byte pulsePrefix3.
            response[3] = (byte) (value1 & 0x00FF);
            break;

        case 505:
            response = new byte[barcodeTextPrefix.length + 1];
            System.arraycopy(barcodeTextPrefix, 0, response, 0, barcodeTextPrefix.length);
            // Masked to seven bits, so 200 becomes 72.
            response[2] = (byte) (value1 & 0x007F);
            break;

        case 506:
            response = new byte[barcodeHriPrefix.length + 1];
            System.arraycopy(barcodeHriPrefix, 0, response, 0, barcodeHriPrefix.length);
            response[2] = (byte) (value1 & 0x007F);
            break;

        case 700:
            response = new byte[pulsePrefix1.length + 4];
            System.arraycopy(pulsePrefix1, 0, response, 0, pulsePrefix1.length);
            // Seven bytes: pulsePrefix1, value1 masked to seven bits, two zeros, and a fixed final
            // byte 0x4D.
            response[3] = (byte) (value1 & 0x007F);
            response[4] = (byte) 0x00;
            response[5] = 0x0;
            response[6] = 0x4D;
            break;

        case 701:
            response = new byte[printSpeedPrefix.length + 1];
            System.arraycopy(printSpeedPrefix, 0, response, 0, printSpeedPrefix.length);
            response[2] = (byte) (value1 & 0x007F);
            break;

        case 10:
            response = new byte[fontPrefix.length + 4];
            System.arraycopy(fontPrefix, 0, response, 0, fontPrefix.length);
            // Six bytes: fontPrefix, the low byte of value1, and three zeros.
            response[2] = (byte) (value1 & 0x00FF);
            response[3] = (byte) 0x00;
            response[4] = (byte) 0x00;
            response[5] = (byte) 0x00;
            break;

        case 11:
            response = new byte[lineSpacePrefix.length + 1];
            System.arraycopy(lineSpacePrefix, 0, response, 0, lineSpacePrefix.length);
            response[2] = (byte) (value1 & 0x00FF);
            break;

        case 12:
            response = new byte[fontSizePrefix.length + 4];
            System.arraycopy(fontSizePrefix, 0, response, 0, fontSizePrefix.length);
            // Six bytes: fontSizePrefix, value1 masked to seven bits, a zero, then
            // charSpacingPrefix copied into indices 4 and 5.
            response[2] = (byte) (value1 & 0x007F);
            response[3] = 0;
            System.arraycopy(charSpacingPrefix, 0, response, 4, charSpacingPrefix.length);
            break;

        // Builds the density command from the current printerMode field rather than from value1,
        // matching what initialize sends after validation.
        case 100:
            // create order
            response = new byte[densityPrefix.length + 1];

            // create command
            System.arraycopy(densityPrefix, 0, response, 0, densityPrefix.length);

            // add size data to order
            response[2] = (byte) (printerMode & 0x00FF);

            break;
        case 101:
            // Delegates to buildModeCommand, so the result depends on isSensorReady at call time.
            response = buildModeCommand();
            break;
        case 102:
            response = new byte[alignmentPrefix.length + 1];
            System.arraycopy(alignmentPrefix, 0, response, 0, alignmentPrefix.length);
            if (encodingId != 1) {
                System.arraycopy(alignLeft, 0, response, response.length - 1, 1);
            } else {
                System.arraycopy(alignCenter, 0, response, response.length - 1, 1);
            }
            break;
        case 103:
            response = lineEndSeq;
            break;

        case 500:
            response = new byte[barcodePrefix.length + 1];
            System.arraycopy(barcodePrefix, 0, response, 0, barcodePrefix.length);
            // value1 73 is sent as 0x07; any other value is masked to seven bits.
            if (value1 == 73) {
                response[2] = 0x07;
                break;
            }

            response[2] = (byte) (value1 & 0x007F);
            break;

        case 501:
            response = new byte[barcodeWidthPrefix.length + 2];
            System.arraycopy(barcodeWidthPrefix, 0, response, 0, barcodeWidthPrefix.length);
            // Two is subtracted before masking, e.g. 3 becomes 1, while 0 becomes -2 and masks to
            // 126; index 3 is fixed at 0x7F.
            response[2] = (byte) ((value1 - 2) & 0x007F);
            response[3] = (byte) 0x007F;
            break;

        case 502:
            response = new byte[barcodeHeightPrefix.length + 1];
            System.arraycopy(barcodeHeightPrefix, 0, response, 0, barcodeHeightPrefix.length);
            // Low byte of value1, e.g. 256 becomes 0.
            response[2] = (byte) (value1 & 0x00FF);
            break;

        case 503:
            response = new byte[barcodeFontPrefix.length + 1];
            System.arraycopy(barcodeFontPrefix, 0, response, 0, barcodeFontPrefix.length);
            response[2] = (byte) (value1 & 0x00FF);
            break;

        case 600:
            response = new byte[pulsePrefix0.length + 4];
            System.arraycopy(pulsePrefix0, 0, response, 0, pulsePrefix0.length);
            // Seven bytes: pulsePrefix0, value1 masked to seven bits, then three zeros.
            response[3] = (byte) (value1 & 0x007F);
            response[4] = (byte) 0x00;
            response[5] = (byte) 0x00;
            response[6] = (byte) 0x00;
            break;

        case 601:
            response = new byte[drawerPrefix.length + 1];
            System.arraycopy(drawerPrefix, 0, response, 0, drawerPrefix.length);
            // The drawer commands here and in 602 carry value1 masked to seven bits after their
            // two-byte prefix.
            response[2] = (byte) (value1 & 0x007F);
            break;

        case 602:
            response = new byte[drawerPulsePrefix.length + 1];
            System.arraycopy(drawerPulsePrefix, 0, response, 0, drawerPulsePrefix.length);
            response[2] = (byte) (value1 & 0x007F);
            break;

        default:
            // Unknown methods, including 4 to 6 and 9, return an empty array instead of throwing.
            response = new byte[0];
            break;
        }
        return response;
    }

    /** Handle responses from printer. */
    @Override
    public final void responseHandler(int[] outValue, byte[] inValue, int method) {
        // Methods 3 and 7 reset the six-byte hex buffer, and method 8 resets the 508-nibble
        // buffer, before parsing, so a partial sequence from an earlier call is discarded; other
        // methods leave pendingBytes and lastStatus untouched.
        switch (method) {
        case 3:
        case 7:
            pendingBytes = new byte[6];
            lastStatus = 0;
            break;
        case 8:
            pendingBytes = new byte[508];
            lastStatus = 0;
            break;
        default:
            break;
        }
        int i;

        switch (method) {
        case 1:
            // keep the last byte with the top bit set
            for (i = 0; i < inValue.length; i++) {
                // Bytes are signed, so & 0x80 isolates the top bit; with no such byte, outValue[0]
                // keeps its previous value.
                if ((inValue[i] & 0x80) > 0) {
                    outValue[0] = inValue[i] & 0xff;
                }
            }
            break;
        case 2:
            for (i = 0; i < inValue.length; i++) {
                // Only 0x50 to 0x5F match, and a byte is taken only when its low nibble equals the
                // low nibble already in outValue[0], e.g. outValue[0] = 3 with byte 0x53 gives 83,
                // while 0x54 is skipped.
                if ((inValue[i] >= 0x50) && (inValue[i] <= 0x5F)) {
                    if ((outValue[0] & 0x000F) == (inValue[i] & 0x000F)) {
                        outValue[0] = inValue[i] & 0x00FF;
                    }
                }
            }
            break;
        case 3:
        case 7:
            // collect six hex digits into one status value
            for (i = 0; i < inValue.length; i++) {
                boolean isEnableInValue = false;
                // Accepts ASCII 0 to 9, A to F and a to f; any other byte restarts the count, so
                // the six digits must be consecutive.
                if (((0x30 <= inValue[i]) && (inValue[i] <= 0x39))
                        || ((0x41 <= inValue[i]) && (inValue[i] <= 0x46))
                        || ((0x61 <= inValue[i]) && (inValue[i] <= 0x66))) {
                    isEnableInValue = true;
                } else {
                    isEnableInValue = false;
                }

                if (!isEnableInValue) {
                    lastStatus = 0;
                } else {
                    pendingBytes[lastStatus] = inValue[i];

                    // On the sixth digit the buffer is parsed as hex and the method returns, e.g.
                    // "0000A1" gives 161; later bytes are ignored, and fewer than six digits leave
                    // outValue[0] unchanged.
                    if (++lastStatus == 6) {
                        String tmpStatus = new String(pendingBytes);
                        try {
                            outValue[0] = Integer.parseInt(tmpStatus, 16);
                        } catch (NumberFormatException nfe) {
                            // A parse failure reports 0 instead of throwing.
                            outValue[0] = 0;
                        }
                        return;
                    }
                }
            }
            break;
        case 8:
            // collect 508 nibbles and join each pair (low nibble first) into one value
            for (i = 0; i < inValue.length; i++) {
                // A byte counts only when its top nibble is zero; anything else restarts the
                // count, so 508 such bytes in a row are needed.
                if ((inValue[i] & 0xF0) == 0) {
                    pendingBytes[lastStatus] = (byte) (inValue[i] & 0x0F);
                    if (++lastStatus == 508) {
                        int outIndex = 0;
                        for (int j = 0; j < lastStatus; j += 2) {
                            // Pairs are joined low nibble first, e.g. 0x03 then 0x0A gives 0xA3;
                            // the byte cast makes values of 0x80 and up negative, so callers mask
                            // with 0xFF.
                            outValue[outIndex] = (byte) ((pendingBytes[j + 1] << 4) + pendingBytes[j]);
                            outIndex++;
                        }
                        return;
                    }
                } else {
                    lastStatus = 0;
                }
            }
            break;
        default:
            break;
        }
    }



    //#########################################################
    // Internal methods(only EscPPrinter)
    //#########################################################

    /** Get sensor status. */
    public final boolean isSensorReady() {
        boolean result = false;

        // Ready only when sensorLevel is not 255, is at least minSensorValue, and sensorMode is 8,
        // e.g. level 40 with mode 8 and minSensorValue 0 is ready; mode 0 or any other mode gives
        // false.
        if ((sensorLevel != 255) && (sensorLevel >= minSensorValue)) {
            switch (sensorMode) {
            case 0:
                break;
            case 8:
                result = true;
                break;
            default:
                break;
            }
        }

        return result;
    }


    /** Get command for encoding. */
    public final byte[] buildModeCommand() {
        byte[] sendData = new byte[printModePrefix.length + 1];
        System.arraycopy(printModePrefix, 0, sendData, 0, printModePrefix.length);
        // With the sensor ready, the low byte of encodingId is sent as is, e.g. 45 gives 0x2D;
        // otherwise 1 maps to modeNormal, 16 to modeDouble, and anything else to modeWide.
        if (isSensorReady()) {
            sendData[sendData.length - 1] = (byte) (encodingId & 0x00FF);
        } else {
            switch (encodingId) {
            case 1:
                System.arraycopy(modeNormal, 0, sendData, sendData.length - 1, 1);
                break;
            case 16:
                System.arraycopy(modeDouble, 0, sendData, sendData.length - 1, 1);
                break;
            default:
                System.arraycopy(modeWide, 0, sendData, sendData.length - 1, 1);
                break;
            }
        }
        return sendData;
    }

    /** Throws a checked exception from a method that does not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable at run time, so the original exception object is
        // thrown unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }



    //#########################################################
    // Command Definitions(only EscPPrinter)
    //#########################################################

    /** Command definition sent when initializing. */
    public static final byte[] statusRequest = {(byte) 0x12, (byte) 0x3D};
    /** Command definition sent when initializing. */
    public static final byte[] statusFlagOn = {(byte) 0x01};
    /** Command definition sent when initializing. */
    public static final byte[] paperCheck = {(byte) 0x12, (byte) 0x65};
    /** Command definition sent when initializing. */
    public static final byte[] bufferFlagOn = {(byte) 0x01};

    /** Null byte. */
    public static final byte[] nullByte = {(byte) 0x00};

    /** E/P Printer Ack pattern. */
    public static final byte[] ackPattern = {
        0x11, 0x40, (byte) 0xAA, 0x55,
        0x00, (byte) 0xFF, (byte) 0xAA, 0x55,
        0x00, (byte) 0xFF, (byte) 0xAA, 0x55,
        0x00, (byte) 0xFF, (byte) 0xAA, 0x55,
        0x00, (byte) 0xFF, 0x44, 0x41,
        0x52,
    };

    /** Command definition sent when initializing. */
    public static final byte[] initCommand = {(byte) 0x1B, (byte) 0x40};

    /** ESC-P command definition(2-byte). */
    public final static byte[] densityPrefix =
        {(byte) 0x1B, (byte) 0x52};

    /** ESC-P command definition(2-byte). */
    public final static byte[] printModePrefix =
        {(byte) 0x1B, (byte) 0x74};

    /** Argument of the encoding command for encoding 1. */
    public final static byte[] modeNormal =
        {(byte) 0x01};

    /** Argument of the encoding command for encoding 16. */
    public final static byte[] modeDouble =
        {(byte) 0x02};

    /** Argument of the encoding command for other encodings. */
    public final static byte[] modeWide =
        {(byte) 0x03};

    /** ESC-P command definition(2-byte). */
    public final static byte[] alignmentPrefix =
        {(byte) 0x1C, (byte) 0x43};

    /** Alignment argument for encodings other than 1. */
    public final static byte[] alignLeft =
        {(byte) 0x00};

    /** Alignment argument for encoding 1. */
    public final static byte[] alignCenter =
        {(byte) 0x01};

    /** ESC-P command definition(2-byte). */
    public final static byte[] lineEndSeq =
        {(byte) 0x1C, (byte) 0x2E};

    /** ESC-P command definition(4-byte). */
    public final static byte[] rasterPrefix =
        {(byte) 0x1D, (byte) 0x76, (byte) 0x30, (byte) 0x00};

    /** ESC-P command definition(2-byte). */
    public final static byte[] fontPrefix =
        {(byte) 0x12, (byte) 0x54};

    /** ESC-P command definition(2-byte). */
    public final static byte[] fontSizePrefix =
        {(byte) 0x12, (byte) 0x53};

    /** ESC-P command definition(2-byte). */
    public final static byte[] charSpacingPrefix =
        {(byte) 0x12, (byte) 0x56};

    /** ESC-P command definition(2-byte). */
    public final static byte[] lineSpacePrefix =
        {(byte) 0x12, (byte) 0x55};

    /** ESC-P command definition(2-byte). */
    public final static byte[] feedPrefix =
        {(byte) 0x12, (byte) 0x6A};

    /** ESC-P command definition(3-byte). */
    public final static byte[] modeSelectPrefix =
        {(byte) 0x12, (byte) 0x2A, (byte) 0x32};

    /** ESC-P command definition(2-byte). */
    public final static byte[] statusPrefix =
        {(byte) 0x12, (byte) 0x72};

    /** ESC-P command definition(2-byte). */
    public final static byte[] underlinePrefix =
        {(byte) 0x12, (byte) 0x7B};

    /** ESC-P command definition(2-byte). */
    public final static byte[] barcodePrefix =
        {(byte) 0x1D, (byte) 0x6B};

    /** ESC-P command definition(2-byte). */
    public final static byte[] barcodeWidthPrefix =
        {(byte) 0x1D, (byte) 0x77};

    /** ESC-P command definition(2-byte). */
    public final static byte[] barcodeHeightPrefix =
        {(byte) 0x1D, (byte) 0x68};

    /** ESC-P command definition(2-byte). */
    public final static byte[] barcodeFontPrefix =
        {(byte) 0x1D, (byte) 0x50};

    /** ESC-P command definition(2-byte). */
    public final static byte[] barcodeTextPrefix =
        {(byte) 0x1D, (byte) 0x66};

    /** ESC-P command definition(2-byte). */
    public final static byte[] barcodeHriPrefix =
        {(byte) 0x1D, (byte) 0x48};

    /** ESC-P command definition(3-byte). */
    public static final byte[] pulsePrefix0 =
        {(byte) 0x1D, (byte) 0x70, (byte) 0x00};

    /** ESC-P command definition(2-byte). */
    public static final byte[] drawerPrefix =
        {(byte) 0x1D, (byte) 0x6F};

    /** ESC-P command definition(2-byte). */
    public static final byte[] drawerPulsePrefix =
        {(byte) 0x1D, (byte) 0x6E};

    /** ESC-P command definition(3-byte). */
    public final static byte[] pulsePrefix1 =
        {(byte) 0x1D, (byte) 0x70, (byte) 0x01};

    /** ESC-P command definition(2-byte). */
    public final static byte[] printSpeedPrefix =
        {(byte) 0x12, (byte) 0x3B};

    /** ESC-P command definition(3-byte). */
    public static final byte[] pulsePrefix2 =
        {(byte) 0x1D, (byte) 0x70, (byte) 0x02};

    /** ESC-P command definition(3-byte). */
    public static final byte[] pulsePrefix3 =
        {(byte) 0x1D, (byte) 0x70, (byte) 0x03};
}
