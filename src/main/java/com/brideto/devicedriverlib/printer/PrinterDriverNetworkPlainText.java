/*
 * Sends text to a network printer without printer control codes: formatting tags map to nothing,
 * the <cut> tag to a single byte, and accented letters to single code-page bytes, before the data
 * is written and disconnect() is called. Status check and drawer kick do nothing, and isDrawerOpen
 * always reports false. Jobs are throttled by the printer's pause setting the same way as in the
 * Epson driver.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;

import app.cashbox.data.Printer2;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class PrinterDriverNetworkPlainText extends DeviceDriverNetwork implements PrinterDevice {
    /**
     * Time of the last throttled write; 0 lets the first job go out at once.
     */
    private long lastWriteMillis;
    
    public PrinterDriverNetworkPlainText(String address) {
        super(address);
        lastWriteMillis = 0;
    }
    
    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
    }
    
    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        return false;
    }
    
    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        
    }
    
    @Override
    public void writeData(PrinterConnection printer, ByteArrayMap byteArrayMap, String content, boolean updateStatus) {
        if (content == null || content.length() == 0) {
            return;
        }
        // Unlike the Epson driver, a null printer does not stop the job here; it only skips
        // throttling.
        if (printer != null) {
            Printer2 p = (Printer2) printer;
            if (p.printPause > 0 && updateStatus) {
                // Example: printPause 2 with the last write 500 ms ago gives t = 500 - 2000 =
                // -1500, so the thread sleeps 1500 ms.
                long t = System.currentTimeMillis() - lastWriteMillis - p.printPause * 1000;
                if (t < 0) {
                    Utility.sleepMillis(-t);
                }
                lastWriteMillis = System.currentTimeMillis();
            }
        }
        
        // A new helper is built for each job and its maps are filled before format is called, so
        // the entries below must stay ahead of that call.
        FormatHelperPlainTextNetwork formatHelper = new FormatHelperPlainTextNetwork();
        // plain text output: formatting tags produce no control codes
        HashMap tagMap = formatHelper.tagCodes;
        // <br> and <cut> get byte arrays, <cut> the only non-empty one, while every other tag gets
        // null.
        tagMap.put("<br>", new byte[] {});
        tagMap.put("<cut>", new byte[] { 12 });
        tagMap.put("<beep>", null);
        tagMap.put("<kickdrawer>", null);
        tagMap.put("<left>", null);
        tagMap.put("</left>", null);
        tagMap.put("<center>", null);
        tagMap.put("</center>", null);
        tagMap.put("<bold>", null);
        tagMap.put("</bold>", null);
        tagMap.put("<size12>", null);
        tagMap.put("</size12>", null);
        tagMap.put("<size13>", null);
        tagMap.put("</size13>", null);
        tagMap.put("<size21>", null);
        tagMap.put("</size21>", null);
        tagMap.put("<size22>", null);
        tagMap.put("</size22>", null);
        tagMap.put("<size23>", null);
        tagMap.put("</size23>", null);
        tagMap.put("<size31>", null);
        tagMap.put("</size31>", null);
        tagMap.put("<size32>", null);
        tagMap.put("</size32>", null);
        tagMap.put("<size33>", null);
        tagMap.put("</size33>", null);
        tagMap.put("<biglinesp>", null);
        tagMap.put("</biglinesp>", null);
        tagMap.put("<dbcs>", null);
        tagMap.put("</dbcs>", null);
        formatHelper.prefixBytes = null;
        // character translation to the printer's code page
        HashMap charMap = formatHelper.charCodes;
        // Newline maps to an empty array; each other listed character maps to exactly one byte.
        charMap.put('\n', new byte[] {});
        charMap.put('\u20ac', new byte[] { -18 });
        charMap.put('\u00fc', new byte[] { -127 });
        charMap.put('\u00e4', new byte[] { -124 });
        charMap.put('\u00f6', new byte[] { -108 });
        charMap.put('\u00dc', new byte[] { -102 });
        charMap.put('\u00c4', new byte[] { -114 });
        charMap.put('\u00d6', new byte[] { -103 });
        charMap.put('\u00df', new byte[] { -31 });
        charMap.put('\u00f8', new byte[] { 111 });
        charMap.put('\u00e0', new byte[] { -123 });
        charMap.put('\u00e1', new byte[] { -96 });
        charMap.put('\u00e2', new byte[] { -125 });
        charMap.put('\u00e8', new byte[] { -118 });
        charMap.put('\u00e9', new byte[] { -126 });
        charMap.put('\u00eb', new byte[] { -119 });
        charMap.put('\u00ea', new byte[] { -120 });
        charMap.put('\u00ec', new byte[] { -115 });
        charMap.put('\u00ed', new byte[] { -95 });
        charMap.put('\u00f2', new byte[] { -107 });
        charMap.put('\u00f3', new byte[] { -94 });
        charMap.put('\u00f4', new byte[] { -109 });
        charMap.put('\u00f9', new byte[] { -105 });
        charMap.put('\u00fa', new byte[] { -93 });
        charMap.put('\u00fb', new byte[] { -106 });
        charMap.put('\u00a7', new byte[] { 21 });
        ByteArrayOutputStream sendBuffer = formatHelper.format(printer, content);
        
        // No reply bytes are expected, and disconnect() is called after every job, unlike in the
        // Epson driver.
        super.writeReadData(sendBuffer.toByteArray(), 0, true);
        disconnect();
    }
    
}
