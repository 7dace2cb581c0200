package printerhandle;

import android.pt.Cprinter;

/** The TS7002 terminal's built-in printer as its driver holds it: the printer interface and whether it is open. */
public final class NativePrinterHandle {
    public Cprinter printer;
    public boolean opened = false;
}
