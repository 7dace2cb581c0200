package layout;

/**
 * The text a layout writes into, and the width in characters that each of its lines fills.
 */
public final class LayoutState {
    public final int width;
    public final StringBuilder output;

    public LayoutState(int width, StringBuilder output) {
        this.width = width;
        this.output = output;
    }
}
