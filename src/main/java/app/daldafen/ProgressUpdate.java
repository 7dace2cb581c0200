package app.daldafen;

/**
 * How far closing the open receipts has got: the current of the total receipts and its label.
 */
public final class ProgressUpdate {
    public final int current;
    public final int total;
    public final String text;

    public ProgressUpdate(int current, int total, String text) {
        this.current = current;
        this.total = total;
        this.text = text;
    }
}
