package android.pt;

/**
 * Stand-in for the mini LCD (customer display) interface of the TS7003 terminal's firmware. The
 * device is absent here, so open() reports failure (-1) and the display stays closed.
 */
public class Cminilcd {

    private boolean open = false;

    /** 0 or more when the display was opened, negative when there is none. */
    public int open() {
        open = false;
        return -1;
    }

    public int close() {
        open = false;
        return 0;
    }

    /** Fills the whole screen with the colour given; needs an open display. */
    public int fullScreen(int color) {
        return open ? 0 : -1;
    }
}
