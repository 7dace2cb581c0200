/*
 * Command callback with two behaviours chosen by kind. For kind 0 the owner is the receipts
 * selection screen: nothing happens when a command starts. When the command finishes, that screen
 * returns RESULT_OK with the command's receipt id, starts the main activity with it and closes.
 * For any other kind the owner is a plugin command: on start or finish it looks up a script
 * registered for that ActionCommand, runs it in the plugin runtime and logs before and after. The
 * owner's type must match kind, because each branch casts it.
 */
package app.cashbox.ui;

import android.app.Activity;
import android.content.Intent;

import com.brideto.cashbox.model.plugins.PluginApiCommand;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.CommandCallback;
import app.log.AppLogger;

import java.util.Map;

public final class PluginCommandCallback implements CommandCallback {
    public final int kind;
    public final Object owner;

    public PluginCommandCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCommandExecutionStarted(ActionCommand actionCommand) {
        switch (kind) {
            case 0: {
                // do nothing
                break;
            }
            default: {
                // Scripts are looked up by ActionCommand in the plugin's start-listener map.
                Map<ActionCommand, String> listenerList = PluginApiCommand.getCommandStartedListenerList((PluginApiCommand) owner);
                String eventHandlerFunction = listenerList.get(actionCommand);
                // Stays false for a missing, empty or all-whitespace script, so nothing runs for "
                // " while " f() " runs.
                boolean isNotEmpty = false;
                if (eventHandlerFunction != null) {
                    // Character.charCount steps one or two chars, so a surrogate pair is tested as
                    // a single code point.
                    for (int i = 0; i < eventHandlerFunction.length(); i += Character.charCount(eventHandlerFunction.codePointAt(i))) {
                        if (!Character.isWhitespace(eventHandlerFunction.codePointAt(i))) {
                            isNotEmpty = !eventHandlerFunction.isEmpty();
                            break;
                        }
                    }
                }
                if (isNotEmpty) {
                    AppLogger.warn("PluginApiCommand.onCommandExecutionStarted: callback '" + eventHandlerFunction + "' for command " + actionCommand.getClass() + "...");
                    PluginApiCommand pluginApiCommand = (PluginApiCommand) owner;
                    // The script text is passed as it is, without trimming.
                    pluginApiCommand.getPluginRuntime().runJavascript(eventHandlerFunction);
                    AppLogger.warn("PluginApiCommand.onCommandExecutionStarted: callback '" + eventHandlerFunction + "' for command " + actionCommand.getClass() + "... done!");
                }
                break;
            }
        }
    }

    @Override
    public final void onCommandExecutionFinished(ActionCommand actionCommand) {
        switch (kind) {
            case 0: {
                ReceiptsSelectionActivity activity = (ReceiptsSelectionActivity) owner;
                // The same intent is used both as the result and to start the main activity,
                // carrying the id under "receiptID".
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("receiptID", actionCommand.getReceipt().id);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.startActivity(intent);
                // finish comes last, after the result is set and the main activity is started.
                activity.finish();
                break;
            }
            default: {
                // Same lookup as on start, but in the finish-listener map.
                Map<ActionCommand, String> listenerList = PluginApiCommand.getCommandFinishedListenerList((PluginApiCommand) owner);
                String eventHandlerFunction = listenerList.get(actionCommand);
                boolean isNotEmpty = false;
                if (eventHandlerFunction != null) {
                    for (int i = 0; i < eventHandlerFunction.length(); i += Character.charCount(eventHandlerFunction.codePointAt(i))) {
                        if (!Character.isWhitespace(eventHandlerFunction.codePointAt(i))) {
                            isNotEmpty = !eventHandlerFunction.isEmpty();
                            break;
                        }
                    }
                }
                if (isNotEmpty) {
                    AppLogger.warn("PluginApiCommand.onCommandExecutionFinished: callback '" + eventHandlerFunction + "' for command " + actionCommand.getClass() + "...");
                    PluginApiCommand pluginApiCommand = (PluginApiCommand) owner;
                    pluginApiCommand.getPluginRuntime().runJavascript(eventHandlerFunction);
                    AppLogger.warn("PluginApiCommand.onCommandExecutionFinished: callback '" + eventHandlerFunction + "' for command " + actionCommand.getClass() + "... done!");
                }
                break;
            }
        }
    }

    private void ignoreCommand(ActionCommand actionCommand) {
    }
}
