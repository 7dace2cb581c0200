/*
 * Subclass of CommandListAdapter that adds nothing of its own: each constructor argument goes
 * unchanged to the superclass constructor.
 */
package app.timerecord;

import app.cashbox.dialog.CommandCallback;
import app.cashbox.ui.CommandListAdapter;
import app.notification.ThemedActivity;

public final class CommandExecutionTask extends CommandListAdapter {

    public CommandExecutionTask(ThemedActivity activity, CommandCallback callback, String command, boolean showOnlyEditableReceiptCommands) {
        super(activity, callback, command, showOnlyEditableReceiptCommands);
    }
}
