package app.cashbox.dialog;

/**
 * A step that a command runs around its action: onPrepare before it starts, performStep once it
 * has finished.
 */
public interface CommandStep {
    void onPrepare(ActionCommand command);

    void performStep(ActionCommand command);
}
