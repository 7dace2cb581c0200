package app.cashbox.dialog;

/**
 * A command that a plugin registered and that is shut off (state 1) when the plugin stops.
 */
public abstract class CloseCommand extends ActionCommand {
}
