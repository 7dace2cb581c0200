package lcd;

import android.pt.Cminilcd;

/**
 * Stand-in for the TS7003 mini LCD session of the terminal's SDK: it holds the display interface
 * and whether it is open. The firmware's text drawing is not available here, so drawText draws
 * nothing and reports -1 (as the display interface does while no display is present).
 */
public final class LcdSession {
    public Cminilcd lcd;
    public boolean isOpen = false;

    /** Draws one line of text at the vertical position y; needs an open display. */
    public int drawText(String text, int y, int foreground, int background, int scale) {
        return -1;
    }
}
