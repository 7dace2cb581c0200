package printerhandle;

import android.pt.Cprinter;

/**
 * The printer of the TS7003 library (version 3): the native printer while it is open.
 */
public final class PicPrinterHandle {
    public Cprinter printer;
    public boolean opened;

    /** Prints the text; -1 when the printer is not open. */
    public int printText(String text) {
        if (!opened || printer == null) {
            return -1;
        }
        return printer.printString(text);
    }
}
