/*
 * Prepares markup for a plain-text network printer and then hands it to the inherited
 * FormatHelper.format for byte encoding. It rewrites right alignment, lays out the columns, and
 * removes whole Code 39 and QR blocks, content included. The output is returned in a new stream,
 * and a failure while copying is only logged.
 */
package com.brideto.devicedriverlib.printer;

import format.ColumnFormatter;
import app.log.AppLogger;
import app.cashbox.data.Printer2;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FormatHelperPlainTextNetwork extends FormatHelper {
    public static final Pattern code39Pattern = Pattern.compile("<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);
    public static final Pattern qrCodePattern = Pattern.compile("<qrcode>(.*?)</qrcode>", Pattern.DOTALL);


    @Override
    public ByteArrayOutputStream format(PrinterConnection printerConnection, String s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String result = s;

        // This comes before ColumnFormatter.format so the formatter sees the <justify><|> form.
        result = result.replace("<right>", "<justify><|>");
        result = result.replace("</right>", "</justify>");

        result = ColumnFormatter.format(((Printer2) printerConnection).paperWidth, result);

        Matcher code39Matcher = code39Pattern.matcher(result);
        StringBuffer sb2 = new StringBuffer(result.length());
        while (code39Matcher.find()) {
            if (code39Matcher.group(1) != null) {
                // The whole tag block, content included, is replaced with nothing, so no barcode
                // text reaches the printer.
                code39Matcher.appendReplacement(sb2, Matcher.quoteReplacement(""));
            }
        }
        code39Matcher.appendTail(sb2);
        result = sb2.toString();

        Matcher qrCodeMatcher = qrCodePattern.matcher(result);
        StringBuffer sb3 = new StringBuffer(result.length());
        while (qrCodeMatcher.find()) {
            if (qrCodeMatcher.group(1) != null) {
                qrCodeMatcher.appendReplacement(sb3, Matcher.quoteReplacement(""));
            }
        }
        qrCodeMatcher.appendTail(sb3);
        result = sb3.toString();

        // The superclass output is copied into this method's own stream. If an exception occurs,
        // it is logged and the stream may be returned empty.
        try {
            baos.write(super.format(printerConnection, result).toByteArray());
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy",
                    "FormatHelperPlainTextNetwork.convertToByteCode: error when writing to ByteArrayOutputStream. " + e.getMessage()
            );
        }
        return baos;
    }
}
