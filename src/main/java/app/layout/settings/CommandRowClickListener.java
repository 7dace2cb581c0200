/*
 * Handles clicks inside one command row, dispatching on action. Action 0 ticks or unticks the
 * command, 1 opens an EditDialog for it, and 2 and 3 move it one place up or down in the display
 * order. Each action reads its command from the clicked view's tag, which
 * CommandListAdapter.getView sets. Actions 0, 2 and 3 then report the new selection string through
 * the adapter.
 */
package app.layout.settings;

import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

import app.cashbox.dialog.Command2;
import app.dialogs2.EditDialog;

public final class CommandRowClickListener implements View.OnClickListener {

    public final int action;

    public final CommandListAdapter adapter;

    public CommandRowClickListener(CommandListAdapter commandListAdapter, int i) {
        this.action = i;
        this.adapter = commandListAdapter;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            // The checkbox has already toggled when onClick runs, so isChecked gives the new
            // state. The contains check keeps the ticked list free of duplicates.
            case 0:
                CommandListAdapter commandListAdapter = this.adapter;
                ArrayList<Command2> arrayList = commandListAdapter.selectedCommands;
                CheckBox checkBox = (CheckBox) view;
                Command2 command2 = (Command2) view.getTag();
                if (checkBox.isChecked()) {
                    if (!arrayList.contains(command2)) {
                        arrayList.add(command2);
                    }
                } else {
                    arrayList.remove(command2);
                }
                commandListAdapter.notifySelectionChanged();
                return;
            case 1:
                Command2 command22 = (Command2) view.getTag();
                EditDialog editDialog = new EditDialog(view.getContext());
                editDialog.valueOrPrintSwitch = command22;
                if (editDialog.isShowing()) {
                    editDialog.bindCommand();
                }
                editDialog.show();
                editDialog.setOnDismissListener(new com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener(4, this.adapter));
                return;
            case 2:
                Command2 command23 = (Command2) view.getTag();
                CommandListAdapter commandListAdapter2 = this.adapter;
                ArrayList<Command2> arrayList2 = commandListAdapter2.allCommands;
                int indexOf = arrayList2.indexOf(command23);
                // At index 0 the list is left unchanged, but the adapter still refreshes and
                // reports. Example: moving C in [A, B, C] finds index 2, removes C and reinserts
                // it at 1, giving [A, C, B].
                if (indexOf != 0) {
                    arrayList2.remove(command23);
                    arrayList2.add(indexOf - 1, command23);
                }
                // The selection is reported after a move because the serialized order follows
                // display order.
                commandListAdapter2.notifyDataSetChanged();
                commandListAdapter2.notifySelectionChanged();
                return;
            default:
                Command2 command24 = (Command2) view.getTag();
                CommandListAdapter commandListAdapter3 = this.adapter;
                ArrayList<Command2> arrayList3 = commandListAdapter3.allCommands;
                int indexOf2 = arrayList3.indexOf(command24);
                // The last row stays in place. Example: moving A in [A, B, C] removes it, leaving
                // [B, C], then reinserts it at index 1, giving [B, A, C].
                if (indexOf2 != arrayList3.size() - 1) {
                    arrayList3.remove(command24);
                    arrayList3.add(indexOf2 + 1, command24);
                }
                commandListAdapter3.notifyDataSetChanged();
                commandListAdapter3.notifySelectionChanged();
                return;
        }
    }
}
