package actions;

import app.cashbox.dialog.ActionCommand;

/**
 * Runs a command handed to it, such as a command chosen in a dialog.
 */
public interface ActionCommandHandler {

    void handleActionCommand(ActionCommand command);
}
