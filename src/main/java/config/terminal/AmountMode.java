package config.terminal;

/**
 * The amount handling of a terminal configuration; one shared instance.
 */
public final class AmountMode {
    public static final AmountMode INSTANCE = new AmountMode();

    private AmountMode() {
    }
}
