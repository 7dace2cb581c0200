package app.card;

/**
 * Transmission settings of a card channel: the clock and the baud indices, the mode, the clock
 * speed (kHz) and the resulting data rate (bit/s).
 */
public final class ChannelState {
    public int mode;
    public int clock;
    public int baud;
    public int speed;
    public int dataRate;
}
