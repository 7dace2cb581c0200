/*
 * Turns receipt markup into a complete HTML page for on-screen rendering, with a content div as
 * wide as the printed page. The markup string passes through a fixed pipeline. Size and
 * right-alignment tags are normalised, then the columns are laid out, then image paths, barcodes
 * and QR codes become inline data-URI images. Last, the remaining tags become HTML/CSS and
 * everything is wrapped in the page. The media steps run before the tag table, so a newline inside
 * barcode or QR content is not yet turned into <br> when it is encoded.
 */
package com.brideto.devicedriverlib.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pepperm.cashbox.demo.R;

import appcontext.AppContext;
import com.google.zxing.BarcodeFormat;
import format.ColumnFormatter;
import app.log.AppLogger;
import app.cashbox.data.Printer2;
import app.files2.ImageHelper;
import app.files2.Utility;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the precompiled tag patterns and the static conversion routine; the patterns are compiled
 * once and shared by every call.
 */
public final class FormatHelperHTML extends FormatHelper {
    /**
     * The image path pattern has no DOTALL flag, so a path cannot span a line break. The barcode
     * and QR patterns use DOTALL, so their content may contain newlines.
     */
    public static final Pattern imagePathPattern = Pattern.compile("<imagepath>(.*?)</imagepath>");
    public static final Pattern code39Pattern = Pattern.compile("<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);
    public static final Pattern code128Pattern = Pattern.compile("<barcode-c128>(.*?)</barcode-c128>", Pattern.DOTALL);
    public static final Pattern ean13Pattern = Pattern.compile("<barcode-ean13>(.*?)</barcode-ean13>", Pattern.DOTALL);
    public static final Pattern qrCodePattern = Pattern.compile("<qrcode>(.*?)</qrcode>", Pattern.DOTALL);
    public static FormatHelperHTML instance = null;


    /**
     * Converts markup s to an HTML document. pageWidth is the content width in CSS pixels, cssCode
     * goes inside the style element, and bodyStyle is appended to the body's inline style. preview
     * draws an outline around the page and carton centres it. Returns an empty string when the
     * width cannot be made positive.
     */
    public static String convertToHTML(
            PrinterConnection printerConnection,
            String s,
            boolean preview,
            boolean carton,
            int pageWidth,
            String cssCode,
            String bodyStyle
    ) {
        // A pageWidth of 0 means it is derived at 11 px per paper column; for example, paperWidth
        // 32 gives 352 px. printerConnection must be a Printer2, or the cast throws.
        if (pageWidth == 0) {
            pageWidth = 11 * ((Printer2) printerConnection).paperWidth;
        }
        // A negative value passed in, or a zero or negative paperWidth, ends the conversion here
        // with a warning instead of producing a zero-width page.
        if (pageWidth <= 0) {
            AppLogger.warnTagged("Speedy", "FormatHelperHTML.convertToHTML: pageWidth = " + pageWidth);
            return "";
        }

        String result = s;
        // The tag table further down has CSS entries only for size11, size22 and size33, so each
        // mixed size tag is first rewritten to one of these. For example, <size13> becomes
        // <size33> and then a 3.0em span.
        result = result.replace("<size12>", "<size22>");
        result = result.replace("</size12>", "</size22>");
        result = result.replace("<size13>", "<size33>");
        result = result.replace("</size13>", "</size33>");
        result = result.replace("<size21>", "<size22>");
        result = result.replace("</size21>", "</size22>");
        result = result.replace("<size23>", "<size33>");
        result = result.replace("</size23>", "</size33>");
        result = result.replace("<size31>", "<size22>");
        result = result.replace("</size31>", "</size22>");
        result = result.replace("<size32>", "<size33>");
        result = result.replace("</size32>", "</size33>");
        // This runs before ColumnFormatter.format, so the formatter sees the <justify><|> form
        // rather than <right>.
        result = result.replace("<right>", "<justify><|>");
        result = result.replace("</right>", "</justify>");

        // Column layout uses the printer's paperWidth in characters, not the pixel pageWidth.
        result = ColumnFormatter.format(((Printer2) printerConnection).paperWidth, result);

        // Each <imagepath> tag is replaced in place through appendReplacement/appendTail, which
        // need a StringBuffer. The file is read as base64 under the path exactly as written in the
        // tag.
        Matcher imagePathMatcher = imagePathPattern.matcher(result);
        StringBuffer sb = new StringBuffer(result.length());
        while (imagePathMatcher.find()) {
            if (imagePathMatcher.group(1) != null) {
                String base64data = ImageHelper.readFileAsBase64(AppContext.context.getContext(),
                                                                 imagePathMatcher.group(1)
                );
                // An unreadable file is replaced by the localised "image not readable" text, so
                // the rest of the page still renders.
                if (base64data == null) {
                    imagePathMatcher.appendReplacement(sb, AppContext.context.getContext().getString(R.string.txt_imageNotReadable));
                } else {
                    StringBuilder replacementPath = new StringBuilder("<img style='width:");
                    int w = 0;
                    String resourceName = imagePathMatcher.group(1);
                    // a registered mapping replaces the given path
                    String mappedName = (String) ImageHelper.assetAliases.get(resourceName);
                    if (mappedName != null) {
                        resourceName = mappedName;
                    }
                    InputStream inputStream = ImageHelper.openFileStream(AppContext.context.getContext(),
                                                                         resourceName);
                    // inJustDecodeBounds makes decodeStream read only the image dimensions into
                    // outWidth without allocating pixels. If no stream could be opened, w stays 0.
                    BitmapFactory.Options options = null;
                    if (null != inputStream) {
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(inputStream, null, options);
                    }
                    if (null != options) {
                        w = options.outWidth;
                    }
                    // Oversized images are shrunk to leave a 20 px margin. For example, with
                    // pageWidth 352 a 500 px image gets width 332; a 340 px image keeps 340.
                    if (w > pageWidth) {
                        w = pageWidth - 20;
                    }

                    replacementPath.append(w).append("px;' ");
                    replacementPath.append("src='data:image/");
                    String fileName = imagePathMatcher.group(1);
                    // The MIME subtype comes from the tag's path, not the mapped name. The suffix
                    // check is case-sensitive, and anything unmatched (for example ".PNG") falls
                    // back to jpg.
                    String format = "jpg";
                    if (fileName.endsWith(".jpg")) {
                        format = "jpg";
                    } else if (fileName.endsWith(".png")) {
                        format = "png";
                    } else if (fileName.endsWith(".bmp")) {
                        format = "bmp";
                    } else if (fileName.endsWith(".gif")) {
                        format = "gif";
                    }
                    replacementPath.append(format).append(";base64,").append(base64data).append("' /><br>");
                    imagePathMatcher.appendReplacement(sb, replacementPath.toString());
                }
            }
        }
        imagePathMatcher.appendTail(sb);
        result = sb.toString();

        Matcher code39Matcher = code39Pattern.matcher(result);
        StringBuffer sb2 = new StringBuffer(result.length());
        // Linear barcodes use 80% of the page width and 50 px height. For example, 0.8 × 352 =
        // 281.6, which truncates to 281.
        int barcodeWidth = (int) (0.8 * (double) pageWidth);
        while (code39Matcher.find()) {
            if (code39Matcher.group(1) != null) {
                Bitmap bitmap = ImageHelper.createBarcodeBitmap(code39Matcher.group(1),
                                                                BarcodeFormat.CODE_39,
                                                                barcodeWidth,
                                                                50
                );
                // Each barcode bitmap is stored as JPEG at quality 80. The result of
                // Utility.decompressString is inserted as the base64 payload of the data URI.
                byte[] jpgData = ImageHelper.encodeJpeg(bitmap, 80);
                String encodedData = Utility.decompressString(jpgData, false);
                code39Matcher.appendReplacement(sb2,
                                                "<img src='data:image/jpg;base64," + encodedData + "' /><br>"
                );
            }
        }
        code39Matcher.appendTail(sb2);
        result = sb2.toString();

        Matcher code128Matcher = code128Pattern.matcher(result);
        StringBuffer sb3 = new StringBuffer(result.length());
        while (code128Matcher.find()) {
            if (code128Matcher.group(1) != null) {
                Bitmap bitmap = ImageHelper.createBarcodeBitmap(code128Matcher.group(1),
                                                                BarcodeFormat.CODE_128,
                                                                barcodeWidth,
                                                                50
                );
                byte[] jpgData = ImageHelper.encodeJpeg(bitmap, 80);
                String encodedData = Utility.decompressString(jpgData, false);
                code128Matcher.appendReplacement(sb3,
                                                 "<img src='data:image/jpg;base64," + encodedData + "' /><br>"
                );
            }
        }
        code128Matcher.appendTail(sb3);
        result = sb3.toString();

        Matcher ean13Matcher = ean13Pattern.matcher(result);
        StringBuffer sb4 = new StringBuffer(result.length());
        while (ean13Matcher.find()) {
            if (ean13Matcher.group(1) != null) {
                // The EAN-13 content is passed through Utility.padString with '0' and length 12,
                // the number of EAN-13 data digits before the check digit.
                String content = Utility.padString(ean13Matcher.group(1), '0', 12, true, false);
                Bitmap bitmap = ImageHelper.createBarcodeBitmap(content,
                                                                BarcodeFormat.EAN_13,
                                                                barcodeWidth,
                                                                50
                );
                byte[] jpgData = ImageHelper.encodeJpeg(bitmap, 80);
                String encodedData = Utility.decompressString(jpgData, false);
                ean13Matcher.appendReplacement(sb4,
                                               "<img src='data:image/jpg;base64," + encodedData + "' /><br>"
                );
            }
        }
        ean13Matcher.appendTail(sb4);
        result = sb4.toString();

        Matcher qrCodeMatcher = qrCodePattern.matcher(result);
        StringBuffer sb5 = new StringBuffer(result.length());
        // QR codes are square at half the page width. For example, 352 gives 176.
        int qrcodeWidth = (int) ((double) pageWidth * 0.5);
        while (qrCodeMatcher.find()) {
            if (qrCodeMatcher.group(1) != null) {
                Bitmap bitmap = ImageHelper.createQrcodeBitmap(qrcodeWidth, qrCodeMatcher.group(1));
                byte[] jpgData = ImageHelper.encodeJpeg(bitmap, 80);
                String encodedData = Utility.decompressString(jpgData, false);
                qrCodeMatcher.appendReplacement(sb5,
                                                "<img src='data:image/jpg;base64," + encodedData + "' /><br>"
                );
            }
        }
        qrCodeMatcher.appendTail(sb5);
        result = sb5.toString();

        // Literal tags are replaced in this order. <cut> and newlines become line breaks, sizes
        // become em-based spans, and <imagedata-jpg> lets callers embed JPEG base64 data they
        // already hold.
        String[][] tagList = {
                { "<br>", "<br>" },
                { "<cut>", "<br>" },
                { "\n", "<br>" },
                { "<hr>", "<hr>" },
                { "<bold>", "<span style='font-weight:bold;'>" },
                { "</bold>", "</span>" },
                { "<left>", "<div style='text-align:left;'>" },
                { "</left>", "</div>" },
                { "<center>", "<div style='text-align:center;'>" },
                { "</center>", "</div>" },
                { "<size33>", "<span style='font-size:3.0em'>" },
                { "<size22>", "<span style='font-size:2.0em'>" },
                { "<size11>",
                  "<span style='font-size:1.0em'>"
                },
                { "</size33>", "</span>" },
                { "</size22>", "</span>" },
                { "</size11>", "</span>" },
                { "<imagedata-jpg>", "<img src='data:image/jpg;base64,"},
                { "</imagedata-jpg>", "' /><br>"}
        };
        for (String[] aTagList : tagList) {
            result = result.replace(aTagList[0], aTagList[1]);
        }

        if (cssCode == null) {
            cssCode = "";
        }
        if (bodyStyle == null) {
            bodyStyle = "";
        }
        // Courier is added only when the caller gave no font-family. It is monospaced, so the
        // character columns laid out above line up.
        if (!bodyStyle.contains("font-family")) {
            bodyStyle += "font-family:Courier;";
        }
        StringBuilder sb6 = new StringBuilder();
        sb6.append("<html>");
        sb6.append("<header><style type='text/css'>").append(cssCode).append("</style></header>");
        // The body does not wrap and scrolls. The inner div keeps spaces (pre-wrap) but breaks
        // long words, so text stays within the exact pageWidth.
        sb6.append("<body style='white-space:nowrap;overflow:scroll;").append(bodyStyle).append("'>");

        sb6.append("<div style='");
        sb6.append("white-space:pre-wrap; word-wrap:break-word; overflow: hidden; ");

        sb6.append("width:").append(pageWidth).append("px;");
        // The red outline is drawn with inset box-shadows, so it marks the page edge without
        // adding to the layout width.
        if (preview) {
            sb6.append("box-shadow: inset -1px 0 0 red, inset 0 -1px 0 red, inset 1px 0 0 red, inset 0 1px 0 red;");
        }
        // Auto side margins centre the fixed-width page horizontally.
        if (carton) {
            sb6.append("margin: 0 auto;");
        }
        sb6.append("'>");

        sb6.append(result);
        sb6.append("</div>");
        sb6.append("</body></html>");

        return sb6.toString();
    }
}
