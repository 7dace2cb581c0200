/*
 * Prints on a built-in printer by rendering receipt text as HTML with a bundled monospace font and
 * handing it to a background PrintBitmapTask. writeData fixes the paper width at 32 characters,
 * converts the text and starts the task. The task reports the printer's return code back through
 * applyPrinterStatusCode, which maps it onto deviceStatus. The status check, drawer kick and
 * drawer query do nothing or return a fixed value, so after construction deviceStatus changes only
 * through writeData, that return-code mapping and disconnect.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.FormatHelperHTML;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import app.helper.DbUtility;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.log.AppLogger;
import app.files2.Message2;

public class PrinterDriverNativeA920 extends DeviceDriver implements PrinterDevice {
    private static final String FONT_PATH = "file:///android_asset/fonts/MonospaceTypewriter.ttf";
    /**
     * Rendering width in pixels handed to convertToHTML.
     */
    private static final int IMAGE_WIDHT_PIXEL = 384;
    private static final int CHARACTERS_PER_LINE = 32;
    private static final int ZOOM_PERCENTAGE = 127;
    private static final int GENERAL_PRINTER_ERROR = 999;


    /**
     * One immutable info message reused as the ready state; assigning it back resets deviceStatus
     * without building a new message.
     */
    private Message2 SUCCESS_MESSAGE = null;


    public PrinterDriverNativeA920(String address) {
        super(address);
        SUCCESS_MESSAGE = Message2.newInfo();
        SUCCESS_MESSAGE.setTextResource(R.string.txt_printerDeviceStatusReady);
        SUCCESS_MESSAGE.immutable = true;
        // The driver starts out reporting ready.
        deviceStatus = SUCCESS_MESSAGE;
    }

    // entry point used by the print task to report the printer's return code
    public static void applyPrinterStatusCode(PrinterDriverNativeA920 driver, int statusCode) {
        driver.checkPrinterStatusCode(statusCode);
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

    @Override
    public void checkDeviceStatus(PrinterConnection connection) {
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection connection) {
        // Always false, so callers never see this drawer as open.
        return false;
    }

    @Override
    public void kickoutDrawer(PrinterConnection connection) {
    }

    @Override
    public void writeData(PrinterConnection connection, ByteArrayMap staticBytes, String dynamicText, boolean pauseUsingRequired) {
        // The status is reset to ready before each job, so a warning from an earlier job lasts
        // only until the next write or the next reported code.
        deviceStatus = SUCCESS_MESSAGE;
        // The pause is passed to the print task only when the caller requires it; otherwise it is
        // zero.
        int printPause = pauseUsingRequired ? ((Printer2) connection).printPause : 0;

        // suspend protocol logging while the paper width is adjusted
        ProtocolEntry.disableLogging();
        Printer2 printCfg = (Printer2) connection;

        // Overwrites the width in the configuration with 32 characters on every write, whatever
        // the stored setting was.
        printCfg.setPaperWidth(CHARACTERS_PER_LINE);
        ProtocolEntry.enableLogging();

        // Null or empty text is logged and skipped, and the status stays at ready.
        if (dynamicText == null || dynamicText.isEmpty()) {
            AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.writeData: data to print is empty -> skip.");
        } else {
            // convert to HTML using a custom monospace font
            if(FormatHelperHTML.instance == null){
                FormatHelperHTML.instance = new FormatHelperHTML();
            }
            // The @font-face rule declares myLocalFont from the asset font, so bodyStyle can apply
            // it to the whole page with a zero margin.
            String style = "@font-face { font-family:myLocalFont; src:url(\""+ PrinterDriverNativeA920.FONT_PATH+"\")}";
            String bodyStyle = "margin:0; font-family:myLocalFont;";
            String HTML_text = FormatHelperHTML.instance.convertToHTML(printCfg, dynamicText, false, false, IMAGE_WIDHT_PIXEL, style, bodyStyle);

            // background execution
            new PrintBitmapTask(this, DbUtility.appContext, HTML_text, printPause).execute();
        }
    }

    private void checkPrinterStatusCode(int statusCode) {
        // Zero restores the ready message, and every other code becomes a warning, not an error.
        // Code 2 maps to paper end, and -2 and unlisted codes map to unknown. The other listed
        // codes map to offline; for example, 8 logs overheating and shows offline.
        switch (statusCode) {
            case 0:
                deviceStatus = SUCCESS_MESSAGE;
                break;
            case 1:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: printer is busy!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
                break;
            case 2:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: out of paper!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusPaperEnd);
                break;
            case 3:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: format of print data packet error!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
                break;
            case 4:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: printer problems!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
                break;
            case 8:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: printer overheating!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
                break;
            case 9:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: printer voltage is too low!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
                break;
            case -1:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: data package is too long!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
                break;
            case -2:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: lack of font!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusUnknown);
                break;
            case -16:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: printer unfinished!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
                break;
            default:
                AppLogger.errorTagged("Speedy","PrinterDriverNativeA920.checkReturnCode: unknown printer error code " + statusCode +  "!");
                deviceStatus = Message2.newWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusUnknown);
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // After the base disconnect, the status is forced back to ready, which drops any warning
        // left from the last print.
        deviceStatus = SUCCESS_MESSAGE;
    }

    @Override
    public Message2 getDeviceStatus() {
        // Returns the field directly, so it reflects the latest assignment made by writeData, the
        // return-code mapping or disconnect.
        return deviceStatus;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // disconnect runs after the base shutdown, so the status ends at ready.
        disconnect();
    }
}
