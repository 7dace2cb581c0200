/*
 * Prints a receipt that has been parsed into a jsoup node tree by walking the tree and sending
 * each node to the printer as it is entered and left. Entering an element switches printer state
 * on: alignment, bold or a zoom size. Leaving it switches that state back to the default, so
 * formatting does not nest and the open and close calls must stay paired. Text nodes are printed
 * as plain text, as a QR code, or as an image loaded from a path, depending on the parent element.
 * Every call picks one of two printer handles by the library version reported by
 * PrinterDriverNativeTS7002: versions 1 and 2 use NativePrinterHandle and version 3 uses
 * PicPrinterHandle.
 */
package com.brideto.cashbox.model.devices.printer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

import app.files2.ImageHelper;
import app.helper.DbUtility;
import app.log.AppLogger;
import printerhandle.NativePrinterHandle;
import printerhandle.PicPrinterHandle;

/**
 * Holds no printer state of its own; bold, alignment and zoom live in the printer, so one visitor
 * per traversal is enough, and head and tail only ever act on the shared driver.
 */
public final class ReceiptPrintVisitor implements NodeVisitor {

    /**
     * Passed to every static helper of PrinterDriverNativeTS7002 to get the open handle, print
     * text or set the zoom.
     */
    public final PrinterDriverNativeTS7002 driver;

    public ReceiptPrintVisitor(PrinterDriverNativeTS7002 driver) {
        this.driver = driver;
    }

    /**
     * Called by the jsoup traversal before a node's children are visited; maps the element or text
     * node to one printer command and logs any negative result.
     */
    @Override
    public final void head(Node node, int depth) {
        // Stays -1 on every branch that finds the printer handle not opened, so a closed printer
        // is reported by the error log at the end of the method.
        int result = -1;
        // Wrapping the name in angle brackets lets text nodes, whose jsoup node name is "#text",
        // match the "<#text>" case like any element tag.
        String tagName = "<" + node.nodeName() + ">";
        switch (tagName) {
            case "<left>":
                // Versions 1 and 2 share the native handle; version 3 uses the picture handle; any
                // other version does nothing and counts as success.
                if (PrinterDriverNativeTS7002.getLibVersion() == 1 || PrinterDriverNativeTS7002.getLibVersion() == 2) {
                    NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                    if (printer.opened) {
                        // The alignment codes follow from the three cases: 0 for left, 1 for
                        // center, 2 for right; tail always sets 0 again.
                        result = printer.printer.setAlignType(0);
                    }
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                    PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.setAlignType(0);
                    }
                } else {
                    // An unknown library version does nothing and counts as success, so nothing is
                    // logged.
                    result = 0;
                }
                break;
            case "<right>":
                if (PrinterDriverNativeTS7002.getLibVersion() == 1 || PrinterDriverNativeTS7002.getLibVersion() == 2) {
                    NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.setAlignType(2);
                    }
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                    PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.setAlignType(2);
                    }
                } else {
                    result = 0;
                }
                break;
            case "<center>":
                if (PrinterDriverNativeTS7002.getLibVersion() == 1 || PrinterDriverNativeTS7002.getLibVersion() == 2) {
                    NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.setAlignType(1);
                    }
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                    PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.setAlignType(1);
                    }
                } else {
                    result = 0;
                }
                break;
            case "<bold>":
                if (PrinterDriverNativeTS7002.getLibVersion() == 1 || PrinterDriverNativeTS7002.getLibVersion() == 2) {
                    NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                    if (printer.opened) {
                        // Bold is switched on with 1 here and switched off with 0 when tail leaves
                        // the same element.
                        result = printer.printer.setBold(1);
                    }
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                    PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.setBold(1);
                    }
                } else {
                    result = 0;
                }
                break;
            case "<size12>":
                // The digits in the tag name are passed in swapped order: size12 becomes
                // zoomIn(driver, 2, 1) and size21 becomes zoomIn(driver, 1, 2); tail resets any of
                // them with zoomIn(driver, 1, 1).
                result = PrinterDriverNativeTS7002.zoomIn(driver, 2, 1);
                break;
            case "<size13>":
                result = PrinterDriverNativeTS7002.zoomIn(driver, 3, 1);
                break;
            case "<size21>":
                result = PrinterDriverNativeTS7002.zoomIn(driver, 1, 2);
                break;
            case "<size22>":
                result = PrinterDriverNativeTS7002.zoomIn(driver, 2, 2);
                break;
            case "<size23>":
                result = PrinterDriverNativeTS7002.zoomIn(driver, 3, 2);
                break;
            case "<size31>":
                result = PrinterDriverNativeTS7002.zoomIn(driver, 1, 3);
                break;
            case "<size32>":
                result = PrinterDriverNativeTS7002.zoomIn(driver, 2, 3);
                break;
            case "<size33>":
                result = PrinterDriverNativeTS7002.zoomIn(driver, 3, 3);
                break;
            case "<br>":
                if (node.previousSibling() instanceof TextNode) {
                    // a line break directly after a text node is skipped
                    result = 0;
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 1 || PrinterDriverNativeTS7002.getLibVersion() == 2) {
                    // A br that does not follow a text node feeds one line on versions 1 and 2.
                    NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.printLF();
                    }
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                    // Version 3 sends a single space through the handle's own printText instead of
                    // a line feed, and does not check opened first.
                    result = PrinterDriverNativeTS7002.getPicPrinterHandle(driver).printText(" ");
                } else {
                    result = 0;
                }
                break;
            case "<#text>":
                // Only the direct parent is checked, so QR data must be the immediate text child
                // of the qrcode element.
                if ("<qrcode>".equals("<" + node.parent().nodeName() + ">")) {
                    // the text node below a qrcode element holds the QR code data
                    if (PrinterDriverNativeTS7002.getLibVersion() == 1) {
                        // Version 1 has no QR support, so a message is printed in place of the
                        // code.
                        result = PrinterDriverNativeTS7002.printText(driver, "Cannot print QRCode!");
                    } else if (PrinterDriverNativeTS7002.getLibVersion() == 2) {
                        NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                        String data = ((TextNode) node).text();
                        if (!printer.opened) {
                            break;
                        }
                        byte[] bytes;
                        try {
                            // The QR data is sent as GBK bytes; if the encoding is unavailable the
                            // branch stops with result -1, which is logged.
                            bytes = data.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            break;
                        }
                        // Empty QR text gives -3 and nothing is printed.
                        if (bytes.length < 1) {
                            result = -3;
                            break;
                        }
                        // The length passed is the byte count, not the character count: two CJK
                        // characters give four bytes in GBK.
                        result = printer.printer.printQR(4, bytes, bytes.length);
                    } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                        PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                        String data = ((TextNode) node).text();
                        if (!printer.opened) {
                            break;
                        }
                        byte[] bytes;
                        try {
                            bytes = data.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            break;
                        }
                        if (bytes.length < 1) {
                            result = -3;
                            break;
                        }
                        result = printer.printer.printQR(4, bytes, bytes.length);
                    } else {
                        result = 0;
                    }
                } else if ("<imagepath>".equals("<" + node.parent().nodeName() + ">")) {
                    // the text node below an imagepath element holds the image path
                    String path = ((TextNode) node).text();

                    // When the image cannot be decoded, a message with the path is printed on the
                    // receipt and the failure is also logged.
                    Bitmap bitmap = ImageHelper.loadImage(DbUtility.requireContext(), path, 380, -1, true);
                    if (bitmap == null) {
                        result = PrinterDriverNativeTS7002.printText(driver, "Cannot read image! " + path);
                        AppLogger.wtfTagged("Speedy", "PrinterDriverNativeTS7002: cannot decode logo " + path);
                    } else if (PrinterDriverNativeTS7002.getLibVersion() == 1) {
                        // no image support
                    } else if (PrinterDriverNativeTS7002.getLibVersion() == 2) {
                        NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (!printer.opened) {
                            break;
                        }
                        // only images narrower than the print width of 384 dots are printed
                        if (width >= 384) {
                            result = -3;
                            break;
                        }
                        // up to 24 lines of at most 48 bytes are collected before printing: 48 * 24 = 1152 bytes
                        byte[] bmpByteArray = new byte[1152];

                        // Holds ARGB ints row by row, so pixel (x, y) sits at index width * y + x,
                        // as in the loop below.
                        int[] pixels = new int[width * height];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                        // convert to grayscale
                        for (int i = 0; i < height; i++) {
                            for (int j = 0; j < width; j++) {
                                int p = pixels[width * i + j];
                                // Weighted sum of blue 0.11, green 0.59 and red 0.3; a pure red
                                // pixel gives 0.3 * 255 = 76.5, cut to 76.
                                int avg = (int) ((p & 0xff) * 0.11 + (((p & 0xff00) >> 8) * 0.59
                                        + ((p & 0xff0000) >> 16) * 0.3));
                                // Writes the gray value into all three colour channels with full
                                // alpha, so a red pixel becomes 0xFF4C4C4C.
                                pixels[width * i + j] = avg | (0xff000000 | avg << 16 | avg << 8);
                            }
                        }

                        // create a new bitmap from the modified pixels
                        Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap2.setPixels(pixels, 0, width, 0, 0, width, height);

                        // Requested at the bitmap's own width and height, so the dimensions used
                        // below stay width by height.
                        Bitmap bitmap3 = ThumbnailUtils.extractThumbnail(bitmap2, width, height);

                        // getByteCount is four bytes per ARGB_8888 pixel, so the array is larger
                        // than needed; only the first imgWidth * imgHeight entries are filled and
                        // read.
                        int[] listOfPixels = new int[bitmap3.getByteCount()];
                        int imgHeight = bitmap3.getHeight();
                        int imgWidth = bitmap3.getWidth();
                        byte[] monoBuffer = new byte[48];
                        bitmap3.getPixels(listOfPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                        // scanLine counts lines added to the output, padding included;
                        // outBufferIndex is the line slot in the current 24-line block.
                        int scanLine = 0;
                        int outBufferIndex = 0;
                        // Reset to -1 so that the image counts as failed unless at least one block
                        // is printed successfully.
                        result = -1;
                        for (int y = 0; y < imgHeight; y++) {
                            // Each line starts blank, so only the dots set for this row end up in
                            // it.
                            Arrays.fill(monoBuffer, (byte) 0);

                            for (int x = 0; x < imgWidth; x++) {
                                int color = listOfPixels[y * imgWidth + x];
                                // a dot is printed where red, green and blue are all dark
                                if ((color & 0xff0000) >> 16 < 100 && (color & 0xff00) >> 8 < 100
                                        && (color & 0xff) < 100) {
                                    // Packs dots most significant bit first: x = 0 sets 0x80 in
                                    // byte 0, and x = 9 sets 0x40 in byte 1.
                                    monoBuffer[x / 8] = (byte) (1 << 7 - x % 8 | monoBuffer[x / 8]);
                                }
                            }
                            // Bytes per line, rounded up: a width of 100 gives (100 + 7) / 8 = 13
                            // bytes.
                            int lineBytes = (imgWidth + 7) / 8;

                            // copy the 1bpp line into the output buffer
                            System.arraycopy(monoBuffer, 0, bmpByteArray, outBufferIndex * lineBytes, lineBytes);
                            outBufferIndex++;
                            scanLine++;
                            // True only after the last real line, so the padding runs once per
                            // image.
                            if (imgHeight - scanLine == 0) {
                                // pad the last block with blank lines up to 24 lines
                                int remainder = scanLine % 24;
                                if (remainder != 0) {
                                    int blanks = 24 - remainder;
                                    Arrays.fill(monoBuffer, (byte) 0);
                                    for (int idx = 0; idx < blanks; idx++) {
                                        System.arraycopy(monoBuffer, 0, bmpByteArray, (outBufferIndex + idx) * lineBytes, lineBytes);
                                        scanLine++;
                                    }
                                }
                            }
                            // Reached every 24 lines and once more after padding, so the printer
                            // always receives whole 24-line blocks.
                            if (scanLine % 24 == 0) {
                                // send buffer for printing if there are 24 scan lines
                                result = printer.printer.printImage(imgWidth, bmpByteArray, lineBytes * 24);
                                // A negative result stops the image; the lines not yet sent are
                                // dropped and the error is logged at the end of head.
                                if (result < 0) {
                                    break;
                                }
                                // The next block overwrites the buffer from slot 0; lines from the
                                // previous block are not cleared but are overwritten before they
                                // are sent.
                                outBufferIndex = 0;
                            }
                        }
                    } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                        // Version 3 runs the same steps as version 2 on the picture handle and
                        // sends the blocks with printPic instead of printImage.
                        PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (!printer.opened) {
                            break;
                        }
                        // only images narrower than the print width of 384 dots are printed
                        if (width >= 384) {
                            result = -3;
                            break;
                        }
                        // up to 24 lines of at most 48 bytes are collected before printing: 48 * 24 = 1152 bytes
                        byte[] bmpByteArray = new byte[1152];

                        int[] pixels = new int[width * height];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                        // convert to grayscale
                        for (int i = 0; i < height; i++) {
                            for (int j = 0; j < width; j++) {
                                int p = pixels[width * i + j];
                                int avg = (int) ((p & 0xff) * 0.11
                                        + (((p & 0xff00) >> 8) * 0.59 + ((p & 0xff0000) >> 16) * 0.3));
                                pixels[width * i + j] = avg | (0xff000000 | avg << 16 | avg << 8);
                            }
                        }

                        // create a new bitmap from the modified pixels
                        Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap2.setPixels(pixels, 0, width, 0, 0, width, height);

                        Bitmap bitmap3 = ThumbnailUtils.extractThumbnail(bitmap2, width, height);

                        int[] listOfPixels = new int[bitmap3.getByteCount()];
                        int imgHeight = bitmap3.getHeight();
                        int imgWidth = bitmap3.getWidth();
                        byte[] monoBuffer = new byte[48];
                        bitmap3.getPixels(listOfPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                        int scanLine = 0;
                        int outBufferIndex = 0;
                        result = -1;
                        for (int y = 0; y < imgHeight; y++) {
                            Arrays.fill(monoBuffer, (byte) 0);

                            for (int x = 0; x < imgWidth; x++) {
                                int color = listOfPixels[y * imgWidth + x];
                                // a dot is printed where red, green and blue are all dark
                                if ((color & 0xff0000) >> 16 < 100 && (color & 0xff00) >> 8 < 100
                                        && (color & 0xff) < 100) {
                                    monoBuffer[x / 8] = (byte) (1 << 7 - x % 8 | monoBuffer[x / 8]);
                                }
                            }
                            int lineBytes = (imgWidth + 7) / 8;

                            // copy the 1bpp line into the output buffer
                            System.arraycopy(monoBuffer, 0, bmpByteArray, outBufferIndex * lineBytes, lineBytes);
                            outBufferIndex++;
                            scanLine++;
                            if (imgHeight - scanLine == 0) {
                                // pad the last block with blank lines up to 24 lines
                                int remainder = scanLine % 24;
                                if (remainder != 0) {
                                    int blanks = 24 - remainder;
                                    Arrays.fill(monoBuffer, (byte) 0);
                                    for (int idx = 0; idx < blanks; idx++) {
                                        System.arraycopy(monoBuffer, 0, bmpByteArray, (outBufferIndex + idx) * lineBytes, lineBytes);
                                        scanLine++;
                                    }
                                }
                            }
                            if (scanLine % 24 == 0) {
                                // send buffer for printing if there are 24 scan lines
                                result = printer.printer.printPic(imgWidth, bmpByteArray, lineBytes * 24);
                                if (result < 0) {
                                    break;
                                }
                                outBufferIndex = 0;
                            }
                        }
                    } else {
                        result = 0;
                    }
                } else {
                    // einfacher Text ohne Formatierung
                    result = PrinterDriverNativeTS7002.printText(driver, ((TextNode) node).text());
                }
                break;
            default:
                // Any other element, such as a wrapper, prints nothing itself; its children are
                // still visited.
                result = 0;
                break;
        }
        // Errors are logged only; the traversal goes on with the next node.
        if (result < 0) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeTS7002: error during head " + node.nodeName());
        }
    }

    /**
     * Called after a node's children have been visited; undoes the formatting switched on by head
     * for the same element.
     */
    @Override
    public final void tail(Node node, int depth) {
        // Starts at 0 here, unlike head, so an unknown library version or an unhandled tag never
        // gets logged.
        int result = 0;
        switch ("</" + node.nodeName() + ">") {
            case "</bold>":
                if (PrinterDriverNativeTS7002.getLibVersion() == 1 || PrinterDriverNativeTS7002.getLibVersion() == 2) {
                    NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                    if (printer.opened) {
                        // Sets bold back to 0 to undo the 1 set in head; a closed printer is
                        // reported as -1.
                        result = printer.printer.setBold(0);
                    } else {
                        result = -1;
                    }
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                    PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                    if (printer.opened) {
                        result = printer.printer.setBold(0);
                    } else {
                        result = -1;
                    }
                }
                break;
            case "</left>":
            case "</right>":
            case "</center>":
                if (PrinterDriverNativeTS7002.getLibVersion() == 1 || PrinterDriverNativeTS7002.getLibVersion() == 2) {
                    NativePrinterHandle printer = PrinterDriverNativeTS7002.getNativePrinterHandle(driver);
                    if (printer.opened) {
                        // Each closing alignment tag sets left, the printer default, rather than
                        // the alignment of an enclosing element: center inside right falls back to
                        // left, not right.
                        result = printer.printer.setAlignType(0);
                    } else {
                        result = -1;
                    }
                } else if (PrinterDriverNativeTS7002.getLibVersion() == 3) {
                    PicPrinterHandle printer = PrinterDriverNativeTS7002.getPicPrinterHandle(driver);
                    if (printer.opened) {
                        // The return value is not kept on version 3, so a failure here is never
                        // logged.
                        printer.printer.setAlignType(0);
                    }
                }
                break;
            case "</size12>":
            case "</size13>":
            case "</size21>":
            case "</size22>":
            case "</size23>":
            case "</size31>":
            case "</size32>":
            case "</size33>":
                // Any closing size tag sets the zoom back to 1 by 1, so nested sizes also fall
                // back to normal rather than to the outer size.
                result = PrinterDriverNativeTS7002.zoomIn(driver, 1, 1);
                break;
            default:
                break;
        }
        // As in head, a failure is only logged and the traversal continues.
        if (result < 0) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeTS7002: error during tail " + node.nodeName());
        }
    }

}
