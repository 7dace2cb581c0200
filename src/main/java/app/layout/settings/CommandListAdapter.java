/*
 * Backs the command selection list. It keeps every available, allowed Command2 in display order,
 * plus the subset the user has ticked, and builds each row with a checkbox, an edit button and
 * move buttons. The constructor parses a semicolon-separated list of names, so ticked commands
 * come first in their saved order, followed by the remaining commands. CommandRowClickListener
 * instances with actions 0 to 3 change the two lists. notifySelectionChanged then serializes the
 * ticked commands in display order and passes the string to the owning dialog's listener.
 */
package app.layout.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.cashbox.dialog.Command2;
import app.pelsavio.CallbackDispatcher;
import app.files2.ImageHelper;
import app.helper.DbUtility;
import app.settings3.LicenseManager;

public final class CommandListAdapter extends BaseAdapter {
    /**
     * Display order of every shown command. The ticked commands are a subset of it, and this
     * order, not tick order, decides the serialized string.
     */
    public final ArrayList<Command2> allCommands;
    public final CallbackDispatcher callback;
    public final CommandRowClickListener checkListener;
    public final CommandRowClickListener editListener;
    public final CommandRowClickListener moveDownListener;
    public final CommandRowClickListener moveUpListener;
    /**
     * Commands whose checkbox is ticked. The order of this list is never used when serializing.
     */
    public final ArrayList<Command2> selectedCommands;
    /**
     * The row whose move buttons are visible, compared by identity in getView. Nothing in this
     * class assigns it after the constructor sets it to null.
     */
    public Command2 selectedItem;

    public CommandListAdapter(String selectionKey, CallbackDispatcher callback2) {
        this.allCommands = new ArrayList<>();
        this.selectedCommands = new ArrayList<>();
        this.selectedItem = null;
        // One shared listener per action is reused for every row. Each listener reads its command
        // from the tag of the clicked view.
        this.checkListener = new CommandRowClickListener(this, 0);
        this.editListener = new CommandRowClickListener(this, 1);
        this.moveUpListener = new CommandRowClickListener(this, 2);
        this.moveDownListener = new CommandRowClickListener(this, 3);
        this.callback = callback2;
        // Example: a key "A;B" naming two valid commands gives selected [A, B] and a full list
        // starting [A, B]. An empty key gives one empty token, which valueOf rejects, so that
        // token is skipped.
        String[] split = selectionKey.split(";");
        this.selectedCommands.clear();
        this.allCommands.clear();
        for (String trim : split) {
            Command2 command2;
            try {
                command2 = Command2.valueOf(trim.trim());
            } catch (Exception e) {
                // unknown command names are skipped
                continue;
            }
            // A saved command that is unavailable or not allowed is dropped here, so it vanishes
            // from the selection the next time the selection is serialized.
            if (command2.available && command2.command.isAllowed()) {
                this.selectedCommands.add(command2);
                this.allCommands.add(command2);
            }
        }
        // Appends every other available, allowed command, unticked, in the enum's declaration
        // order.
        for (Command2 command22 : Command2.values()) {
            if (command22.available && command22.command.isAllowed() && !this.allCommands.contains(command22)) {
                this.allCommands.add(command22);
            }
        }
    }

    /**
     * Pushes the current selection to the dialog's listener immediately. The dialog reports the
     * selection once more in onStop.
     */
    public final void notifySelectionChanged() {
        if (this.callback != null) {
            String selection = serializeSelection();
            // The callback's target must be a CommandSelectionDialog, which that dialog guarantees
            // by passing itself. Any other target type throws ClassCastException.
            CommandSelectionDialog dialog = (CommandSelectionDialog) this.callback.target;
            SelectionListener listener = dialog.listener;
            if (listener != null) {
                listener.onSelectionChanged(selection, dialog.hideInactive);
            }
        }
    }

    /**
     * Joins the names of the ticked commands with ';' in display order. Example: with display
     * order [A, B, C] and ticks on B then A, the result is "A;B". With no ticks the result is an
     * empty string.
     */
    public final String serializeSelection() {
        StringBuilder result = new StringBuilder();
        Iterator it = this.allCommands.iterator();
        while (it.hasNext()) {
            Command2 command = (Command2) it.next();
            if (this.selectedCommands.contains(command)) {
                // The separator goes only between names, never before the first one.
                if (result.length() > 0) {
                    result.append(";");
                }
                result.append(command.name());
            }
        }
        return result.toString();
    }

    @Override
    public final int getCount() {
        return this.allCommands.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.allCommands.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows are moved.
        return (long) position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        View convertView;
        // A new row is inflated only when no recycled view is passed in. Every field below is set
        // again because a recycled row may still show a different command.
        if (view == null) {
            convertView = aavax.xml.stream.a_2.b(viewGroup, R.layout.fragment_layout_command_listitem, viewGroup, false);
        } else {
            convertView = view;
        }
        View btnBox = convertView.findViewById(R.id.btnBox);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
        View editBtn = (ButtonWithScaledImage) convertView.findViewById(R.id.editBtn);
        View moveUpBtn = (ButtonWithScaledImage) convertView.findViewById(R.id.moveUpBtn);
        View moveDownBtn = (ButtonWithScaledImage) convertView.findViewById(R.id.moveDownBtn);
        Command2 command = (Command2) this.allCommands.get(position);
        String description = command.getDescription();
        TextView textView = descriptionTextView;
        // An empty description is displayed as the lbl_empty resource text.
        textView.setText(description.isEmpty() ? viewGroup.getContext().getString(R.string.lbl_empty) : description);
        Command2.ensureLoaded();
        // A customized command uses its own image unless that image is the "<default>" marker.
        // Otherwise the command's standard image is used.
        String imageLink = command.customized && !command.customImage.equals("<default>") ? command.customImage : command.image;
        Context dbContext = DbUtility.appContext;
        Bitmap bitmap = ImageHelper.loadImage(dbContext, imageLink, -1, -1, true);
        BitmapDrawable imageDrawable = null;
        if (bitmap != null) {
            imageDrawable = new BitmapDrawable(dbContext.getResources(), bitmap);
        }
        if (imageDrawable != null) {
            // setCompoundDrawables needs explicit bounds, so the icon is fixed at 32 by 32. If the
            // image fails to load, the row has no icon.
            imageDrawable.setBounds(0, 0, 32, 32);
        }
        descriptionTextView.setCompoundDrawables(imageDrawable, null, null, null);
        checkBox.setTag(command);
        moveUpBtn.setTag(command);
        moveDownBtn.setTag(command);
        moveUpBtn.setOnClickListener(this.moveUpListener);
        moveDownBtn.setOnClickListener(this.moveDownListener);
        // Editing is offered only when getLicensedCount returns 2. Otherwise the edit button is
        // removed from the layout entirely.
        if (LicenseManager.getLicensedCount() == 2) {
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setTag(command);
            editBtn.setOnClickListener(this.editListener);
        } else {
            editBtn.setVisibility(View.GONE);
        }
        // Only the selected row shows its button box. Other rows use 4 (View.INVISIBLE), so the
        // box still takes up space and the rows line up.
        if (command == this.selectedItem) {
            btnBox.setVisibility(View.VISIBLE);
            convertView.setSelected(true);
            moveUpBtn.setSelected(false);
            moveDownBtn.setSelected(false);
        } else {
            btnBox.setVisibility(4);
            convertView.setSelected(false);
        }
        checkBox.setOnClickListener(this.checkListener);
        // The checked state is derived from selectedCommands on every bind because row views are
        // recycled.
        checkBox.setChecked(this.selectedCommands.contains(command));
        return convertView;
    }
}
