/*
 * Encodes printer commands as byte arrays, sends them over the inherited connection and decodes
 * the bytes the printer sends back into integer values. readBytes maps a numeric command type to
 * its bytes, and parseResponse sizes the shared pendingBytes buffer and resets the lastStatus
 * cursor for that type. checkPrinterResponse then feeds the received bytes through a per-command
 * state machine and writes its results into the caller's int array. resetPrinter sends a reset and
 * polls getPrinterId until it equals statusByte or a deadline passes. initialize waits for the
 * line to settle, confirms the printer ID (falling back to repeated resets), reads a 40-byte
 * status block and, if that works, sends one frame of initialization, character set, code page and
 * sensor settings.
 */
package printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;
import bluetooth.printer.BluetoothConnection;
import bluetooth.printer.NetPrinterPort;
import bluetooth.printer.TcpManager;
import frame.FrameHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * The connection, the timeouts, the pendingBytes/lastStatus receive state, statusByte,
 * printerMode, encodingId and the send, receive and locking helpers are not declared here and come
 * from the base class; this class adds only the byte-level command building and response decoding
 * on top of them.
 */
public abstract class EscPosPrinter extends PrinterBase {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    // <editor-fold defaultstate="collapsed" desc="commandUtils">
    public static final byte[] initCommand = new byte[]{0x1b, 0x40};
    /**
     * Zero-length; readBytes returns this very array for command type 9, and initialize passes it
     * as the body of both of its printer-ID queries, so those queries carry no command bytes of
     * their own.
     */
    public static final byte[] noPrefix = new byte[0];
    /**
     * Followed by oneByte both in the initialization frame that initialize builds and in the
     * three-byte command readBytes returns for type 400, so the two places send the same bytes.
     */
    public static final byte[] dleEqualPrefix = new byte[]{0x12, 0x3d};
    public static final byte[] oneByte = new byte[]{0x01};
    /**
     * Combined with fullByte into one three-byte sequence: initialize starts its ID frame and its
     * status query with it, and readBytes returns the same three bytes for type 1 on connections
     * that are not a TcpManager.
     */
    public static final byte[] justifyPrefix = new byte[]{0x1d, 0x61};
    /**
     * The cast is needed because 0xff lies outside Java's signed byte range; the stored value is
     * -1, which is what gets copied into every command that uses it.
     */
    public static final byte[] fullByte = new byte[]{(byte) 0xff};
    /**
     * Used only in initialize's status query, placed after justifyPrefix and fullByte and before
     * oneByteAlt.
     */
    public static final byte[] dleSPrefix = new byte[]{0x12, 0x53};
    public static final byte[] oneByteAlt = new byte[]{0x01};
    /**
     * Returned as is by readBytes for command type 8, so that type produces no bytes at all.
     */
    public static final byte[] emptyAltA = new byte[0];
    /**
     * Returned as is by readBytes for command type 13, which therefore also produces no bytes.
     */
    public static final byte[] emptyAltB = new byte[0];
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initializePrinter">
    // Character set settings command
    public static final byte[] charsetCommand = new byte[]{0x1b, 0x52};
    /**
     * Completed with the low byte of encodingId as a third byte, both in initialize and in
     * readBytes type 101; charsetCommand is completed the same way with the low byte of
     * printerMode.
     */
    public static final byte[] codePageCommand = new byte[]{0x1b, 0x74};
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Inner Values">
    public static final byte[] queryPrefix = new byte[]{0x1c, 0x43};
    /**
     * Becomes the third byte of buildStatusQuery's result for type 1, and for any other type
     * whenever encodingId is not 1.
     */
    public static final byte[] zeroByte = new byte[]{0x00};
    /**
     * Becomes the third byte of buildStatusQuery's result only when the type is not 1 and
     * encodingId equals 1.
     */
    public static final byte[] oneByteSecondary = new byte[]{0x01};
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="checkPrinterResponse">
    public static final byte[] cancelCommand = new byte[]{0x1c, 0x2e};
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Status">
    public final byte[] statusMask = new byte[0];
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="writeCommand">
    public static final byte[] alignCommand = new byte[]{0x1b, 0x61};
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="createCommand">
    public static final byte[] emptyCmdL = new byte[0];
    public static final byte[] emptyCmdM = new byte[0];
    public static final byte[] emptyCmdN = new byte[0];
    public static final byte[] emptyCmdO = new byte[0];
    public static final byte[] emptyCmdP = new byte[0];
    public static final byte[] emptyCmdQ = new byte[0];
    public static final byte[] emptyCmdR = new byte[0];
    /**
     * First two bytes of the type-2 command from readBytes; the third byte is the low byte of
     * arg1.
     */
    public static final byte[] dleQPrefix = new byte[]{0x12, 0x71};
    public static final byte[] emptyCmdT = new byte[0];
    public static final byte[] emptyCmdU = new byte[0];
    public static final byte[] emptyCmdV = new byte[0];
    public static final byte[] emptyCmdW = new byte[0];
    /**
     * Prefix for readBytes type 500, whose third byte is arg1 kept to 7 bits and which gains a
     * fourth byte only for arg1 72 or 73.
     */
    public static final byte[] barcodeCommand = new byte[]{0x1d, 0x6b};
    /**
     * Prefix for readBytes type 501; the width in arg1 is kept to its low 7 bits.
     */
    public static final byte[] barcodeWidthCommand = new byte[]{0x1d, 0x77};
    /**
     * Prefix for readBytes type 502; unlike the neighbouring barcode settings, the height keeps
     * all 8 bits of arg1.
     */
    public static final byte[] barcodeHeightCommand = new byte[]{0x1d, 0x68};
    /**
     * Prefix for readBytes type 504, whose third byte is arg1 minus 11, kept to 7 bits.
     */
    public static final byte[] dleColonPrefix = new byte[]{0x12, 0x3a};
    /**
     * Prefix for readBytes type 505, followed by arg1 kept to 7 bits.
     */
    public static final byte[] barcodeFontCommand = new byte[]{0x1d, 0x66};
    /**
     * Prefix for readBytes type 506, followed by arg1 kept to 7 bits.
     */
    public static final byte[] barcodeTextPosCommand = new byte[]{0x1d, 0x48};
    public static final byte[] emptyCmdD0 = new byte[0];
    /**
     * Prefix for readBytes type 601, followed by arg1 kept to 7 bits.
     */
    public static final byte[] barcodeTypeCommand = new byte[]{0x1d, 0x6f};
    /**
     * Prefix for readBytes type 602, followed by arg1 kept to 7 bits.
     */
    public static final byte[] qrCommand = new byte[]{0x1d, 0x6e};
    public static final byte[] emptyCmdG0 = new byte[0];
    /**
     * Prefix for readBytes type 701, followed by arg1 kept to 7 bits.
     */
    public static final byte[] dleSemicolonPrefix = new byte[]{0x12, 0x3b};
    public static final byte[] emptyCmdI0 = new byte[0];
    public static final byte[] emptyCmdJ0 = new byte[0];
    public static final byte[] emptyCmdK0 = new byte[0];
    public static final byte[] emptyCmdL0 = new byte[0];
    public static final byte[] emptyCmdM0 = new byte[0];
    public static final byte[] emptyCmdN0 = new byte[0];
    public static final byte[] emptyCmdO0 = new byte[0];
    /**
     * Prefix for readBytes type 802, followed by both arguments halved with rounding up.
     */
    public static final byte[] escRawCommand = new byte[]{0x1b, 0x1e};
    public static final byte[] emptyCmdQ0 = new byte[0];
    public static final byte[] emptyCmdR0 = new byte[0];
    public static final byte[] emptyCmdS0 = new byte[0];
    public static final byte[] emptyCmdT0 = new byte[0];
    // </editor-fold>

    public int sensorMode;
    /**
     * Read by initialize with the same digit encoding as sensorMode: 0 and 1 add nothing, values
     * above 100 pick a status byte and bit, and everything from 2 to 100 or below 0 is ignored.
     */
    public int secondarySensorMode;

    /**
     * Boxed, and unboxed by waitStatus before anything else happens there, so it needs a value
     * before waitStatus is called.
     */
    public Boolean portAvailable;

// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">

    /**
     * Constructor <br>
     *
     * @param printerId   Printer ID
     * @param lang        Printer language
     * @param codepage    Code page
     * @param dpi         DPI value
     */
    public EscPosPrinter(int printerId, int lang, int codepage, int dpi) {

        // Passes all four values through unchanged; this class keeps no constructor state of its
        // own, so sensorMode, secondarySensorMode and portAvailable stay at their field defaults
        // until set from outside.
        super(printerId, lang, codepage, dpi);

    }

// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="restPrinter">

    /**
     * Reset the printer
     */
    public final void resetPrinter() {

        // Every Throwable from the body, including the checked ErrorCodeException, is caught at
        // the end and rethrown unchanged through sneakyThrow, which is why the method declares no
        // throws clause.
        try {

            final String TAG = "restPrinter";

            // Paired with the level-1 entry written in the finally block, so each call leaves a
            // start and an end line in the log even when it fails.
            FileLogger.writeLog(0, "EscPosPrinter", TAG, null);

            // A closed port is rejected with code -12 before the connection is touched or any lock
            // is requested.
            if (!isConnected()) {
                throw new ErrorCodeException(-12, "Port closed.");
            }

            try {

                // The boolean from handleCommand(12) is handed unchanged to sendData below; the
                // same id 12 is used for releaseLock on the last connection branch.
                boolean isExists = connection.handleCommand(12);

                connection.readBytes(false);

                //Send reset command.
                if (connection instanceof NetPrinterPort) {

                    // On a network port no reset bytes are sent from this method; only
                    // selectChannel is called, with the read timeout.
                    connection.selectChannel(readTimeout);

                } else {

                    FileLogger.writeLog(2, "EscPosPrinter", "send reset command start.", null);
                    // readBytes(1001, 0, 0) supplies the reset bytes, which depend only on the
                    // connection type: a FrameHeader built with 0x40 on a TcpManager, otherwise
                    // emptyCmdR0; both numeric arguments are ignored for that type.
                    sendData(readBytes(1001, 0x00, 0x00), 12, readTimeout, isExists);
                    FileLogger.writeLog(2, "EscPosPrinter", "send reset command success.", null);

                    // Called after the reset has gone out, in the same form as on the network
                    // path, so both paths end with selectChannel before the one-second wait.
                    connection.selectChannel(readTimeout);

                }

                //Wait 1 second.
                Thread.sleep(1000);

                //Query the printer ID for at least 20 seconds.
                int checkMaxQueryTime = Math.max(receiveTimeout, 20000);

                //Check if the BT is recovered.
                if (connection instanceof BluetoothConnection || connection instanceof NetPrinterPort) {

                    // Start of the polling window; each pass compares the elapsed milliseconds
                    // with checkMaxQueryTime, so with receiveTimeout 5000 the window is 20000 ms
                    // and with receiveTimeout 30000 it is 30000 ms.
                    Date date = new Date();

                    //Get if response is gotten.
                    boolean isOK;

                    // Loops until the printer reports its ID or the window closes; every continue
                    // jumps back to the time check, so the loop cannot run past the window.
                    do {

                        if ((new Date().getTime() - date.getTime()) < checkMaxQueryTime) {

                            try {

                                // A paused connection that is not a network port, or an ID other
                                // than statusByte, counts as not yet recovered. Because the paused
                                // test comes first and short-circuits, getPrinterId is not called
                                // while a Bluetooth link is paused.
                                if ((!(connection instanceof NetPrinterPort) && connection.isPaused())
                                        || getPrinterId() != statusByte) {
                                    Thread.sleep(100);
                                    continue;
                                }

                                isOK = true;
                                break;
                            } catch (Exception ignored) {

                                // A failed query pauses a Bluetooth connection, so the following
                                // passes take the paused branch and sleep 100 ms each until the
                                // connection is no longer paused or the window ends; other
                                // connection types retry at once without sleeping.
                                if (connection instanceof BluetoothConnection) {

                                    connection.setPaused(true);

                                }
                            }
                        } else {
                            isOK = false;
                            break;
                        }
                    } while (true);

                    // A paused connection is resumed before the error is thrown; the finally block
                    // below resumes it again in every case, so a caller never receives the
                    // connection in a paused state.
                    if (!isOK) {
                        if (connection.isPaused()) {
                            connection.setPaused(false);
                        }

                        throw new ErrorCodeException(-201,
                                "Response has not been gotten.");
                    }

                } else {

                    //Wait until all bytes are transmitted.
                    connection.awaitCompletion();

                    //Release lock.
                    releaseLock(12);

                    // Resumed before polling starts, directly after releaseLock(12), so the ID
                    // queries in the loop below are not held back.
                    connection.setPaused(false);

                    // Fixed start time; limitTime is recomputed on each pass from it but always
                    // yields the same deadline, shared by both the outer and the inner loop.
                    long startTime = (new Date()).getTime();

                    ((TcpManager) connection).retryDisabled = true;

                    boolean isOK;

                    //Wait for printer's processing will finish.
                    waitLoop:
                    do {

                        long limitTime = checkMaxQueryTime + startTime;

                        if ((new Date()).getTime() >= limitTime) {

                            isOK = false;
                            break;

                        }

                        //Try to get the printer info.
                        try {

                            // Once the ID matches, an inner loop waits in 500 ms steps until
                            // getStatus returns non-zero, bounded by the same deadline; break
                            // waitLoop leaves both loops at once with isOK false.
                            if (getPrinterId() == statusByte) {

                                //Wait until data can be read.
                                do {

                                    if ((new Date()).getTime() >= limitTime) {

                                        isOK = false;
                                        break waitLoop;

                                    }

                                    // The sleep comes before the status test in this do-while, so
                                    // even a printer that is ready at once costs at least 500 ms
                                    // here.
                                    Thread.sleep(500);

                                } while (connection.getStatus() == 0);

                                isOK = true;
                                break;
                            }

                        } catch (Exception ex) {

                            // A failed query is only logged; the loop then sleeps 100 ms and
                            // queries again until the deadline is reached.
                            FileLogger.writeLog(2, "EscPosPrinter", "resetPrinter",
                                    "Failed to get response request. " + ex.getMessage());

                        }

                        //Wait 100ms until next query is executed.
                        try {

                            Thread.sleep(100);

                        } catch (Exception ex) {

                            FileLogger.writeLog(2, "EscPosPrinter", "resetPrinter",
                                    "Failed to sleep. " + ex.getMessage());

                        }
                    } while (true);

                    ((TcpManager) connection).retryDisabled = false;

                    //If response packet could not be processed, throw exception.
                    if (!isOK) {

                        if (connection.isPaused()) {

                            connection.setPaused(false);

                        }

                        throw new ErrorCodeException(-201,
                                "Response has not been gotten.");

                    }

                }

            } catch (InterruptedException ex) {
                // Only the one-second wait can end up here, since every sleep inside the polling
                // loops catches its own exception; the interruption is printed and the method
                // returns without throwing the timeout error.
                ex.printStackTrace();
            } finally {
                //Restore the status.
                connection.setPaused(false);

                FileLogger.writeLog(1, "EscPosPrinter", TAG, null);
            }

        } catch (Throwable thrown) {
            // This throw is never reached because sneakyThrow throws itself; writing it lets the
            // catch block end without a return value or a throws clause.
            throw sneakyThrow(thrown);
        }
    }

// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="initializePrinter">

    /**
     * Initialize the printer
     */
    @Override
    public void initialize() throws ErrorCodeException {

        byte[] responseData;
        // Set true either when the first ID check matches or when the status block is read in
        // full, and never set back to false; either event lets the configuration frame be sent,
        // while recovery through the reset loop alone does not.
        boolean isOK = false;

        byte[] dleStarCommand;

        // Zero-length body for both ID queries, so writeAndReadBytes sends no command bytes of its
        // own and only collects the reply.
        byte[] commandLineFeed = noPrefix;

        byte[] commandCR = fullByte;

        byte[] commandJustifyPrefix = justifyPrefix;

        // One-element array so that checkPrinterResponse and parseResponse can write the decoded
        // ID back to this method.
        int[] idByte = new int[1];

        // Holds the 40 bytes decoded from the 80 nibble slots of the status reply; the sensor
        // settings below read one byte of it each.
        byte[] wStatus = new byte[40];

        FileLogger.writeLog(2, "EscPosPrinter", "initializePrinter", "analyzeReceiveData Start");

        // <editor-fold defaultstate="collapsed" desc="Sent if the printer ID command.">

        // Wait up to 3 seconds for incoming data.
        Date date = new Date();
        // Waits in 100 ms steps for up to 3 seconds, leaving early once more than 500 ms have
        // passed and getStatus is non-zero; if the status turns non-zero after 200 ms, the loop
        // still runs until just past 500 ms.
        do {

            try {

                Thread.sleep(100);

            } catch (InterruptedException ignored) {

            }

            if (((new Date()).getTime() - date.getTime()) > 500) {
                if (connection.getStatus() != 0) {
                    break;
                }
            }

        } while (3000 > (new Date().getTime() - date.getTime()));

        try {

            dleStarCommand = null;

            // Builds justifyPrefix followed by fullByte, the same three bytes readBytes returns
            // for type 1 on a connection that is not a TcpManager.
            dleStarCommand = concatBytes(dleStarCommand, commandJustifyPrefix);
            dleStarCommand = concatBytes(dleStarCommand, commandCR);

            // Sent as its own frame before the ID query; no reply is read for it here.
            connection.sendFrame(1, readTimeout, dleStarCommand);

            // Collects the ID reply with 3000 ms for both timeouts, passing 0x0e, the same byte
            // checkPrinterResponse treats as the start of a nibble reply.
            responseData = writeAndReadBytes(commandLineFeed, (byte) 0x0e, 3000, 3000);

            FileLogger.writeLog(0, "EscPosPrinter", "analyzeReceiveData", null);

            // Sized and reset by hand exactly as parseResponse does for type 9, because
            // checkPrinterResponse is called directly here rather than through parseResponse; the
            // log lines around it repeat parseResponse's entries for the same reason.
            pendingBytes = new byte[4];

            lastStatus = 0;

            // Type 9 expects two nibble bytes between a 0x0e and a 0x00 and stores the combined
            // byte in idByte[0]; a reply without that pattern leaves idByte[0] at 0.
            checkPrinterResponse(idByte, responseData, 9);

            FileLogger.writeLog(1, "EscPosPrinter", "analyzeReceiveData:Receive >>>>>>>>>> max time=0", null);

            FileLogger.writeLog(2, "EscPosPrinter", "initializePrinter", "analyzeReceiveData End");

            if (idByte[0] == statusByte) {
                isOK = true;
            }

        } catch (Exception ex) {
            // Fall back to resetting the printer below.
        }

        // The printer ID did not match: reset the printer and check again.
        if (!isOK) {

            // Start of the retry window, bounded by receiveTimeout; each failed attempt sleeps 100
            // ms and then resets the printer again.
            Date checkDateTime = new Date();

            do {

                if ((new Date()).getTime() - checkDateTime.getTime() < receiveTimeout) {

                    try {

                        //reset printer
                        resetPrinter();

                        // The same settle wait as before the first ID check, repeated after every
                        // reset so the ID is not queried while the printer is still restarting.
                        date = new Date();
                        do {
                            try {

                                Thread.sleep(100);

                            } catch (InterruptedException ignored) {

                            }

                            if (((new Date()).getTime() - date.getTime()) > 500) {
                                if (connection.getStatus() != 0) {
                                    break;
                                }
                            }

                        } while (3000 > (new Date().getTime() - date.getTime()));

                        //check printer info is correct
                        acquireLock(1);

                        responseData = writeAndReadBytes(commandLineFeed, (byte) 0x0e, 3000, 3000);

                        // Unlike the first check, this goes through parseResponse, which sizes
                        // pendingBytes to 4 and resets lastStatus for type 9 before decoding.
                        parseResponse(idByte, responseData, 9);

                        // A wrong ID is turned into an ErrorCodeException so it lands in the same
                        // catch as a failed reset: it is retried until receiveTimeout has passed
                        // and then rethrown to the caller.
                        if (idByte[0] != statusByte) {

                            throw new ErrorCodeException(-9999,
                                    "Parameter is invalid.:Printer model does not match.");

                        } else {
                            break;
                        }

                    } catch (ErrorCodeException ex) {

                        if ((new Date()).getTime() - checkDateTime.getTime() >= receiveTimeout) {

                            throw ex;

                        }

                        try {

                            Thread.sleep(100);

                        } catch (InterruptedException ignored) {

                        }

                    }
                } else {
                    // The window is already over: the loop ends without an error and
                    // initialization continues with the status query, where isOK is still false.
                    break;
                }

            } while (true);

        }

        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Status Check">

        // Determine the printer status.
        byte[] dleSStatusCommand = new byte[0];

        // The status query is justifyPrefix, fullByte, dleSPrefix and oneByteAlt, followed by
        // emptyCmdT0.
        dleSStatusCommand = concatBytes(dleSStatusCommand, commandJustifyPrefix);
        dleSStatusCommand = concatBytes(dleSStatusCommand, commandCR);
        dleSStatusCommand = concatBytes(dleSStatusCommand, dleSPrefix);
        dleSStatusCommand = concatBytes(dleSStatusCommand, oneByteAlt);
        dleSStatusCommand = concatBytes(dleSStatusCommand, emptyCmdT0);

        // Uses the configured readTimeout and receiveTimeout instead of the fixed 3000 ms of the
        // ID checks.
        responseData = writeAndReadBytes(dleSStatusCommand, (byte) 0x0e, readTimeout, receiveTimeout);

        // Eighty slots for the raw reply bytes, decoded below two at a time into the 40 bytes of
        // wStatus.
        pendingBytes = new byte[80];

        lastStatus = 0;

        // An empty reply skips decoding entirely, leaving wStatus all zero and isOK unchanged.
        if (responseData.length != 0) {

            for (byte value : responseData) {

                byte pos = value;

                // 0x0e restarts collection, 0x00 ends the reply and triggers decoding, and any
                // other byte is stored unmasked; its high nibble is dropped only while decoding.
                if ((pos & 0xFF) == 0x0E) {
                    // Initialized state flag ON if it is the first byte
                    lastStatus = 0;
                } else if ((pos & 0xFF) == 0x00) {

                    // Decodes all 80 slots no matter how many bytes arrived, using the odd slot as
                    // the high nibble and the even slot as the low one; slots 0 and 1 holding 0xE3
                    // and 0xF5 give wStatus[0] = 0x53.
                    int j = 0;

                    for (int i = 0; i < pendingBytes.length; i += 2) {

                        byte chkWork = (byte) (pendingBytes[i + 1] & 0x0F);

                        wStatus[j++] = (byte) ((chkWork << 4) + (byte) (pendingBytes[i] & 0x0F));

                    }
                    isOK = true;
                    // Stops at the first 0x00, so any bytes after it in the same reply are
                    // ignored.
                    break;

                } else {

                    pendingBytes[lastStatus++] = pos;

                }
            }
        }

        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Initialize and configure the printer.">
        if (isOK) {

            // Initialize the printer.
            byte[] _SendData = new byte[0];
            // initCommand, dleEqualPrefix and oneByte open a single frame; everything below is
            // appended to it, and it goes out in one sendFrame call at the end.
            _SendData = concatBytes(_SendData, initCommand);
            _SendData = concatBytes(_SendData, dleEqualPrefix);
            _SendData = concatBytes(_SendData, oneByte);

            // Character set settings
            byte[] charsetCommandBytes = new byte[3];
            // Copies the two-byte prefix and adds the low byte of printerMode; a printerMode of
            // 0x105 is sent as 0x05.
            System.arraycopy(charsetCommand, 0, charsetCommandBytes, 0, 2);
            charsetCommandBytes[2] = (byte) (printerMode & 0xFF);
            _SendData = concatBytes(_SendData, charsetCommandBytes);
            // Code page setting
            byte[] codePageCommandBytes = new byte[3];
            System.arraycopy(codePageCommand, 0, codePageCommandBytes, 0, 2);
            // Same construction for the code page, using the low byte of encodingId, identical to
            // readBytes type 101.
            codePageCommandBytes[2] = (byte) (encodingId & 0xFF);
            _SendData = concatBytes(_SendData, codePageCommandBytes);
            // buildStatusQuery(0) takes its default branch, so the last byte is 1 only when
            // encodingId is 1 and 0 otherwise.
            _SendData = concatBytes(_SendData, buildStatusQuery(0));
            _SendData = concatBytes(_SendData, cancelCommand);

            // Sensor setting
            switch (sensorMode) {
                case 0:
                    break;
                case 1:
                    // Mode 1 appends emptyCmdS0, which holds no bytes.
                    _SendData = concatBytes(_SendData, emptyCmdS0);
                    break;
                default: {
                    // Setting above 100
                    if (sensorMode > 100) {

                        // The hundreds place selects the status byte, the tens place the bit.
                        int index = sensorMode / 100;

                        byte bits;

                        // The tens digit picks the bit, counted from 1, so a tens digit of 3 gives
                        // mask 0x04; with sensorMode 231 the index is 2, the byte read is
                        // wStatus[1] and the units digit is 1.
                        byte bitJudge = (byte) (1 << (((sensorMode % 100) / 10) - 1));

                        boolean isChecked;

                        // Units digit 1 tests for the bit being clear, so isChecked is true when
                        // the masked bit is 0. Any other units digit inverts the mask and tests
                        // for the bit being set; with 232 and wStatus[1] = 0x04, bits becomes 0xFF
                        // against 0xFB, so isChecked is true.
                        if ((sensorMode % 10) == 1) {
                            bits = (byte) (wStatus[index - 1] & bitJudge);

                            isChecked = bits != bitJudge;
                        } else {
                            bitJudge = (byte) (255 - bitJudge);

                            bits = (byte) (wStatus[index - 1] | bitJudge);

                            isChecked = bits != bitJudge;
                        }

                        if (isChecked) {

                            int len = statusMask.length;
                            byte[] statusBuf = new byte[len];
                            System.arraycopy(wStatus, 0, statusBuf, 0, len);

                            statusMask[2] = (byte) (index | 0x80);

                            if (sensorMode % 10 == 1) {
                                statusMask[3] = (byte) (wStatus[index - 1] | bitJudge);
                            } else {
                                statusMask[3] = (byte) (wStatus[index - 1] & bitJudge);
                            }

                            _SendData = concatBytes(_SendData, statusMask);

                        }
                    }
                    break;
                }
            }

            // Sensor setting
            switch (secondarySensorMode) {
                // Mirrors the first switch for secondarySensorMode with the same digit encoding;
                // here mode 1 appends nothing at all.
                case 0:
                    break;
                case 1:
                    break;
                default: {
                    // Setting above 100
                    if (secondarySensorMode > 100) {

                        // The hundreds place selects the status byte, the tens place the bit.
                        int index = secondarySensorMode / 100;

                        byte bits;

                        // Same bit selection as for sensorMode: with 321 the index is 3, the byte
                        // read is wStatus[2], the mask is 0x02 and the units digit asks for the
                        // bit to be clear.
                        byte bitJudge = (byte) (1 << (((secondarySensorMode % 100) / 10) - 1));

                        boolean isChecked;

                        // Units digit 1 is true when the bit is clear and any other units digit is
                        // true when it is set, exactly as in the first switch.
                        if ((secondarySensorMode % 10) == 1) {
                            bits = (byte) (wStatus[index - 1] & bitJudge);

                            isChecked = bits != bitJudge;
                        } else {
                            bitJudge = (byte) (255 - bitJudge);

                            bits = (byte) (wStatus[index - 1] | bitJudge);

                            isChecked = bits != bitJudge;
                        }

                        if (isChecked) {

                            int len = statusMask.length;
                            byte[] statusBuf = new byte[len];
                            System.arraycopy(wStatus, 0, statusBuf, 0, len);

                            statusMask[2] = (byte) (index | 0x80);

                            if (secondarySensorMode % 10 == 1) {
                                statusMask[3] = (byte) (wStatus[index - 1] | bitJudge);
                            } else {
                                statusMask[3] = (byte) (wStatus[index - 1] & bitJudge);
                            }

                            _SendData = concatBytes(_SendData, statusMask);

                        }
                    }
                    break;
                }
            }

            // The whole configuration leaves in one frame, and only when isOK holds; otherwise
            // initialize returns without sending anything and without an error.
            connection.sendFrame(1, readTimeout, _SendData);

        }

        // </editor-fold>
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="waitStatus">

    /**
     * Send the wait command for the given state
     *
     * @param state 1 or 2; any other value is rejected
     */
    @Override
    public final void waitStatus(int state) {

        // Errors leave through sneakyThrow as in resetPrinter, so the checked ErrorCodeException
        // reaches the caller unchanged.
        try {

            int isMakeOnline;

            // Checked before the connection, so an unusable port reports -1 even when the port is
            // also closed.
            if (!this.portAvailable) {

                throw new ErrorCodeException(-1,
                        "The port which cannot be used was specified.");

            }

            if (!isConnected()) {
                throw new ErrorCodeException(-12, "Port closed.");
            }

            try {
                // Taken inside the try whose finally calls releaseLock(20), so the release runs
                // even when the state is rejected or sending fails.
                boolean isExists = connection.handleCommand(20);

                // Only 1 and 2 are accepted, each passed unchanged to readBytes type 801 as its
                // first argument.
                switch (state) {
                    case 1:
                        isMakeOnline = 1;
                        break;

                    case 2:
                        isMakeOnline = 2;
                        break;

                    default:
                        throw new NullPointerException();
                }

                // The kind 5 becomes the second argument of readBytes type 801.
                int kind = 5;

                byte[] dleSemicolonCommand = readBytes(801, isMakeOnline, kind);

                sendData(dleSemicolonCommand, 20, readTimeout, isExists);

            } finally {
                // Release lock.
                releaseLock(20);
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="analyzeReceiveData">

    /**
     * Extract response
     */
    @Override
    public final void parseResponse(int[] analyzeBytes, byte[] rcvBytes, int commandType) {

        FileLogger.writeLog(0, "EscPosPrinter", "analyzeReceiveData", null);

        // Sizes pendingBytes for the reply of the given command and resets lastStatus to 0 before
        // decoding; types not listed here keep the buffer and position left by the previous call.
        switch (commandType) {
            case 1: {

                // A TcpManager connection gets the 21 slots the framed decoder in
                // checkPrinterResponse fills; other links get 8, the count after which the nibble
                // decoder produces its value.
                if (connection instanceof TcpManager) {

                    pendingBytes = new byte[21];

                } else {

                    pendingBytes = new byte[8];

                }

                lastStatus = 0;

                break;
            }
            case 1001:

                // Same split for the reset reply; outside TcpManager one slot is enough, since
                // Bluetooth and network replies to this command are matched against single marker
                // bytes without using the buffer.
                if (connection instanceof TcpManager) {

                    pendingBytes = new byte[21];

                } else {

                    pendingBytes = new byte[1];

                }

                lastStatus = 0;

                FileLogger.writeLog(2, "EscPosPrinter", "analyzeReceiveData", "mReceiveData = " + pendingBytes.toString());
                break;

            case 1200:

                // Type 1200 is decoded like type 9, which uses only two of these five slots.
                pendingBytes = new byte[5];
                lastStatus = 0;
                break;

            case 3:
            case 4:
            case 5:

                // The three four-byte value types each collect eight nibbles before a value is
                // produced.
                pendingBytes = new byte[8];
                lastStatus = 0;
                break;

            case 8:

                // Eighty-two slots leave room for the 80 nibbles of the 40-value status block.
                pendingBytes = new byte[82];
                lastStatus = 0;
                break;

            case 9:

                pendingBytes = new byte[4];
                lastStatus = 0;
                break;

            // Other types, 2 and 1000 among them, are decoded without pendingBytes, so the buffer
            // is left as it was.
            default:
                break;
        }

        checkPrinterResponse(analyzeBytes, rcvBytes, commandType);

        FileLogger.writeLog(1, "EscPosPrinter", "analyzeReceiveData:Receive >>>>>>>>>> max time=0", null);

    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="readBytes">

    @Override
    public final byte[] readBytes(int commandType, int arg1, int arg2) {

        byte[] writeToWriter;
        byte[] commandPrefix;
        byte[] lengthBytes;
        byte[] heightBytes;

        // Maps a command type to its bytes; arg1 and arg2 matter only for the types that take
        // parameters, and an unknown type yields a new empty array rather than an error.
        switch (commandType) {
            case 1:
                // For type 1 a TcpManager connection gets a FrameHeader built with 0, other
                // connections the justifyPrefix plus fullByte sequence.
                if (connection instanceof TcpManager) {

                    FrameHeader headerCL = new FrameHeader((byte) 0);

                    return headerCL.toBytes();
                } else {

                    commandPrefix = new byte[3];
                    System.arraycopy(justifyPrefix, 0, commandPrefix, 0, 2);
                    System.arraycopy(fullByte, 0, commandPrefix, 2, 1);

                    return commandPrefix;
                }
            case 2:
                // A new three-byte array: dleQPrefix followed by the low byte of arg1, so 0x1FF is
                // sent as 0xFF.
                writeToWriter = new byte[3];
                System.arraycopy(dleQPrefix, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0xFF);
                return writeToWriter;

            // Types 3 to 6, 8, 9 and 13 return the shared constants themselves rather than new
            // arrays.
            case 3:
                return emptyCmdT;

            case 4:
                return emptyCmdU;

            case 5:
                return emptyCmdV;

            case 6:
                return emptyCmdW;

            case 8:
                return emptyAltA;

            case 9:
                return noPrefix;

            case 10:
                writeToWriter = new byte[18];
                System.arraycopy(emptyCmdN, 0, writeToWriter, 0, 18);
                writeToWriter[3] = (byte) 0x0B;
                writeToWriter[4] = (byte) 0x00;
                writeToWriter[5] = (byte) 0x00;
                writeToWriter[6] = (byte) 0x00;
                writeToWriter[10] = (byte) (arg1 & 0xFF);
                writeToWriter[11] = (byte) (arg2 & 0xFF);
                writeToWriter[13] = (byte) 0x00;
                writeToWriter[14] = (byte) 0x00;
                writeToWriter[15] = (byte) 0x00;
                writeToWriter[16] = (byte) 0x00;
                return writeToWriter;

            case 11:
                writeToWriter = new byte[9];
                System.arraycopy(emptyCmdP, 0, writeToWriter, 0, 9);
                writeToWriter[7] = (byte) (arg1 & 0xFF);
                writeToWriter[8] = (byte) (arg2 & 0xFF);
                return writeToWriter;

            case 12:
                writeToWriter = new byte[11];
                System.arraycopy(emptyCmdO, 0, writeToWriter, 0, 11);
                writeToWriter[7] = (byte) (arg1 & 0xFF);
                writeToWriter[8] = (byte) (arg2 & 0xFF);
                return writeToWriter;

            case 13:
                return emptyAltB;

            case 20:
                writeToWriter = new byte[5];
                System.arraycopy(emptyCmdQ, 0, writeToWriter, 0, 3);
                writeToWriter[3] = (byte) (arg1 & 0xFF);
                writeToWriter[4] = (byte) (arg2 & 0xFF);
                return writeToWriter;

            case 21:
                writeToWriter = new byte[4];
                System.arraycopy(emptyCmdR, 0, writeToWriter, 0, 3);
                writeToWriter[3] = (byte) (arg1 & 0xFF);
                return writeToWriter;

            // Same three bytes initialize builds for the character set, taken from the current
            // printerMode.
            case 100:
                lengthBytes = new byte[3];
                System.arraycopy(charsetCommand, 0, lengthBytes, 0, 2);
                lengthBytes[2] = (byte) (printerMode & 0xFF);
                return lengthBytes;

            // Same three bytes initialize builds for the code page, taken from the current
            // encodingId.
            case 101:
                lengthBytes = new byte[3];
                System.arraycopy(codePageCommand, 0, lengthBytes, 0, 2);
                lengthBytes[2] = (byte) (encodingId & 0xFF);
                return lengthBytes;

            case 102:
                // arg1 becomes the buildStatusQuery type, so 1 forces a zero last byte and any
                // other value depends on encodingId.
                lengthBytes = buildStatusQuery(arg1);
                return lengthBytes;

            case 103: {
                lengthBytes = cancelCommand;
                return lengthBytes;
            }

            case 200: {
                heightBytes = new byte[8];
                lengthBytes = emptyCmdL;

                System.arraycopy(lengthBytes, 0, heightBytes, 0, 3);

                heightBytes[3] = 0x00;

                // Width in bytes, rounded up.
                int len = arg1 / 8;

                // arg1 is a width in dots turned into whole bytes, rounding up: 100 dots give 12
                // with remainder 4, so 13.
                if ((arg1 % 8) != 0) {

                    len++;

                }

                // The byte count is split low byte first: 300 becomes 44 then 1.
                int lenPart1 = len % 256;
                int lenPart2 = len / 256;

                heightBytes[4] = (byte) (lenPart1 & 0xff);
                heightBytes[5] = (byte) (lenPart2 & 0xff);

                // arg2 is split the same way, low byte first: 600 becomes 88 then 2.
                int heightPart1 = arg2 % 256;
                int heightPart2 = arg2 / 256;

                heightBytes[6] = (byte) (heightPart1 & 0xff);
                heightBytes[7] = (byte) (heightPart2 & 0xff);

                return heightBytes;
            }

            case 300:
                return emptyCmdM;

            case 400:
                // The same three bytes that follow initCommand in initialize's frame.
                lengthBytes = new byte[3];
                System.arraycopy(dleEqualPrefix, 0, lengthBytes, 0, 2);
                System.arraycopy(oneByte, 0, lengthBytes, 2, 1);
                return lengthBytes;

            case 500:
                // Only 72 and 73 get a fourth byte taken from arg2; every other value gives three
                // bytes. arg1 is kept to 7 bits, so 200 would be sent as 72 but still as a
                // three-byte command.
                writeToWriter = new byte[(arg1 == 72 || arg1 == 73) ? 4 : 3];
                System.arraycopy(barcodeCommand, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0x7F);
                if (arg1 == 72 || arg1 == 73) {
                    writeToWriter[3] = (byte) (arg2 & 0xFF);
                }
                return writeToWriter;

            case 501:
                writeToWriter = new byte[3];
                System.arraycopy(barcodeWidthCommand, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0x7F);
                return writeToWriter;

            case 502:
                writeToWriter = new byte[3];
                System.arraycopy(barcodeHeightCommand, 0, writeToWriter, 0, 2);
                // The height keeps all 8 bits, unlike the width, font and text-position bytes,
                // which are kept to 7.
                writeToWriter[2] = (byte) (arg1 & 0xFF);
                return writeToWriter;

            case 503:
                writeToWriter = new byte[3];
                System.arraycopy(alignCommand, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0xFF);
                return writeToWriter;

            case 504:
                writeToWriter = new byte[3];
                System.arraycopy(dleColonPrefix, 0, writeToWriter, 0, 2);
                // Subtracts 11 before masking: arg1 12 sends 1, and arg1 10 gives -1, which the
                // mask turns into 0x7F.
                writeToWriter[2] = (byte) ((arg1 - 11) & 0x7F);
                return writeToWriter;

            case 505:
                writeToWriter = new byte[3];
                System.arraycopy(barcodeFontCommand, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0x7F);
                return writeToWriter;

            case 506:
                writeToWriter = new byte[3];
                System.arraycopy(barcodeTextPosCommand, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0x7F);
                return writeToWriter;

            case 600:
                writeToWriter = new byte[7];
                System.arraycopy(emptyCmdD0, 0, writeToWriter, 0, 3);
                writeToWriter[3] = (byte) (arg1 & 0x7F);
                writeToWriter[4] = (byte) (arg2 & 0x7F);
                writeToWriter[5] = (byte) 0x00;
                writeToWriter[6] = (byte) 0x00;
                return writeToWriter;

            case 601:
                writeToWriter = new byte[3];
                System.arraycopy(barcodeTypeCommand, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0x7F);
                return writeToWriter;

            case 602:
                writeToWriter = new byte[3];
                System.arraycopy(qrCommand, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0x7F);
                return writeToWriter;

            case 700:
                writeToWriter = new byte[7];
                System.arraycopy(emptyCmdG0, 0, writeToWriter, 0, 3);
                writeToWriter[3] = (byte) (arg1 & 0x7F);
                writeToWriter[4] = (byte) (arg2 & 0x7F);
                writeToWriter[5] = (byte) 0x00;
                writeToWriter[6] = (byte) 0x4d;
                return writeToWriter;

            case 701:
                writeToWriter = new byte[3];
                System.arraycopy(dleSemicolonPrefix, 0, writeToWriter, 0, 2);
                writeToWriter[2] = (byte) (arg1 & 0x7F);
                return writeToWriter;

            case 800:
                lengthBytes = new byte[4];
                System.arraycopy(emptyCmdN0, 0, lengthBytes, 0, 4);
                lengthBytes[2] = (byte) (arg1 & 0x7F);
                return lengthBytes;

            case 801:
                lengthBytes = new byte[5];
                System.arraycopy(emptyCmdO0, 0, lengthBytes, 0, 3);
                lengthBytes[3] = (byte) ((arg1 - 1) & 0x7F);
                lengthBytes[4] = (byte) (arg2 & 0x7F);
                return lengthBytes;

            case 802:
                lengthBytes = new byte[4];
                // Both arguments are halved rounding up and then kept to the low byte: 5 gives 3
                // and 4 gives 2.
                System.arraycopy(escRawCommand, 0, lengthBytes, 0, 2);
                lengthBytes[2] = (byte) (((arg1 + 1) / 2) & 0xFF);
                lengthBytes[3] = (byte) (((arg2 + 1) / 2) & 0xFF);
                return lengthBytes;

            case 803:
                lengthBytes = new byte[8];
                System.arraycopy(emptyCmdQ0, 0, lengthBytes, 0, 6);
                lengthBytes[6] = (byte) (arg1 & 0xFF);
                lengthBytes[7] = (byte) (arg2 & 0xFF);
                return lengthBytes;

            case 900: {
                writeToWriter = new byte[6];
                System.arraycopy(emptyCmdI0, 0, writeToWriter, 0, 3);
                writeToWriter[3] = 0;
                int charWidth = 0;
                int charHeight = 0x24;
                // arg1 picks a size: 1 to 24 give square sizes growing from 0x0A to 0x90, 25 to 30
                // give fixed width and height pairs, and any other value gives 0 for both.
                switch (arg1) {
                    case 1:
                        charWidth = 0x0A;
                        charHeight = charWidth;
                        break;
                    case 2:
                        charWidth = 0x0C;
                        charHeight = charWidth;
                        break;
                    case 3:
                        charWidth = 0x0E;
                        charHeight = charWidth;
                        break;
                    case 4:
                        charWidth = 0x10;
                        charHeight = charWidth;
                        break;
                    case 5:
                        charWidth = 0x12;
                        charHeight = charWidth;
                        break;
                    case 6:
                        charWidth = 0x14;
                        charHeight = charWidth;
                        break;
                    case 7:
                        charWidth = 0x16;
                        charHeight = charWidth;
                        break;
                    case 8:
                        charWidth = 0x18;
                        charHeight = charWidth;
                        break;
                    case 9:
                        charWidth = 0x1A;
                        charHeight = charWidth;
                        break;
                    case 10:
                        charWidth = 0x20;
                        charHeight = charWidth;
                        break;
                    // The height keeps its starting value 0x24, which equals this width, so the
                    // result is still square.
                    case 11:
                        charWidth = 0x24;
                        break;
                    case 12:
                        charWidth = 0x28;
                        charHeight = charWidth;
                        break;
                    case 13:
                        charWidth = 0x2C;
                        charHeight = charWidth;
                        break;
                    case 14:
                        charWidth = 0x30;
                        charHeight = charWidth;
                        break;
                    case 15:
                        charWidth = 0x34;
                        charHeight = charWidth;
                        break;
                    case 16:
                        charWidth = 0x40;
                        charHeight = charWidth;
                        break;
                    case 17:
                        charWidth = 0x48;
                        charHeight = charWidth;
                        break;
                    case 18:
                        charWidth = 0x50;
                        charHeight = charWidth;
                        break;
                    case 19:
                        charWidth = 0x58;
                        charHeight = charWidth;
                        break;
                    case 20:
                        charWidth = 0x60;
                        charHeight = charWidth;
                        break;
                    case 21:
                        charWidth = 0x68;
                        charHeight = charWidth;
                        break;
                    case 22:
                        charWidth = 0x78;
                        charHeight = charWidth;
                        break;
                    case 23:
                        charWidth = 0x84;
                        charHeight = charWidth;
                        break;
                    case 24:
                        charWidth = 0x90;
                        charHeight = charWidth;
                        break;
                    case 25:
                        charWidth = 0x08;
                        charHeight = 0x12;
                        break;
                    case 26:
                        charHeight = 0x20;
                        charWidth = 0x08;
                        break;
                    // 27 sets the height to 0x1A and shares 28's width of 0x0C; 28 alone keeps the
                    // starting height 0x24.
                    case 27:
                        charHeight = 0x1A;
                        // fall through
                    case 28:
                        charWidth = 0x0C;
                        break;
                    // 30 and 29 share the width 0x10; only 30 changes the height, to 0x30, so 29
                    // keeps 0x24.
                    case 30:
                        charHeight = 0x30;
                        // fall through
                    case 29:
                        charWidth = 0x10;
                        break;
                    // Unknown sizes, including 0, end with width and height both 0, since
                    // charWidth never left its start value.
                    default:
                        charHeight = charWidth;
                        break;
                }

                writeToWriter[4] = (byte) charWidth;
                writeToWriter[5] = (byte) charHeight;
                return writeToWriter;
            }

            case 1000:
                writeToWriter = new byte[4];
                System.arraycopy(emptyCmdJ0, 0, writeToWriter, 0, 3);
                writeToWriter[3] = (byte) (arg1 & 0xFF);
                return writeToWriter;

            case 1001:
                // Reset bytes used by resetPrinter: emptyCmdR0 on connections that are not a
                // TcpManager, a FrameHeader built with 0x40 on a TcpManager.
                if (!(connection instanceof TcpManager)) {
                    return emptyCmdR0;
                } else {

                    FrameHeader headerRST = new FrameHeader((byte) 0x40);
                    return headerRST.toBytes();

                }

            case 1100:
                lengthBytes = new byte[4];
                System.arraycopy(emptyCmdK0, 0, lengthBytes, 0, 4);
                return lengthBytes;

            case 1101:
                lengthBytes = new byte[5];
                System.arraycopy(emptyCmdL0, 0, lengthBytes, 0, 4);
                lengthBytes[4] = (byte) (arg1 & 0xFF);
                return lengthBytes;

            case 1102:
                lengthBytes = new byte[5];
                System.arraycopy(emptyCmdM0, 0, lengthBytes, 0, 4);
                lengthBytes[4] = (byte) (arg1 & 0xFF);
                return lengthBytes;

            default:
                return new byte[0];
        }

    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="checkStatus">

    /**
     * Check whether any bit of the mask is set in the target.
     */
    @Override
    public final boolean checkStatus(int target, int mask) {

        // Any shared bit counts: target 0b0110 with mask 0b0010 gives true, and a mask of 0 always
        // gives false.
        return (target & mask) != 0;

    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="checkPrinterResponse">

    /**
     * Analyzing data received from the printer
     *
     * @param data Array that stores the returned results
     * @param rcvBytes Bytes of received data
     * @param executedCommand Executed command
     */
    public final void checkPrinterResponse(int[] data, byte[] rcvBytes, int executedCommand) {

        try {

            FileLogger.writeLog(0, "EscPosPrinter", "checkPrinterResponse", null);

            // An empty reply leaves data and the receive state untouched, and the exit log entry
            // is not written.
            if (rcvBytes.length == 0) {
                return;
            }

            // Each branch is a small state machine over pendingBytes and lastStatus, which persist
            // between calls, so a reply split across several reads is assembled over several calls
            // as long as the buffer is not resized in between.
            switch (executedCommand) {
                case 1: {
                    // Links that are neither Bluetooth nor network ports get the framed reply:
                    // 0x53 starts a frame, and fixed positions are checked against expected bytes.
                    if (!(connection instanceof BluetoothConnection) && !(connection instanceof NetPrinterPort)) {

                        for (int i = 0; i < rcvBytes.length; i++) {

                            byte pos = rcvBytes[i];

                            // A 0x53 restarts the frame wherever it appears, even in the middle of
                            // one.
                            if (pos == 0x53) {
                                // Start of a response frame
                                pendingBytes[0] = pos;
                                lastStatus = 1;
                            } else {

                                pendingBytes[lastStatus++] = pos;

                                // lastStatus counts the bytes stored so far including the 0x53, so
                                // positions 2 and 3 are the second and third frame bytes; any
                                // mismatch sets data[0] to 0 and stops reading this reply.
                                if (lastStatus == 2 || lastStatus == 3) {
                                    if (pos != 0x49) {
                                        data[0] = 0;
                                        break;
                                    }
                                } else if (lastStatus == 4 || lastStatus == 5 || lastStatus == 7 || lastStatus == 8
                                        || lastStatus == 9 || lastStatus == 10 || lastStatus == 11 || lastStatus == 13) {
                                    if (pos != 0x00) {
                                        data[0] = 0;
                                        break;
                                    }
                                } else if (lastStatus == 6) {
                                    if (pos != (byte) 0xc1) {
                                        data[0] = 0;
                                        break;
                                    }
                                } else if (lastStatus == 12) {
                                    if (pos != 0x08) {
                                        data[0] = 0;
                                        break;
                                    }
                                } else if (lastStatus == 21) {

                                    int tmpStatus;

                                    byte[] statusBuf = new byte[4];

                                    // At 21 bytes, slots 13 to 20 hold eight nibbles combined in
                                    // pairs, highest slots first, into a big-endian int; slots 20
                                    // and 19 holding 0x31 and 0x32 give a top byte of 0x12.
                                    statusBuf[0] = (byte) (((byte) (pendingBytes[20] & 0x0F) << 4) + (byte) (pendingBytes[19] & 0x0F));

                                    statusBuf[1] = (byte) (((byte) (pendingBytes[18] & 0x0F) << 4) + (byte) (pendingBytes[17] & 0x0F));

                                    statusBuf[2] = (byte) (((byte) (pendingBytes[16] & 0x0F) << 4) + (byte) (pendingBytes[15] & 0x0F));

                                    statusBuf[3] = (byte) (((byte) (pendingBytes[14] & 0x0F) << 4) + (byte) (pendingBytes[13] & 0x0F));

                                    // DataInputStream.readInt reads the four bytes as one
                                    // big-endian int, so statusBuf[0] becomes the most significant
                                    // byte.
                                    try (ByteArrayInputStream bais = new ByteArrayInputStream(statusBuf); DataInputStream dis = new DataInputStream(bais)) {

                                        tmpStatus = dis.readInt();

                                    } catch (IOException ex) {

                                        tmpStatus = 0;

                                    }

                                    data[0] = tmpStatus;

                                    break;
                                }
                            }
                        }
                    } else {

                        // Bluetooth and network replies use nibble bytes instead: a 0xC_ byte
                        // starts a value with its low nibble, and 0xD_ bytes supply the following
                        // nibbles.
                        final byte dleStatusBase = (byte) 0xc0;

                        for (byte b : rcvBytes) {

                            byte working4 = (byte) (b & 0xFF);

                            // The masked comparison accepts any byte from 0xC0 to 0xCF as a start,
                            // even in the middle of a value.
                            if ((working4 & 0xF0) == (dleStatusBase & 0xF0)) {
                                pendingBytes[0] = (byte) (working4 & 0xf);
                                lastStatus = 1;
                            } else if (lastStatus > 0 && (working4 & 0xF0) == 0xD0) {

                                // A 0xD_ byte is stored only after a start byte; the eighth stored
                                // nibble completes the value.
                                pendingBytes[lastStatus++] = (byte) (working4 & 0xf);

                                if (lastStatus == 8) {

                                    int tmpStatus;

                                    // <editor-fold defaultstate="collapsed" desc="Conversion of printer's response data to Integer data.">
                                    byte[] statusBuf = new byte[4];

                                    // Slot 7 is the most significant nibble and slot 0 the least:
                                    // slots 0 to 7 holding 8, 7, 6, 5, 4, 3, 2, 1 give 0x12345678.
                                    statusBuf[0] = (byte) ((pendingBytes[7] << 4) + pendingBytes[6]);

                                    statusBuf[1] = (byte) ((pendingBytes[5] << 4) + pendingBytes[4]);

                                    statusBuf[2] = (byte) ((pendingBytes[3] << 4) + pendingBytes[2]);

                                    statusBuf[3] = (byte) ((pendingBytes[1] << 4) + pendingBytes[0]);

                                    try (ByteArrayInputStream bais = new ByteArrayInputStream(statusBuf); DataInputStream dis = new DataInputStream(bais)) {

                                        tmpStatus = dis.readInt();

                                    } catch (IOException ex) {

                                        tmpStatus = 0;

                                    }

                                    data[0] = tmpStatus;
                                    // </editor-fold>

                                    break;
                                }
                            } else if ((working4 & 0xF0) != 0x10) {
                                //Move to status initialization.
                                lastStatus = 0;
                            }
                        }
                    }

                    break;
                }
                // Uses the caller's data[0] as input: a byte from 0x80 to 0x8F whose low nibble
                // equals that of data[0] replaces it, so data[0] 3 and a reply byte 0x83 give
                // 0x83, and the last such byte wins.
                case 2: {
                    for (byte b : rcvBytes) {

                        int pos = (b & 0xFF);

                        if ((pos >= 0x80) && (pos <= 0x8f)
                                && ((data[0] & 0x0f) == (b & 0x0f))) {

                            data[0] = pos;

                        }
                    }
                    break;
                }
                // Collects 0xE_ and 0xF_ nibbles between a 0x0e and a 0x00; the 0x00 yields a
                // value only after exactly eight nibbles, otherwise it is ignored and collection
                // goes on.
                case 3:
                case 4:
                case 5: {
                    for (byte b : rcvBytes) {
                        byte working4 = (byte) (b & 0xFF);
                        if (working4 == 0x0e) {

                            lastStatus = 0;

                        } else if (working4 == 0x00) {

                            if (lastStatus == 8) {

                                int tmpStatus;

                                byte[] statusBuf = new byte[4];

                                statusBuf[0] = (byte) ((pendingBytes[7] << 4) + pendingBytes[6]);

                                statusBuf[1] = (byte) ((pendingBytes[5] << 4) + pendingBytes[4]);

                                statusBuf[2] = (byte) ((pendingBytes[3] << 4) + pendingBytes[2]);

                                statusBuf[3] = (byte) ((pendingBytes[1] << 4) + pendingBytes[0]);

                                try (ByteArrayInputStream bais = new ByteArrayInputStream(statusBuf); DataInputStream dis = new DataInputStream(bais)) {

                                    tmpStatus = dis.readInt();

                                } catch (IOException ex) {

                                    tmpStatus = 0;

                                }

                                data[0] = tmpStatus;

                                break;

                            }

                        } else {

                            // 0x1_ bytes are skipped without losing the nibbles collected so far;
                            // any other byte restarts collection.
                            if ((working4 & 0xF0) == 0xE0 || (working4 & 0xF0) == 0xF0) {
                                pendingBytes[lastStatus++] = (byte) (working4 & (byte) 0x0f);
                            } else if ((working4 & 0xF0) == 0x10) {
                                // Ignored, the collected data is kept.
                            } else {
                                //Move to status initialization.
                                lastStatus = 0;
                            }
                        }
                    }
                    break;
                }
                // Needs exactly 80 nibbles before the 0x00 and then fills data[0] to data[39], so
                // the caller's array must hold at least 40 entries.
                case 8: {

                    for (byte working6 : rcvBytes) {

                        byte pos = working6;
                        pos = (byte) (pos & 0xFF);

                        if (pos == 0x0e) {
                            lastStatus = 0;
                        } else if (pos == 0x00) {
                            if (lastStatus == 80) {

                                // <editor-fold defaultstate="collapsed" desc="Confirmation of the response to the status acquisition command.">
                                int loopCount = 40; // Each response data comprises 2 bytes.

                                for (int i = 0; i < loopCount; i++) {
                                    // Each value takes slot 2i+1 as the high nibble and slot 2i as
                                    // the low one; the byte cast makes results of 0x80 and above
                                    // negative, so slots 1 and 0 holding 15 and 15 give -1, not
                                    // 255.
                                    data[i] = (byte) ((pendingBytes[(i * 2) + 1] << 4) + pendingBytes[(i * 2)]);
                                }
                                break;

                                // </editor-fold>

                            }

                        } else {

                            if ((pos & 0xF0) == 0xE0 || (pos & 0xF0) == 0xF0) {

                                pendingBytes[lastStatus++] = (byte) (pos & (byte) 0x0f);

                            } else if ((pos & 0xF0) == 0x10) {
                                // Ignored, the collected data is kept.
                            } else {
                                lastStatus = 0;
                            }
                        }
                    }

                    break;
                }
                // Two nibbles between 0x0e and 0x00 make one byte: slot 1 holding 0x4 and slot 0
                // holding 0x2 give 0x42; a 0x00 after any other count is ignored.
                case 9:
                case 1200: {
                    for (byte pos : rcvBytes) {

                        int state = (pos & 0xFF);

                        if (state == 0x0e) {

                            lastStatus = 0;

                        } else if (state == 0x00) {

                            if (lastStatus == 2) {

                                data[0] = (byte) ((pendingBytes[1] << 4) + pendingBytes[0]);

                                break;

                            }

                        } else if ((pos & 0xF0) == 0xE0 || (pos & 0xF0) == 0xF0) {

                            pendingBytes[lastStatus++] = (byte) (pos & (byte) 0x0f);

                        } else if ((pos & 0xF0) == 0x10) {
                            // Ignored, the collected data is kept.
                        } else {

                            //Move to status initialization.
                            lastStatus = 0;

                        }
                    }
                    break;
                }
                // Only the byte 0xB2 matters; it is stored as a signed byte, so data[0] becomes
                // -78 when it appears and keeps its old value otherwise.
                case 1000: {
                    for (byte b : rcvBytes) {
                        if ((b & 0xFF) == 0xB2) {
                            data[0] = b;
                        }
                    }
                    break;
                }
                case 1001: {
                    // Framed path for the other links: only position 6 is tested, and 0xC0 there
                    // sets data[0] to 0 and stops; otherwise the frame is decoded at 21 bytes as
                    // for type 1.
                    if (!(connection instanceof BluetoothConnection) && !(connection instanceof NetPrinterPort)) {

                        for (int i = 0; i < rcvBytes.length; i++) {

                            byte pos = rcvBytes[i];

                            if (pos == 0x53) {
                                // Start of a response frame
                                pendingBytes[0] = pos;
                                lastStatus = 1;
                            } else {

                                pendingBytes[lastStatus++] = pos;

                                if (lastStatus == 6) {
                                    if (pos == (byte) 0xc0) {
                                        data[0] = 0;
                                        break;
                                    }
                                } else if (lastStatus == 21) {

                                    int tmpStatus;

                                    byte[] statusBuf = new byte[4];

                                    statusBuf[0] = (byte) (((byte) (pendingBytes[20] & 0x0F) << 4) + (byte) (pendingBytes[19] & 0x0F));

                                    statusBuf[1] = (byte) (((byte) (pendingBytes[18] & 0x0F) << 4) + (byte) (pendingBytes[17] & 0x0F));

                                    statusBuf[2] = (byte) (((byte) (pendingBytes[16] & 0x0F) << 4) + (byte) (pendingBytes[15] & 0x0F));

                                    statusBuf[3] = (byte) (((byte) (pendingBytes[14] & 0x0F) << 4) + (byte) (pendingBytes[13] & 0x0F));

                                    try (ByteArrayInputStream bais = new ByteArrayInputStream(statusBuf); DataInputStream dis = new DataInputStream(bais)) {

                                        tmpStatus = dis.readInt();

                                    } catch (IOException ex) {

                                        tmpStatus = 0;

                                    }

                                    data[0] = tmpStatus;

                                    break;
                                }
                            }
                        }
                    } else if (connection instanceof BluetoothConnection) {
                        // A Bluetooth reply only reports whether 0xB3 appears, making data[0] -77;
                        // a network reply below does the same with 0xB1, making it -79, and
                        // data[0] keeps its old value when the byte is absent.
                        for (byte b : rcvBytes) {
                            if ((b & 0xFF) == 0xB3) {
                                data[0] = b;
                            }
                        }
                    } else {
                        for (byte b : rcvBytes) {
                            if ((b & 0xFF) == 0xB1) {
                                data[0] = b;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            FileLogger.writeLog(1, "EscPosPrinter", "checkPrinterResponse", null);

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="buildStatusQuery">

    /**
     * Build the three-byte command starting with queryPrefix; the last byte depends on the type and the code page.
     *
     * @param type Type of the command
     * @return Byte string of the command
     */
    public final byte[] buildStatusQuery(int type) {
        //Query
        final int transmit_query_length = 3;
        byte[] _SendData = new byte[transmit_query_length];

        System.arraycopy(queryPrefix, 0, _SendData, 0, transmit_query_length - 1);

        // Type 1 always ends in zeroByte; any other type ends in oneByteSecondary when encodingId
        // is 1 and in zeroByte otherwise.
        switch (type) {
            case 1: {

                System.arraycopy(zeroByte, 0, _SendData, transmit_query_length - 1, 1);

                break;
            }
            default:

                if (encodingId != 1) {

                    System.arraycopy(zeroByte, 0, _SendData, transmit_query_length - 1, 1);

                } else {

                    System.arraycopy(oneByteSecondary, 0, _SendData, transmit_query_length - 1, 1);

                }
        }

        return _SendData;

    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="getPrinterId">

    /**
     * Acquire the printer ID
     *
     * @return Printer ID
     */
    public final byte getPrinterId() throws ErrorCodeException {

        FileLogger.writeLog(0, "EscPosPrinter", "getPrinterId", null);

        // Sends no command bytes and reads the reply with fixed 1000 ms timeouts, independent of
        // the configured ones, which keeps each poll in resetPrinter short.
        byte[] _SendData = {};

        int receiveTimeout1 = 1000;
        int readTimeout1 = 1000;
        byte[] readResponse = writeAndReadBytes(_SendData, (byte) 0x0e, receiveTimeout1, readTimeout1);

        FileLogger.writeLog(1, "EscPosPrinter", "getPrinterId", null);

        Byte id;
        // Combines the low nibbles of reply bytes 2 and 1, byte 2 as the high nibble: 0xE4 at
        // index 1 and 0xF2 at index 2 give 0x24. The reply must hold at least three bytes, and
        // byte 0 is not examined.
        id = (byte) (((byte) (readResponse[2] & 0x0F) << 4) + (byte) (readResponse[1] & 0x0F));

        return id;
    }

    // </editor-fold>

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so nothing is checked at run time
        // and the original Throwable, checked or not, propagates as is; the declared
        // RuntimeException is never actually returned.
        throw (T) thrown;
    }

}
