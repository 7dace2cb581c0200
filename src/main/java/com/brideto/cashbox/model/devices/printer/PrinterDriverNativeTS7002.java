/*
 * Drives a built-in receipt printer through the platform Cprinter class, choosing one of three
 * library variants from Build.MODEL when the driver is constructed. writeData prepares receipt
 * markup (logo tag, line breaks, font sizes, column width, spacing), parses it with Jsoup and
 * passes the parsed document to a ReceiptPrintVisitor. The printer is opened before each write and
 * closed after it. Variants 1 and 2 share a NativePrinterHandle, and variant 3 uses a
 * PicPrinterHandle. Public static helpers taking the driver expose the handles, text output and
 * zoom, each branching on the same libVersion.
 */
package com.brideto.cashbox.model.devices.printer;

import android.os.Build;
import android.pt.Cprinter;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import app.cashbox.data.Printer2;
import format.ColumnFormatter;
import app.log.AppLogger;
import printerhandle.NativePrinterHandle;
import printerhandle.PicPrinterHandle;
import app.files2.Message2;
import app.files2.Utility;

public class PrinterDriverNativeTS7002 extends DeviceDriver implements PrinterDevice {
    /**
     * Static, so every instance shares it and the most recently constructed driver decides the
     * variant for all of them; getLibVersion reads this shared value.
     */
    private static int libVersion = 1;
    /**
     * Time of the last paced write, used by writeData to space out document transfers; it starts
     * at 0, so the first paced write never waits.
     */
    private long lastWriteMillis = 0;
    private NativePrinterHandle printerTS7002;
    private PicPrinterHandle printerTS7003;

    public PrinterDriverNativeTS7002(String deviceAddress) {
        super(deviceAddress);

        // Exact, case-sensitive model match: "GP7002" gives 2 and "PT7003" gives 3, and any model
        // not listed falls back to 2.
        if(Build.MODEL.equals("X701")) {
            libVersion = 1;
        } else if(Build.MODEL.equals("GP7002")) {
            libVersion = 2;
        } else if(Build.MODEL.equals("PT7003")) {
            libVersion = 3;
        } else {
            // Unbekanntes Modell: Library-Version 2 verwenden
            libVersion = 2;
        }
        // Only the handle for the chosen variant is created and the other field stays null, so
        // every later branch tests libVersion before touching a handle; the printer inside stays
        // null until connect.
        if(libVersion == 1 || libVersion == 2) {
            printerTS7002 = new NativePrinterHandle();
            printerTS7002.printer = null;
            printerTS7002.opened = false;
        } else if(libVersion == 3) {
            printerTS7003 = new PicPrinterHandle();
            printerTS7003.printer = null;
            printerTS7003.opened = false;
        }

        AppLogger.debugSpeedy("PrinterDriverNativeTS7002: libVersion " + libVersion + " detected. Build Model: '" +  Build.MODEL + "'");
    }

    /**
     * Returns this driver's handle field, which is null when the driver runs variant 3.
     */
    public static NativePrinterHandle getNativePrinterHandle(PrinterDriverNativeTS7002 driver) {
        return driver.printerTS7002;
    }

    /**
     * Returns this driver's handle field, which is null when the driver runs variant 1 or 2.
     */
    public static PicPrinterHandle getPicPrinterHandle(PrinterDriverNativeTS7002 driver) {
        return driver.printerTS7003;
    }

    /**
     * Static wrapper around printString; returns the library result, or -1 when nothing was
     * printed.
     */
    public static int printText(PrinterDriverNativeTS7002 driver, String s) {
        return driver.printString(s);
    }

    /**
     * Static wrapper around setZoomIn, with the same return convention.
     */
    public static int zoomIn(PrinterDriverNativeTS7002 driver, int weight1, int weight2) {
        return driver.setZoomIn(weight1, weight2);
    }

    public static int getLibVersion() {
        return libVersion;
    }

    /**
     * Variants 1 and 2 only print while their handle is opened, otherwise control falls through to
     * -1; variant 1 passes the Java string straight to the library.
     */
    private int printString(String s) {
        if(libVersion == 1 && printerTS7002.opened) {
            return printerTS7002.printer.printString(s);
        } else if(libVersion == 2 && printerTS7002.opened) {
            // Variant 2 needs a numeric country code from the default Locale; language and country
            // must both match one pair below, otherwise 13 is used, which is also the code for
            // en-US.
            int country = 1;
            Locale deviceLocale = Locale.getDefault();
            String language = deviceLocale.getLanguage();
            String countryCode = deviceLocale.getCountry();
            if(countryCode.equals("PK") && language.equals("ur")) {
                country = 1;
            } else if(countryCode.equals("EG") && language.equals("ar")) {
                country = 2;
            } else if(countryCode.equals("IR") && language.equals("fa")) {
                country = 3;
            } else if(countryCode.equals("ID") && language.equals("in")) {
                country = 4;
            } else if(countryCode.equals("MY") && language.equals("ms")) {
                country = 5;
            } else if(countryCode.equals("ES") && language.equals("ca")) {
                country = 6;
            } else if(countryCode.equals("CZ") && language.equals("cs")) {
                country = 7;
            } else if(countryCode.equals("DK") && language.equals("da")) {
                country = 8;
            } else if(countryCode.equals("DE") && language.equals("de")) {
                country = 9;
            } else if(countryCode.equals("AT") && language.equals("de")) {
                country = 10;

            } else if(countryCode.equals("EE") && language.equals("et")) {
                country = 11;
            } else if(countryCode.equals("GB") && language.equals("en")) {
                country = 12;
            } else if(countryCode.equals("US") && language.equals("en")) {
                country = 13;
            } else if(countryCode.equals("ES") && language.equals("es")) {
                country = 14;
            } else if(countryCode.equals("US") && language.equals("es")) {
                country = 15;
            } else if(countryCode.equals("PH") && language.equals("fil")) {
                country = 16;
            } else if(countryCode.equals("FR") && language.equals("fr")) {
                country = 17;
            } else if(countryCode.equals("HR") && language.equals("hr")) {
                country = 18;
            } else if(countryCode.equals("IT") && language.equals("it")) {
                country = 19;
            } else if(countryCode.equals("LV") && language.equals("lv")) {
                country = 20;
            } else if(countryCode.equals("LT") && language.equals("lt")) {
                country = 21;
            } else if(countryCode.equals("HU") && language.equals("hu")) {
                country = 22;
            } else if(countryCode.equals("NL") && language.equals("nl")) {
                country = 23;
            } else if(countryCode.equals("NO") && language.equals("nb")) {
                country = 24;
            } else if(countryCode.equals("PL") && language.equals("pl")) {
                country = 25;
            } else if(countryCode.equals("BR") && language.equals("pt")) {
                country = 26;
            } else if(countryCode.equals("PT") && language.equals("pt")) {
                country = 27;
            } else if(countryCode.equals("RO") && language.equals("ro")) {
                country = 28;
            } else if(countryCode.equals("SK") && language.equals("sk")) {
                country = 29;
            } else if(countryCode.equals("SL") && language.equals("sl")) {
                country = 30;
            } else if(countryCode.equals("FI") && language.equals("fi")) {
                country = 31;
            } else if(countryCode.equals("SE") && language.equals("sv")) {
                country = 32;
            } else if(countryCode.equals("VN") && language.equals("vi")) {
                country = 33;
            } else if(countryCode.equals("TR") && language.equals("tr")) {
                country = 34;

            } else if(countryCode.equals("GR") && language.equals("el")) {
                country = 35;
            } else if(countryCode.equals("BG") && language.equals("bg")) {
                country = 36;
            } else if(countryCode.equals("KZ") && language.equals("kk")) {
                country = 37;
            } else if(countryCode.equals("RU") && language.equals("ru")) {
                country = 38;
            } else if(countryCode.equals("RS") && language.equals("sr")) {
                country = 39;
            } else if(countryCode.equals("UA") && language.equals("uk")) {
                country = 40;

            } else if(countryCode.equals("AM") && language.equals("hy")) {
                country = 41;
            } else if(countryCode.equals("IL") && language.equals("iw")) {
                country = 42;
            } else if(countryCode.equals("IN") && language.equals("hi")) {
                country = 43;
            } else if(countryCode.equals("IN") && language.equals("bn")) {
                country = 44;
            } else if(countryCode.equals("TH") && language.equals("th")) {
                country = 45;
            } else if(countryCode.equals("MM") && language.equals("my")) {
                country = 46;
            } else if(countryCode.equals("KH") && language.equals("km")) {
                country = 47;
            } else if(countryCode.equals("KR") && language.equals("ko")) {
                country = 48;
            } else if(countryCode.equals("CN") && language.equals("zh")) {
                country = 49;
            } else if(countryCode.equals("TW") && language.equals("zh")) {
                country = 50;
            } else if(countryCode.equals("HK") && language.equals("zh")) {
                country = 51;
            } else if(countryCode.equals("JP") && language.equals("ja")) {
                country = 52;
            } else {
                country = 13;
            }
            // A negative result from setCountry is returned unchanged and nothing is printed.
            int ret = printerTS7002.printer.setCountry(country);
            if(ret < 0) {
                return ret;
            }
            byte[] str = null;
            try {
                // Codes 48 and up (ko-KR, zh-CN, zh-TW, zh-HK, ja-JP) are encoded as GBK and all
                // others as UTF-16 big-endian without a byte order mark; for example de-AT gives
                // 10 and UTF-16, while zh-TW gives 50 and GBK.
                if(country >= 48) {
                    str = s.getBytes("GBK");
                } else {
                    str = s.getBytes("UnicodeBigUnmarked");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return -1;
            }
            return printerTS7002.printer.printString(str, str.length);
        } else if(libVersion == 3) {
            return printerTS7003.printText(s);
        }
        return -1;
    }

    /**
     * For variants 1 and 2 both weights go to setZoonIn while opened; variant 3 splits them into
     * character width (weight1) and height (weight2).
     */
    private int setZoomIn(int weight1, int weight2) {
        if(libVersion == 1 && printerTS7002.opened) {
            return printerTS7002.printer.setZoonIn(weight1, weight2);
        } else if(libVersion == 2 && printerTS7002.opened) {
            return printerTS7002.printer.setZoonIn(weight1, weight2);
        } else if(libVersion == 3) {
            // TS7003
            if(printerTS7003.opened) {
                printerTS7003.printer.setWordWide(weight1);
            }
            if(printerTS7003.opened) {
                printerTS7003.printer.setWordHigh(weight2);
            }
            // Variant 3 reports 0 whether or not its handle is opened.
            return 0;
        }
        return -1;

    }

    /**
     * Creates a fresh Cprinter on every call and marks the handle opened for any non-negative open
     * result, but deviceStatus becomes info only for exactly 0, so a positive result leaves the
     * printer opened with an error status. Any Throwable, including Errors from the native
     * library, becomes an error status instead of propagating.
     */
    public void connect(boolean ensureRetainedConnection) {
        try {
            int ret = -1;
            if (libVersion == 1 || libVersion == 2) {
                printerTS7002.printer = new Cprinter();
                ret = printerTS7002.printer.openPrinter();
                if (ret >= 0) {
                    printerTS7002.opened = true;
                }
            } else if(libVersion == 3) {
                printerTS7003.printer = new Cprinter();
                ret = printerTS7003.printer.open();
                if (ret >= 0) {
                    printerTS7003.opened = true;
                }
            }
            if (ret == 0) {
                deviceStatus = Message2.newInfo();
            } else {
                Message2 errorStatus = Message2.newError();
                errorStatus.setText("Fehler beim Verbinden mit Drucker");
                deviceStatus = errorStatus;
            }
        } catch (Throwable e) {
            Message2 errorStatus = Message2.newError();
            errorStatus.setText("Fehler beim Verbinden mit Drucker: " + e.getClass().toString() + ". " + e.getMessage());
            deviceStatus = errorStatus;
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        try {
            // Closes only when opened and drops the printer reference, so the next connect builds
            // a new one; the status is reset to info even when nothing was open.
            if (libVersion == 1 || libVersion == 2) {
                if (printerTS7002.opened) {
                    printerTS7002.printer.closePrinter();
                    printerTS7002.opened = false;
                    printerTS7002.printer = null;
                }
            } else if(libVersion == 3) {
                if (printerTS7003.opened) {
                    printerTS7003.printer.close();
                    printerTS7003.opened = false;
                    printerTS7003.printer = null;
                }
            }
            deviceStatus = Message2.newInfo();
        } catch (Throwable e) {
            Message2 errorStatus = Message2.newError();
            errorStatus.setText("Fehler beim Abmelden von Drucker: " + e.getClass().toString() + ". " + e.getMessage());
            deviceStatus = errorStatus;
            e.printStackTrace();
        }
    }

    /**
     * No status polling is done for this printer.
     */
    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        return false;
    }

    /**
     * Sends the kickdrawer tag through the normal write path with null printData; the false flag
     * skips pacing.
     */
    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        writeData(printer, null, "<kickdrawer>", false);
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

    @Override
    public void writeData(PrinterConnection printConnection, ByteArrayMap printData, String text, boolean calledFromDocumentTransfer) {
        // The connection must be a Printer2; otherwise the cast throws before the try block and
        // nothing is caught.
        final Printer2 printer = (Printer2) printConnection;
        if (printer != null && printer.printPause > 0 && calledFromDocumentTransfer) {

            // The wait is the configured pause in seconds minus the time since the last write.
            // With printPause 3 and the last write 1000 ms ago, 1000 - 3000 = -2000, so the thread
            // sleeps 2000 ms; after 5000 ms the value is positive and there is no sleep.
            long millisToPause = System.currentTimeMillis() - lastWriteMillis - printer.printPause * 1000;
            if(millisToPause < 0) {
                Utility.sleepMillis(-millisToPause);
            }
            // Stamped after any sleep, so the next paced write measures from this one.
            lastWriteMillis = System.currentTimeMillis();

        }
        try {
            // Each write opens the printer and closes it at the end or on failure, so no
            // connection stays open between writes.
            connect(false);
            text = text.replace("$Logo$", "<logo></logo>");
            // Line breaks become br tags before parsing, so they survive as br elements in the
            // parsed document.
            text = text.replace("\n", "<br>");
            // Schriftgrößen auf 12 und 13 abbilden
            text = text.replace("<size21>", "<size12>");
            // Sizes 21, 22, 31 and 32 become 12, and 23 and 33 become 13; opening and closing tags
            // are replaced separately so they stay paired.
            text = text.replace("</size21>", "</size12>");
            text = text.replace("<size22>", "<size12>");
            text = text.replace("</size22>", "</size12>");
            text = text.replace("<size23>", "<size13>");
            text = text.replace("</size23>", "</size13>");
            text = text.replace("<size31>", "<size12>");
            text = text.replace("</size31>", "</size12>");
            text = text.replace("<size32>", "<size12>");
            text = text.replace("</size32>", "</size12>");
            text = text.replace("<size33>", "<size13>");
            text = text.replace("</size33>", "</size13>");
            // Width formatting runs after the tag rewriting, so it works on the already mapped
            // markup.
            text = ColumnFormatter.formatToWidth(printer.paperWidth, text);
            // Ab Library-Version 2 geschützte Leerzeichen verwenden
            if(libVersion != 1) {
                // For variants 2 and 3, every plain space, including padding added by
                // formatToWidth, becomes a non-breaking space; variant 1 keeps plain spaces.
                text = text.replace(" ", "\u00a0");
                text = text.replace("\u20ac", "\u20ac");
            }

            // Jsoup traverses the nodes depth-first with a visitor built on this driver, and
            // disconnect runs only after the traversal finishes.
            Document htmlDocument = Jsoup.parse(text);
            htmlDocument.traverse(new ReceiptPrintVisitor(this));
            disconnect();
        } catch (Throwable e) {
            // On any failure the printer is closed first, then the error is stored as device
            // status and logged rather than rethrown.
            disconnect();
            Message2 errorStatus = Message2.newError();
            errorStatus.setText("Fehler beim Schreiben auf Drucker: " + e.getClass().toString() + ". " + e.getMessage());
            deviceStatus = errorStatus;
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeTS7002: writeData(): exception " + e.getClass().toString() + ". " + e.getMessage());
            e.printStackTrace();
        }
    }
}
