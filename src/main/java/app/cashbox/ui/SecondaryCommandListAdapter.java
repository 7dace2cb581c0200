/*
 * Command button adapter that adds nothing to CommandListAdapter and only passes its constructor
 * arguments through.
 */
package app.cashbox.ui;

import app.notification.ThemedActivity;
import app.cashbox.dialog.CommandCallback;

public final class SecondaryCommandListAdapter extends CommandListAdapter {

    public SecondaryCommandListAdapter(ThemedActivity context, CommandCallback callback, String commandNames, boolean excludeSpecial) {
        super (context, callback, commandNames, excludeSpecial);
    }
}
