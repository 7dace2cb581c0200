/*
 * Drives a USB graphic customer display through a pixel cursor. Screen methods clear the display,
 * then print lines and horizontal rules one below the other by moving yPos down. Each drawing
 * helper builds a full command frame and passes it to writeDataViaUSB. That method appends the
 * frame to a queue guarded by dataQueueLockObject and starts one daemon BackgroundWriteThread on
 * first use, and the static accessors expose the queue and lock outside the instance. connect must
 * succeed before cursor and font state are initialized, clearDisplay drops queued frames so a new
 * screen replaces pending ones, and shutdown stops the thread so the next write starts a new one.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.async.ReceiptStatus;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import text.util.StringUtils;
import app.async.SystemClock2;
import app.product.Product;
import logging.ExceptionLogger;
import format.ColumnFormatter;

public class CustomerDisplayDriverNativeH14 extends DeviceDriverUSB implements CustomerDisplay {
    private static final String CODEPAGE = "";

    private boolean initialized = false;
    private static final int ESC = 0x1b;                 // ASCII value 27 (decimal), 1B (hexadecimal), 33 (octal)
    private static final int CR = 13;

    /**
     * Coordinates run from 0 to these values; the character-width math uses SCREEN_WIDTH + 1 = 480
     * pixel columns.
     */
    private static final int SCREEN_WIDTH = 479;
    private static final int SCREEN_HEIGTH = 271;
    /**
     * Line heights in pixels: write moves yPos down by this amount, and half of it is taken as the
     * character width.
     */
    private static final int SMALL_FONT_SIZE = 32;
    private static final int LARGE_FONT_SIZE = 64;

    /**
     * Static, so every instance shares one lock even though each instance has its own dataQueue.
     */
    private static final Object dataQueueLockObject = new Object();

    /**
     * Pixel cursor for the next frame; write moves yPos by the font height and drawLine moves it
     * by 4.
     */
    private int xPos;
    private int yPos;
    /**
     * setFontSize sets 0 for SMALL_FONT_SIZE or 1 for LARGE_FONT_SIZE; the value is sent as the
     * font byte of each text frame.
     */
    private int fontSizeIndex;
    private LinkedList positionList;
    private final int MAX_AMOUNT_OF_POSITIONS = 6;
    private final int LINE_WIDTH = 4;
    private final int NUMBER_OF_REG_LINES = 6;
    private BackgroundWriteThread backgroundTask;
    /**
     * Adding and clearing both happen while holding dataQueueLockObject.
     */
    private volatile List<byte[]> dataQueue = new ArrayList<byte[]>();


    public CustomerDisplayDriverNativeH14(String deviceId) {
        super(deviceId);
        this.backgroundTask = null;
    }

    /**
     * Returns the live list rather than a copy; this class synchronizes on the lock from
     * getDataQueueLock whenever it touches the list.
     */
    public static List getDataQueue(CustomerDisplayDriverNativeH14 customerDisplayDriverNativeH14) {
        return customerDisplayDriverNativeH14.dataQueue;
    }

    public static Object getDataQueueLock() {
        return dataQueueLockObject;
    }

    private void clearDataQueue() {
        synchronized (dataQueueLockObject) {
            dataQueue.clear();
        }
    }

    /**
     * Internal function for drawing a line onto the customer display.
     */
    private void drawLine() {
        try {
            byte[] color = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}; // white
            // The rule starts at the left edge, and yPos moves down 2 before and 2 after it; e.g.
            // from 203 the rule is drawn at 205 and the next text starts at 207.
            xPos = 0;
            yPos = yPos + 2;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(0x1F);
            os.write(0x4C); // 'L': draw line
            // Each coordinate is sent as its quotient and remainder by 255, e.g. y 205 gives 0 and
            // 205, and y 271 gives 1 and 16.
            os.write((byte) (xPos / 255));
            os.write((byte) (xPos % 255));
            os.write((byte) (yPos / 255));
            os.write((byte) (yPos % 255));

            os.write(0x01);  // line end x, fixed width
            os.write(0xDF);
            os.write((byte) (yPos / 255));
            os.write((byte) (yPos % 255));
            os.write(0x04); // line width

            os.write(color[0]);	// red
            os.write(color[1]);	// green
            os.write(color[2]);	// blue

            yPos = yPos + 2;

            byte[] xyz = os.toByteArray();
            writeDataViaUSB(xyz);

        } catch (Exception ex) {
            AppLogger.warnTagged("Speedy", "Display_TFT43_H10.drawLine(): error while drawing a horizontal line to the display: " + ex.getClass().toString() + " " + ex.getMessage());
        }
    }

    /**
     * Returns the amount of pixels per character according to a fontSize.
     *
     * @return int font size in pixels
     */
    private int getFontSizePixels() {
        int fontSize = 0;
        if (fontSizeIndex == 0) {
            fontSize = SMALL_FONT_SIZE;
        } else if (fontSizeIndex == 1) {
            fontSize = LARGE_FONT_SIZE;
        }
        return fontSize;
    }

    private int getNumberOfCharsPerLine() {
        // Small font: 480 / (32 / 2) = 30 characters; large font: 480 / (64 / 2) = 15.
        return (SCREEN_WIDTH + 1) / (getFontSizePixels() / 2);
    }

    private String insertQuantity(ReceiptPosition pos) {
        String quantityStr = "";
        // Only quantities above 1 get a prefix such as "3 <unit> "; a quantity of 1 or less shows
        // just the text.
        if (pos.quantity > 1) {
            Product productDescr = Product.getById(pos.productId);
            quantityStr = Utility.formatRounded(pos.quantity, productDescr.getDecimalPlaces(pos.quantity), productDescr.getNumberFormat()) + " " + pos.getQuantityUnit() + " ";
        }
        return quantityStr;
    }

    /**
     * Switch pages of customer display.
     * Only page numbers 0-2 and 48-50 are sent to the device.
     */
    private void pageSwitch(int pageNumber) {
        try {
            byte[] command = new byte[]{
                    0x02, // STX = Start Of Text
                    0x50, // Command
                    (byte) pageNumber
            };
            if (0 <= pageNumber && pageNumber <= 2) {
                writeDataViaUSB(command);
            } else if (48 <= pageNumber && pageNumber <= 50) {
                writeDataViaUSB(command);
            }
        } catch (Exception ex) {
            ExceptionLogger.log(ex, new StringBuilder("Display_TFT43_H10.pageSwitch(int pageNumber): error while switching the display page. You might want to check the page number."), " ", "Speedy");
        }
    }

    /**
     * Writes one line and resets the position to the beginning of that line.
     *
     * @param text Text that needs to be printed.
     */
    private void printTextLine(String text) {
        try {
            byte[] color = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            byte[] bgcolor = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00};

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The text frame carries, in order: position, white foreground, black background, font
            // index, the encoded text and a closing CR.
            os.write(0x1F);
            os.write(0x43);
            os.write((byte) (xPos / 255));
            os.write((byte) (xPos % 255));
            os.write((byte) (yPos / 255));
            os.write((byte) (yPos % 255));
            os.write(color[0]);
            os.write(color[1]);
            os.write(color[2]);

            os.write(bgcolor[0]);
            os.write(bgcolor[1]);
            os.write(bgcolor[2]);

            os.write((byte) fontSizeIndex);

            try {
                // On an encoding failure the error is logged and the frame is still queued, with
                // position and colors but no text.
                os.write(text.getBytes(CODEPAGE));
            } catch (Exception ex) {
                AppLogger.wtfTagged("Speedy", "Display_TFT43_H10.showText: error while encoding the string. " + ex.getClass().toString() + " " + ex.getMessage());
            }

            os.write(CR);
            writeDataViaUSB(os.toByteArray());

        } catch (Exception ex) {
            AppLogger.wtfTagged("Speedy", "Display_TFT43_H10.showText(): error while pushing string to usb device.");
        }
    }

    /**
     * Sets the display font size towards fontSizeIndex.
     *
     * @param fontSize NORMAL: index 0, LARGE: index 1
     */
    private void setFontSize(CustomerDisplayFontSize fontSize) {
        if (fontSize.equals(CustomerDisplayFontSize.LARGE)) {
            fontSizeIndex = 1;
        } else if (fontSize.equals(CustomerDisplayFontSize.NORMAL)) {
            fontSizeIndex = 0;
        }
    }

    /**
     * Stacks a command for writing data to the usb-customer display
     *
     * @param data command bytes
     */
    private void writeDataViaUSB(byte[] data) {
        synchronized (dataQueueLockObject) {
            dataQueue.add(data);
        }
        // The thread is created on the first queued frame, and again after shutdown has cleared
        // backgroundTask.
        if (backgroundTask == null) {
            backgroundTask = new BackgroundWriteThread(this);
            backgroundTask.setDaemon(true);
            backgroundTask.start();
        }
    }

    /**
     * Writes a horizontal line and the summary for a receipt.
     *
     * @param rcpt Receipt for which the summary needs to be written
     */
    private void writeFinalSum(Receipt rcpt) {
        // Puts the rule at 205 and the large sum line at 207; its 64 pixels end at 271, exactly
        // SCREEN_HEIGTH, so the overflow log in write is not triggered.
        yPos = 203;
        xPos = 0;
        drawLine();
        setFontSize(CustomerDisplayFontSize.LARGE);

        // Summe
        StringBuilder sums = new StringBuilder();
        sums.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sum)).append("<|> ");
        sums.append(Utility.formatRounded(rcpt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append("</justify>");
        // Laid out to the 15-character width of the large font set just above.
        String text = ColumnFormatter.justify(getNumberOfCharsPerLine(), sums.toString());

        write(text);
    }

    //================================================================================   CustomerDisplayDevice

    @Override
    public void connect(boolean force) {
        try {
            // Connection errors are only logged; the deviceStatus check below decides whether
            // initialization runs.
            super.connect(force);
        } catch (Throwable t) {
            StringUtils.logException(t, new StringBuilder("CustomerDisplayDriverNativeH14 "), " ", "Speedy");
        }
        if (!this.deviceStatus.isError()) {
            // Runs once per instance: it resets cursor, font and the position list and queues the
            // page 2 switch. initialized is never reset, so later connect calls skip this,
            // including after shutdown.
            if (!initialized) {
                xPos = 0;
                yPos = 0;
                fontSizeIndex = 0;
                positionList = new LinkedList();

                byte[] initArray = new byte[]{};
                writeDataViaUSB(initArray);
                pageSwitch(2);

                writeDataViaUSB(initArray);
                writeDataViaUSB(initArray);
                writeDataViaUSB(initArray);
                initialized = true;
            }
        }
    }

    @Override
    public void clearDisplay() {
        connect(false);
        // Drops any frames still in the queue so they are not sent after this clear.
        clearDataQueue();
        byte[] initArray = new byte[]{};
        writeDataViaUSB(initArray);
        pageSwitch(2);

        // Every screen starts at the top left in the normal font.
        yPos = 0;
        xPos = 0;
        setFontSize(CustomerDisplayFontSize.NORMAL);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (backgroundTask != null) {
            // The flag asks the running thread to stop; nulling the reference lets writeDataViaUSB
            // start a new thread for the next frame.
            backgroundTask.stopRequested = true;
            backgroundTask = null;
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float normalWeightDisplayFraction, float borNr, int i) {

    }

    @Override

    public void showExitScreen() {
        connect(false);
        clearDisplay();

        String basicText = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if (basicText == null || basicText.length() == 0) {
            basicText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
        }

        setFontSize(CustomerDisplayFontSize.NORMAL);

        // Short texts are pushed down with blank 32-pixel lines: up to 2 lines get two, 3 lines
        // get one. E.g. a one-line text draws the rule at 66 and starts the large text at 68, with
        // the closing rule at 134.
        int numberOfLines = Utility.countLines(basicText);
        if (numberOfLines <= 2) {
            write("");
            write("");
        } else if (numberOfLines <= 3) {
            write("");
        }
        drawLine();
        // The text itself is printed in the large font, at most 15 characters per line.
        setFontSize(CustomerDisplayFontSize.LARGE);

        write(basicText);
        drawLine();
    }

    @Override
    public void showReceiptTotal(Receipt rcpt) {
        connect(false);
        clearDisplay();
        try {
            // Layout trace: large sum from 0 to 64, rule at 66, cash given at 68, change at 100,
            // then yPos is forced to 203 so the rule sits at 205, receipt number at 207 and date
            // at 239, ending at 271.
            yPos = 0;
            xPos = 0;
            DbUtility.requireContext();
            setFontSize(CustomerDisplayFontSize.LARGE);

            // Summe
            StringBuilder sums = new StringBuilder();
            sums.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sum)).append("<|> ");
            sums.append(Utility.formatRounded(rcpt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append("</justify>");
            write(ColumnFormatter.justify(getNumberOfCharsPerLine(), sums.toString()));

            setFontSize(CustomerDisplayFontSize.NORMAL);
            drawLine();

            // Cash given
            StringBuilder cashGiven = new StringBuilder();
            // The payment method name follows the given label on the left of the <|> split.
            cashGiven.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven) + " " + rcpt.getPaymentMethod(true) + "<|> ");
            cashGiven.append(Utility.formatRounded(rcpt.getAmountGiven(), 2, Utility.twoDecimalFormat)).append("</justify>");
            write(ColumnFormatter.justify(getNumberOfCharsPerLine(), cashGiven.toString()));

            // Change
            StringBuilder drawback = new StringBuilder();
            drawback.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawback) + "<|> ");
            drawback.append(Utility.formatRounded(rcpt.amountChange, 2, Utility.twoDecimalFormat)).append("</justify>");
            write(ColumnFormatter.justify(getNumberOfCharsPerLine(), drawback.toString()));

            // receipt info
            yPos = 203;
            drawLine();
            StringBuilder info = new StringBuilder();
            info.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + "<|>").append(rcpt.getReceiptNumber()).append("</justify>");
            write(ColumnFormatter.justify(getNumberOfCharsPerLine(), info.toString()));

            StringBuilder date = new StringBuilder();
            date.append("<justify>").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>").append(Utility.formatDateTimeOrNull(rcpt.receiptDateTime, Utility.dotDateTimeMinutes, false)).append("</justify>");
            write(ColumnFormatter.justify(getNumberOfCharsPerLine(), date.toString()));

        } catch (Exception ex) {
            ExceptionLogger.log(ex, new StringBuilder("Display_TFT43_H10.showCashActivity: error while displaying the cash activity to the customer display when paying the receipt. "), " ", "Speedy");
        }
    }

    @Override
    public void showWelcomeScreen() {
        connect(false);
        clearDisplay();

        String basicText = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (basicText == null || basicText.length() == 0) {
            basicText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
        }

        setFontSize(CustomerDisplayFontSize.NORMAL);

        int numberOfLines = Utility.countLines(basicText);
        if (numberOfLines <= 2) {
            write("");
            write("");
        } else if (numberOfLines <= 3) {
            write("");
        }
        drawLine();
        setFontSize(CustomerDisplayFontSize.LARGE);

        write(basicText);
        drawLine();
    }

    public void write(String text) {
        // Multi-line text is split and each piece is written as its own line; String.split drops
        // trailing empty strings, so a text ending in \n adds no blank line.
        if (text.contains("\n")) {
            String[] lines = text.split("\n");
            for (String line : lines) {
                write(line);
            }
        } else {
            connect(false);
            try {
                // The width is recomputed from the current font, 30 characters small or 15 large,
                // and longer lines are cut, e.g. a 20-character line in the large font keeps its
                // first 15.
                int lineSize = getFontSizePixels();
                int charsPerLine = (SCREEN_WIDTH + 1) / (lineSize / 2);
                if (text.length() > charsPerLine) {
                    text = text.substring(0, charsPerLine);
                }
                printTextLine(text);
                yPos = yPos + lineSize;

                // Overflow is only logged; the line is already queued. In the large font starting
                // from 0, the fifth line moves yPos to 320 and triggers this.
                if (yPos > SCREEN_HEIGTH) {
                    AppLogger.errorTagged("Speedy", "Display_TFT43_H10.write: there is too much content for the screen to fit.");
                }
            } catch (Exception ex) {
                ExceptionLogger.log(ex, new StringBuilder("Display_TFT43_H10.write: error while writing to the customer display: "), " ", "Speedy");
            }
        }
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition pos) {
        connect(false);
        try {
            clearDisplay();
            setFontSize(CustomerDisplayFontSize.NORMAL);
            yPos = 0;
            xPos = 0;

            // 6 eintraege
            // Kassenbon einlesen
            Receipt current = Receipt.getById(pos.receiptId);
            ArrayList list = current.getPositions();
            list.remove(pos);
            if (pos.receiptPosId != -1) {
                list.add(pos);
            }

            int listSize = list.size();
            int linesDone = 0;
            String regularLine;

            // Walks backwards over at most the last six indices (i > listSize - 7), newest first;
            // e.g. with 10 positions, indices 9 down to 4 are examined. Canceled, deleted or id -1
            // entries use up a slot without printing, so fewer than six lines may appear.
            for (int i = listSize - 1; i >= 0; i--) {
                if (i > listSize - 7) {
                    ReceiptPosition posit = (ReceiptPosition) list.get(i);
                    if (posit.receiptPosId != -1) {
                        if (posit.status != ReceiptStatus.CANCELED && posit.status != ReceiptStatus.DELETED) {
                            linesDone = linesDone + 1;
                            String quantity = insertQuantity(posit);
                            StringBuilder reg = new StringBuilder();
                            reg.append(quantity).append(posit.getPosTextShort().replace("\n", " "));
                            StringBuilder summe = new StringBuilder();
                            // The amount, led by two spaces, goes to the right of the <|> split
                            // within the 30-character normal-font width.
                            summe.append("  ").append(Utility.formatRounded(posit.getSalesTotalGross(), 2, Utility.twoDecimalFormat));
                            regularLine = "<justify>" + reg.toString() + "<|>" + summe.toString() + "</justify>";
                            write(ColumnFormatter.justify(getNumberOfCharsPerLine(), regularLine));
                        }
                    }
                } else {
                    break;
                }
            }

            if (linesDone < 6) {
                for (int j = 0; j < linesDone - 6; j++) {
                    write("");
                }
            }
            // The sum is drawn for the receipt loaded again by id, at the fixed yPos set in
            // writeFinalSum, however many position lines were printed.
            writeFinalSum(Receipt.getById(pos.receiptId));
        } catch (Exception ex) {
            ExceptionLogger.log(ex, new StringBuilder("Display_TFT43_H10.writePosition: could not write the position to the screen"), " ", "Speedy");
        }
    }

    @Override
    public void writeTestMessage() {
        // Two blank normal lines bring yPos to 64, then name and time, each cut to 30 characters,
        // sit between two rules.
        clearDisplay();
        write("");
        write("");
        drawLine();
        write(SettingKey.CASHBOX_NAME.getValue());
        write(Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false));
        drawLine();
    }
}
