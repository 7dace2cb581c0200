package app.cashbox.dialog;

/**
 * Told when a command starts and when it has finished.
 */
public interface CommandCallback {
    void onCommandExecutionStarted(ActionCommand command);

    void onCommandExecutionFinished(ActionCommand command);
}
