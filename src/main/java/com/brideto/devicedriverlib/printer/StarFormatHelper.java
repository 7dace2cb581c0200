/*
 * Turns a marked-up receipt string into printer bytes for Star printers. It cuts out barcode, QR
 * code, image and raw command tags, renders each into bytes and hands the remaining text to the
 * inherited FormatHelper.format. getInstance builds one shared object whose tagCodes and charCodes
 * maps hold fixed tag and character bytes. format adds numbered placeholder tags such as
 * <qrcode#1/> to tagCodes before calling super.format and removes recorded ones afterwards.
 * Barcodes go through createBarcodeNative or createBarcodeImage depending on the printer's
 * barcodePrintMode, and every generated image passes through writeBitmap, which thresholds pixels
 * and sends them in 24-row bands.
 */
package com.brideto.devicedriverlib.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import appcontext.AppContext;
import com.google.zxing.BarcodeFormat;
import app.log.AppContextHolder;
import app.log.AppLogger;
import app.cashbox.data.Printer2;
import enums.BarcodeTypes;
import format.ColumnFormatter;
import app.files2.ImageHelper;
import app.files2.Utility;

import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Format Helper for Star Printers.
 */
public final class StarFormatHelper extends FormatHelper {
    /**
     * A single line feed byte, used for the <br> tag and for the breaks written after image bands
     * and after native QR data.
     */
    public static final byte[] NEWLINE_BYTES = new byte[] {
            10, };
    /**
     * Zero-length array used as the empty prefix and wherever a tag or character is registered
     * without printer bytes.
     */
    public static final byte[] EMPTY_BYTES = new byte[] {};

    /** Pattern für Barcode C128. */
    public static final Pattern BARCODE_C128_PATTERN = Pattern.compile(
            "<barcode-c128>(.*?)</barcode-c128>", Pattern.DOTALL);
    /** Pattern für Barcode EAN-13. */
    public static final Pattern BARCODE_EAN13_PATTERN = Pattern.compile(
            "<barcode-ean13>(.*?)</barcode-ean13>", Pattern.DOTALL);
    /** Pattern für QR-Code. */
    public static final Pattern QRCODE_PATTERN = Pattern.compile("<qrcode>(.*?)</qrcode>",
            Pattern.DOTALL);

    /** Pattern für Barcode C39. */
    public static final Pattern BARCODE_C39_PATTERN = Pattern.compile(
            "<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);

    /** Pattern für Bildpfad. */
    public static final Pattern IMAGE_PATH_PATTERN = Pattern.compile(
            "<imagepath>(.*?)</imagepath>");
    /** Pattern für JPG-Bilddaten. */
    public static final Pattern IMAGE_DATA_JPG_PATTERN = Pattern.compile(
            "<imagedata-jpg>(.*?)</imagedata-jpg>");
    /** Pattern für Druckerbefehle. */
    public static final Pattern COMMAND_PATTERN = Pattern.compile(
            "<command>(.*?)</command>");

    /**
     * Lazily created shared object, so placeholders that a format call adds to its tagCodes map
     * stay in that one map until that call removes them.
     */
    public static StarFormatHelper instance = null;

    /**
     * Hole Instanz.
     *
     * @return FormatHelper
     */
    public static StarFormatHelper getInstance() {
        // Only the first call builds the object and fills the maps; later calls return the stored
        // object as it is, including any tagCodes entries present at that moment.
        if (instance == null) {
            instance = new StarFormatHelper();
            instance.prefixBytes = EMPTY_BYTES;

            // Only <br> carries a byte here; the alignment, bold, size, line spacing, cut, drawer
            // and dbcs tags are registered with empty arrays, so they have entries but no printer
            // bytes behind them.
            instance.tagCodes.put("<br>", NEWLINE_BYTES);
            instance.tagCodes.put("<cut>", EMPTY_BYTES);
            instance.tagCodes.put("<kickdrawer>", EMPTY_BYTES);
            instance.tagCodes.put("<left>", EMPTY_BYTES);
            instance.tagCodes.put("</left>", EMPTY_BYTES);
            instance.tagCodes.put("<center>", EMPTY_BYTES);
            instance.tagCodes.put("</center>", EMPTY_BYTES);
            instance.tagCodes.put("<right>", EMPTY_BYTES);
            instance.tagCodes.put("</right>", EMPTY_BYTES);
            instance.tagCodes.put("<bold>", EMPTY_BYTES);
            instance.tagCodes.put("</bold>", EMPTY_BYTES);

            instance.tagCodes.put("<size11>", EMPTY_BYTES);
            instance.tagCodes.put("</size11>", EMPTY_BYTES);
            instance.tagCodes.put("<size12>", EMPTY_BYTES);
            instance.tagCodes.put("</size12>", EMPTY_BYTES);
            instance.tagCodes.put("<size13>", EMPTY_BYTES);
            instance.tagCodes.put("</size13>", EMPTY_BYTES);

            instance.tagCodes.put("<size21>", EMPTY_BYTES);
            instance.tagCodes.put("</size21>", EMPTY_BYTES);
            instance.tagCodes.put("<size22>", EMPTY_BYTES);
            instance.tagCodes.put("</size22>", EMPTY_BYTES);
            instance.tagCodes.put("<size23>", EMPTY_BYTES);
            instance.tagCodes.put("</size23>", EMPTY_BYTES);

            instance.tagCodes.put("<size31>", EMPTY_BYTES);
            instance.tagCodes.put("</size31>", EMPTY_BYTES);
            instance.tagCodes.put("<size32>", EMPTY_BYTES);
            instance.tagCodes.put("</size32>", EMPTY_BYTES);
            instance.tagCodes.put("<size33>", EMPTY_BYTES);
            instance.tagCodes.put("</size33>", EMPTY_BYTES);

            instance.tagCodes.put("<biglinesp>", EMPTY_BYTES);
            instance.tagCodes.put("</biglinesp>", EMPTY_BYTES);

            instance.tagCodes.put("<dbcs>", EMPTY_BYTES);
            instance.tagCodes.put("</dbcs>", EMPTY_BYTES);

            // Sonderzeichen für Mehrsprachigkeit
            instance.charCodes.put('\u20ac', EMPTY_BYTES);
            // These accented letters and symbols, like the euro sign before them, are mapped to
            // empty arrays in charCodes; how those entries are applied is left to the inherited
            // format.
            instance.charCodes.put('\u00E0', EMPTY_BYTES);
            instance.charCodes.put('\u00E1', EMPTY_BYTES);
            instance.charCodes.put('\u00E2', EMPTY_BYTES);
            instance.charCodes.put('\u00E8', EMPTY_BYTES);
            instance.charCodes.put('\u00E9', EMPTY_BYTES);
            instance.charCodes.put('\u00EB', EMPTY_BYTES);
            instance.charCodes.put('\u00EA', EMPTY_BYTES);
            instance.charCodes.put('\u00EC', EMPTY_BYTES);
            instance.charCodes.put('\u00ED', EMPTY_BYTES);
            instance.charCodes.put('\u00F2', EMPTY_BYTES);
            instance.charCodes.put('\u00F3', EMPTY_BYTES);
            instance.charCodes.put('\u00F4', EMPTY_BYTES);
            instance.charCodes.put('\u00F9', EMPTY_BYTES);
            instance.charCodes.put('\u00FA', EMPTY_BYTES);
            instance.charCodes.put('\u00FB', EMPTY_BYTES);
            instance.charCodes.put('\u00A7', EMPTY_BYTES);
            instance.charCodes.put('\u00C4', EMPTY_BYTES);
            instance.charCodes.put('\u00D6', EMPTY_BYTES);
            instance.charCodes.put('\u00DC', EMPTY_BYTES);
            instance.charCodes.put('\u00E4', EMPTY_BYTES);
            instance.charCodes.put('\u00F6', EMPTY_BYTES);
            instance.charCodes.put('\u00FC', EMPTY_BYTES);
            instance.charCodes.put('\u00DF', EMPTY_BYTES);
            instance.charCodes.put('\u00B0', EMPTY_BYTES);
            instance.charCodes.put('\u00F1', EMPTY_BYTES);
            instance.charCodes.put('\u00D1', EMPTY_BYTES);
            instance.charCodes.put('\u00BF', EMPTY_BYTES);
            instance.charCodes.put('\u00A1', EMPTY_BYTES);
            instance.charCodes.put('\u00C1', EMPTY_BYTES);
            instance.charCodes.put('\u00C9', EMPTY_BYTES);
            instance.charCodes.put('\u00CD', EMPTY_BYTES);
            instance.charCodes.put('\u00D3', EMPTY_BYTES);
            instance.charCodes.put('\u00DA', EMPTY_BYTES);
        }
        return instance;
    }

    /**
     * Requires connection to be a Printer2, since paperWidth and barcodePrintMode are read through
     * a cast. Each special tag kind is handled in its own pass: appendReplacement and appendTail
     * rebuild the message with each tag swapped for a numbered placeholder, and the rendered bytes
     * are stored under that placeholder in tagCodes. All passes finish before super.format is
     * called, and recorded placeholders are removed only after it returns.
     */
    @Override
    public ByteArrayOutputStream format(PrinterConnection connection, String message) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Right alignment is rewritten before column formatting, so ColumnFormatter receives
        // <justify><|>…</justify> rather than <right>…</right>.
        message = message.replace("<right>", "<justify><|>").replace("</right>",
                "</justify>");
        // Column layout uses the printer's paperWidth and runs before any tag is extracted, so
        // barcode, image and command tags are still in their original form at this point.
        message = ColumnFormatter.formatColumns(
                ((Printer2) connection).paperWidth,
                message);
        // Collects placeholder names created during this call so they can be taken out of the
        // shared tagCodes map at the end.
        ArrayList<String> removeableDynamicTagCodeList = new ArrayList<String>();

        // Barcode C39
        Matcher barcodeC39Matcher = BARCODE_C39_PATTERN.matcher(message);
        // The C39 pattern uses DOTALL with a reluctant group, so content may span lines and two
        // tags on one line match separately: <barcode-c39>ab</barcode-c39> x
        // <barcode-c39>cd</barcode-c39> becomes <barcode-c39#1/> x <barcode-c39#2/>.
        StringBuffer sb = new StringBuffer(message.length());
        int barcodeNumber = 0;
        while (barcodeC39Matcher.find()) {
            String barcodeC39Data = barcodeC39Matcher.group(1);
            if (barcodeC39Data != null) {
                barcodeNumber++;
                String barcodeC39Tag = "<barcode-c39#" + barcodeNumber + "/>";
                // quoteReplacement makes the placeholder text be inserted literally rather than
                // parsed for group references.
                barcodeC39Matcher.appendReplacement(sb, Matcher.quoteReplacement(barcodeC39Tag));
                // barcodePrintMode 1 selects the printer's own barcode command; any other value
                // renders the barcode as an image. The C39 tag is passed as type 1 in both
                // branches.
                if (((Printer2) connection).barcodePrintMode == 1) {
                    tagCodes.put(barcodeC39Tag, createBarcodeNative(1, barcodeC39Data));
                } else {
                    tagCodes.put(barcodeC39Tag, createBarcodeImage(1, barcodeC39Data));
                }
                removeableDynamicTagCodeList.add(barcodeC39Tag);
            }
        } // while
        // appendTail copies the text after the last match; without it everything following the
        // final tag would be dropped from the message.
        barcodeC39Matcher.appendTail(sb);
        message = sb.toString();

        // Barcode C128
        Matcher barcodeC128Matcher = BARCODE_C128_PATTERN.matcher(message);
        sb = new StringBuffer(message.length());
        // Numbering restarts for each kind; placeholders stay distinct because the kind is part of
        // the name, e.g. <barcode-c39#1/> and <barcode-c128#1/>.
        barcodeNumber = 0;
        while (barcodeC128Matcher.find()) {
            String barcodeC128Data = barcodeC128Matcher.group(1);
            if (barcodeC128Data != null) {
                /* If there is a barcode c128 tag we've not been on,
                 * create a new tag name and put the tag and it's parsed barcode representation
                 * in to tagCodes map.
                 */
                barcodeNumber++;
                String barcodeC128Tag = "<barcode-c128#" + barcodeNumber + "/>";
                barcodeC128Matcher.appendReplacement(sb, Matcher.quoteReplacement(barcodeC128Tag));
                // The C128 tag is passed as type 3 to whichever method the print mode selects.
                if (((Printer2) connection).barcodePrintMode == 1) {
                    tagCodes.put(barcodeC128Tag,
                            createBarcodeNative(3, barcodeC128Data));
                } else {
                    tagCodes.put(barcodeC128Tag,
                            createBarcodeImage(3, barcodeC128Data));
                }
                removeableDynamicTagCodeList.add(barcodeC128Tag);
            }
        } // while
        barcodeC128Matcher.appendTail(sb);
        message = sb.toString();

        // EAN-13
        Matcher barcodeEAN13Matcher = BARCODE_EAN13_PATTERN.matcher(message);
        sb = new StringBuffer(message.length());
        barcodeNumber = 0;
        while (barcodeEAN13Matcher.find()) {
            String barcodeEAN13Data = barcodeEAN13Matcher.group(1);
            if (barcodeEAN13Data != null) {
                /* If there is a barcode ean13 tag we've not been on,
                 * create a new tag name and put the tag and it's parsed barcode representation
                 * in to tagCodes map.
                 */
                barcodeNumber++;
                String barcodeEAN13Tag = "<barcode-ean13#" + barcodeNumber + "/>";
                barcodeEAN13Matcher.appendReplacement(sb, Matcher.quoteReplacement(barcodeEAN13Tag));
                // The EAN-13 tag is passed as type 2; both barcode methods strip non-digits from
                // it before encoding.
                if (((Printer2) connection).barcodePrintMode == 1) {
                    tagCodes.put(barcodeEAN13Tag,
                            createBarcodeNative(2, barcodeEAN13Data));
                } else {
                    tagCodes.put(barcodeEAN13Tag,
                            createBarcodeImage(2, barcodeEAN13Data));
                }
                removeableDynamicTagCodeList.add(barcodeEAN13Tag);
            }
        } // while
        barcodeEAN13Matcher.appendTail(sb);
        message = sb.toString();

        Matcher qrMatcher = QRCODE_PATTERN.matcher(message);
        sb = new StringBuffer(message.length());
        removeableDynamicTagCodeList = new ArrayList<String>();
        int n = 0;
        while (qrMatcher.find()) {
            String qrData = qrMatcher.group(1);
            if (qrData != null) {
                /* If there is a qrcode tag we've not been on,
                 * create a new qr code image and put the tag and it's image representation
                 * in to tagCodes map.
                 */
                n++;
                String qrTag = "<qrcode#" + n + "/>";
                qrMatcher.appendReplacement(sb, Matcher.quoteReplacement(qrTag));
                if (((Printer2) connection).barcodePrintMode == 1) {
                    ByteArrayOutputStream qrOutputStream = new ByteArrayOutputStream();
                    int qrDataLength = qrData.length();
                    // Native QR command: six fixed bytes, then the data length split into a low
                    // and a high byte, followed by the data and a line feed. For 300 characters
                    // the length bytes are 44 and 1, since 300 = 44 + 256 × 1.
                    byte[] setQRCodeByte = new byte[] {
                            0x1b, 0x1d, 0x79, 0x44, 0x31, 0x00, (byte) (qrDataLength % 256),
                            (byte) (qrDataLength / 256), };
                    try {
                        qrOutputStream.write(setQRCodeByte);
                        qrOutputStream.write(qrData.getBytes());
                        qrOutputStream.write(EMPTY_BYTES);
                        qrOutputStream.write(NEWLINE_BYTES);
                    } catch (IOException e) {
                        // A failed write is only logged; whatever bytes were written so far are
                        // still stored for the placeholder.
                        AppLogger.errorTagged("Speedy", "IOException when printing QR code");
                    }
                    tagCodes.put(qrTag, qrOutputStream.toByteArray());
                } else {
                    ByteArrayOutputStream qrcodeOutputStream = new ByteArrayOutputStream();
                    try {
                        // The QR bitmap is built with size 280 and converted by writeBitmap; on
                        // any exception the partly filled stream, possibly empty, is still stored
                        // under the placeholder.
                        Bitmap bm = ImageHelper.createQrcodeBitmap(280, qrData);
                        writeBitmap(bm, qrcodeOutputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.errorTagged("Speedy",
                                "Error when creating QR code image. " + e.getClass().toString());
                    }
                    tagCodes.put(qrTag, qrcodeOutputStream.toByteArray());
                }
                removeableDynamicTagCodeList.add(qrTag);
            }
        }
        qrMatcher.appendTail(sb);
        message = sb.toString();

        // The image path, JPG data and command patterns lack DOTALL, so their content must stay on
        // one line; a tag whose content holds a line break stays in the message unmatched.
        Matcher imagePathMatcher = IMAGE_PATH_PATTERN.matcher(message);
        sb = new StringBuffer(message.length());
        // The counter is reset here but not before the JPG pass, so JPG placeholders continue the
        // <image#n/> numbering: two path images give <image#1/> and <image#2/>, and the first JPG
        // gets <image#3/>.
        n = 0;
        while (imagePathMatcher.find()) {
            String imagePathData = imagePathMatcher.group(1);
            if (imagePathData != null) {
                n++;
                String imageTag = "<image#" + n + "/>";
                imagePathMatcher.appendReplacement(sb, Matcher.quoteReplacement(imageTag));
                // An empty path still replaces the tag with a placeholder but registers no bytes
                // and no removal entry for it.
                if ((imagePathData != null) && !imagePathData.isEmpty()) {
                    Bitmap image = ImageHelper.loadImage(AppContextHolder.INSTANCE.getContext(),
                            imagePathData, -1, -1, true);
                    // When loading fails, the localized image-not-readable text is stored as
                    // US-ASCII bytes in place of image data, so the receipt carries that text;
                    // characters outside ASCII come out as '?'.
                    if (image == null) {
                        tagCodes.put(imageTag, AppContext.context.getContext().getString(
                                R.string.txt_imageNotReadable).getBytes(StandardCharsets.US_ASCII));
                    } else {
                        ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                        writeBitmap(image, imageOutputStream);
                        tagCodes.put(imageTag, imageOutputStream.toByteArray());
                    }
                    removeableDynamicTagCodeList.add(imageTag);
                }
            }
        }
        imagePathMatcher.appendTail(sb);
        message = sb.toString();

        Matcher imageDataMatcher = IMAGE_DATA_JPG_PATTERN.matcher(message);
        sb = new StringBuffer(message.length());
        removeableDynamicTagCodeList = new ArrayList<String>();
        while (imageDataMatcher.find()) {
            String imageData = imageDataMatcher.group(1);
            if (imageData != null) {
                n++;
                String imageTag = "<image#" + n + "/>";
                imageDataMatcher.appendReplacement(sb, Matcher.quoteReplacement(imageTag));
                // The tag text goes through Utility.compressString with false, and BitmapFactory
                // decodes the resulting bytes; decodeByteArray returns null when they are not a
                // readable image, which leads to the same text fallback as an unreadable file.
                byte[] decodedByte = Utility.compressString(imageData, false);

                Bitmap image = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                if (image == null) {
                    tagCodes.put(imageTag, AppContext.context.getContext().getString(
                            R.string.txt_imageNotReadable).getBytes(StandardCharsets.US_ASCII));
                } else {
                    ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                    writeBitmap(image, imageOutputStream);
                    tagCodes.put(imageTag, imageOutputStream.toByteArray());
                }
                removeableDynamicTagCodeList.add(imageTag);
            }
        }
        imageDataMatcher.appendTail(sb);
        message = sb.toString();

        Matcher commandMatcher = COMMAND_PATTERN.matcher(message);
        sb = new StringBuffer(message.length());
        removeableDynamicTagCodeList = new ArrayList<String>();
        n = 0;
        while (commandMatcher.find()) {
            String commandData = commandMatcher.group(1);
            if (commandData != null) {
                n++;
                String commandTag = "<command#" + n + "/>";
                commandMatcher.appendReplacement(sb, Matcher.quoteReplacement(commandTag));
                // Command content is converted by Utility.hexStringToBytes, and the result becomes
                // the placeholder's bytes.
                tagCodes.put(commandTag, Utility.hexStringToBytes(commandData));
                removeableDynamicTagCodeList.add(commandTag);
            }
        }
        commandMatcher.appendTail(sb);
        message = sb.toString();
        try {
            // prefixBytes comes first; getInstance sets it to an empty array. An IOException here
            // is only logged, leaving whatever was already written in the returned stream.
            outputStream.write(this.prefixBytes);
            outputStream.write(super.format(connection, message).toByteArray());
        } catch (IOException e) {
            AppLogger.errorTagged("Speedy", "Error when writing to ByteArrayOutputStream. " +
                    e.getMessage());
        }

        // Removes the placeholders held in the list from the shared tagCodes map, after
        // super.format has returned.
        for (String barcodeTag : removeableDynamicTagCodeList) {
            tagCodes.remove(barcodeTag);
        }

        return outputStream;
    }

    /**
     * Barcode native.
     *
     * @param barcode BarcodeType
     * @param value
     *            Wert
     * @return byte[]
     */
    public byte[] createBarcodeNative(int barcode, String value) {
        // Null or empty content returns null instead of a byte array, and format stores that null
        // under the placeholder.
        if ((value == null) || (value.length() == 0)) {
            return null;
        }

        int barcodeType = 0;
        // BarcodeTypes.ordinal maps the caller's type number to a case; createBarcodeImage treats
        // case 0 as CODE_39, case 1 as EAN_13 and case 2 as CODE_128.
        switch (BarcodeTypes.ordinal(barcode)) {
        case 0:
            // Case 0 uppercases the content, then keeps only the text before the first line break,
            // since barcode tags may span lines: "ab\ncd" becomes "AB".
            value = value.toUpperCase();
            if (value.contains("\n")) {
                value = value.split("\n", 2)[0];
            }
            barcodeType = 69;
            break;
        case 1:
            // Case 1 keeps digits only, so "EAN 4006-381" becomes "4006381", and then passes the
            // result to Utility.padString with '0' and 12.
            value = value.replaceAll("[^0-9]", "");
            if (value.contains("\n")) {
                value = value.split("\n", 2)[0];
            }
            value = Utility.padString(
                    value, '0', 12, true, false);
            barcodeType = 67;
            break;
        case 2:
            // Case 2 only cuts the content at the first line break and otherwise sends it
            // unchanged.
            if (value.contains("\n")) {
                value = value.split("\n", 2)[0];
            }
            barcodeType = 73;
            break;
        // Unknown types go out with type byte 0 and the content unchanged.
        default:
            barcodeType = 0;
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            /* Print barcode */
            result.write(0x1D); // <GS>
            result.write('k'); // <GS>k Barcode Print
            result.write(barcodeType);
            // write(int) keeps only the low 8 bits of the length, so content of 300 characters is
            // announced as 44.
            result.write(value.length());
            result.write(value.getBytes());
        } catch (IOException e) {
            AppLogger.errorTagged("Speedy", "printBarcodeNative: IOException when printing barcode "
                    + e.getClass().toString() + " " +
                    e.getMessage());
        }

        return result.toByteArray();
    }

    /**
     * Dynamically creates a barcode image as printer data.
     *
     * @param barcode barcode type (1 = C39, 2 = EAN-13, 3 = C128)
     * */
    public byte[] createBarcodeImage(int barcode, String value) {
        BarcodeFormat format;
        // Null or empty content returns null, as in createBarcodeNative.
        if ((value == null) || (value.length() == 0)) {
            return null;
        }
        // Each case cleans the content the same way as in createBarcodeNative but picks a ZXing
        // BarcodeFormat instead of a type byte; unknown types default to CODE_39 with the content
        // left as is.
        switch (BarcodeTypes.ordinal(barcode)) {
            case 0:
                format = BarcodeFormat.CODE_39;
                value = value.toUpperCase();
                if (value.contains("\n")) {
                    value = value.split("\n", 2)[0];
                }
                break;
            case 1:
                format = BarcodeFormat.EAN_13;
                value = value.replaceAll("[^0-9]", "");
                if (value.contains("\n")) {
                    value = value.split("\n", 2)[0];
                }
                value = Utility.padString(
                        value, '0', 12, true, false);
                break;
            case 2:
                format = BarcodeFormat.CODE_128;
                if (value.contains("\n")) {
                    value = value.split("\n", 2)[0];
                }
                break;
            default:
                format = BarcodeFormat.CODE_39;
                break;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            // Width 400 for every format; height 60 only for CODE_128, -1 otherwise. writeBitmap
            // returns the stream it was given, and on an exception the bytes already written,
            // possibly none, are returned.
            result = writeBitmap(ImageHelper.createBarcodeBitmap(value, format
                    , 400, (format == BarcodeFormat.CODE_128 ? 60 : -1)), result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.errorTagged("Speedy",
                    "FormatHelperStar.printBarcodeAsImage: error when creating barcode image. "
                            + e.getClass().toString());
        }
        return result.toByteArray();
    }

    /**
     * Writes a bitmap as printer image data.
     *
     * @param bitmap Bitmap.
     * @param bitmapOutputStream output stream
     * @return ByteArrayOutputStream byte array output stream
     * */
    public ByteArrayOutputStream writeBitmap(Bitmap bitmap,
            ByteArrayOutputStream bitmapOutputStream) {
        // A null bitmap writes nothing and returns the stream unchanged, so a failed render yields
        // no image bytes at all.
        if (bitmap == null) {
            return bitmapOutputStream;
        }
        // Band header: 0x1B, 0x58, then the width as a low and a high byte. The cast keeps the low
        // 8 bits, so a width of 400 gives 144 and 1 (144 + 256 × 1). The header is written before
        // every 24-row band.
        final byte[] fixPrintBitmapMode = {(byte) 0x1B, 0x58, (byte) bitmap.getWidth(),
                (byte) (bitmap.getWidth() / 256), };

        /* Write bitmap mode byte array. */
        bitmapOutputStream.write((byte) 0x1B);
        // ESC '0' is written once, before any band.
        bitmapOutputStream.write('0');

        // pixelNumber indexes pixels row by row as y × width + x; the band loop recomputes the
        // same index from row and column.
        int pixelNumber = 0;

        BitSet bits = new BitSet();
        // convert to monochrome bitmap
        loop:
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                try {
                    int pixel = bitmap.getPixel(x, y);
                    int R = Color.red(pixel);
                    int G = Color.green(pixel);
                    int B = Color.blue(pixel);
                    // Weighted luminance with factors 0.299, 0.587 and 0.114; below 55 the pixel
                    // counts as dark and its bit is set. Black (0,0,0) gives 0 and prints, while
                    // pure red (255,0,0) gives 76.2 and stays blank.
                    double lum = 0.299 * R + 0.587 * G + 0.114 * B;
                    if (lum < 55) {
                        bits.set(pixelNumber);
                    }

                    pixelNumber++;
                } catch (Exception e) {
                    // If reading a pixel throws, the whole scan stops and every pixel from there
                    // on stays unset, so it prints blank.
                    AppLogger.errorTagged("Speedy", e.toString());
                    break loop;
                }
            }
        }

        // Each pass covers 24 rows. A height of 50 gives bands starting at rows 0, 24 and 48; rows
        // 50 to 71 of the last band lie beyond the image and come out as zero bits.
        for (int y = 0; y < bitmap.getHeight(); y = y + 24) {
            // Set fix print bitmap mode.
            try {
                bitmapOutputStream.write(fixPrintBitmapMode);
            } catch (IOException ignored) {
            }
            // Write bitmap line data.
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // For each column the band is sent as three bytes of eight vertically stacked
                // pixels, with the top pixel in the highest bit.
                for (int m = 0; m < 3; m++) { // Write Bitmap Line data
                    byte v = 0;
                    for (int n = 0; n < 8; n++) { // generate 1 byte of bitmap data
                        // lineNr counts 8-row groups, so position resolves to row y + 8m + n in
                        // column x; with y=24, m=1, n=2 it reads row 34.
                        int lineNr = (y / 8) + m;
                        int position = (lineNr * 8 + n) * bitmap.getWidth() + x;

                        // BitSet.length() is one past the highest set bit, so positions beyond the
                        // last dark pixel, including rows past the image, are skipped and stay 0,
                        // matching what unset bits would give.
                        if (position < bits.length()) {
                            byte bit = (byte) (bits.get(position) ? 1 : 0); // get bitmap data
                            v |= bit << (7 - n); // move data to bitmap
                        } /* check if length of bits is out of range */
                    }
                    bitmapOutputStream.write(v);
                }
            }
            // Line break after each image line unless disabled
            if (!lineBuffer.contains(PrinterImageMode.NO_LINEFEED_AFTER_EACH_IMAGE_LINE)) {
                try {
                    bitmapOutputStream.write(NEWLINE_BYTES); // Line Break
                } catch (IOException ignored) {
                }
            }
        }

        // line breaks were skipped per image line, so end the image with one
        if (lineBuffer.contains(PrinterImageMode.NO_LINEFEED_AFTER_EACH_IMAGE_LINE)) {
            try {
                bitmapOutputStream.write(NEWLINE_BYTES); // Line Break
            } catch (IOException ignored) {
            }
        }

        return bitmapOutputStream;
    }
}
