package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.DialogInterface;

import app.layout.settings.CommandSelectionDialog;
import app.layout.settings.SelectionListener;

/**
 * The command list editor under the names that LayoutEditor uses; the dialog itself is
 * {@link CommandSelectionDialog}. The edited list (";"-joined command names) and the hide-inactive
 * flag are kept here and read back with getItems() and isHideInactive().
 */
public class CommandListDialog {

    public interface ResultCallback {
        void onResult();
    }

    private final Context context;
    private int titleId;
    private String items;
    private boolean hideInactive;
    private ResultCallback resultCallback;
    private DialogInterface.OnDismissListener onDismissListener;

    public CommandListDialog(Context context) {
        this.context = context;
    }

    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    /** CommandSelectionDialog shows its own description text (R.string.lbl_adjustCommandListDescription). */
    public void setDescription(int descriptionId) {
    }

    public void setHideInactive(boolean hideInactive) {
        this.hideInactive = hideInactive;
    }

    public boolean isHideInactive() {
        return hideInactive;
    }

    public void setItems(String items, ResultCallback resultCallback) {
        this.items = items;
        this.resultCallback = resultCallback;
    }

    public String getItems() {
        return items;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void show() {
        CommandSelectionDialog dialog = new CommandSelectionDialog(context, hideInactive, items, new SelectionListener() {
            @Override
            public void onSelectionChanged(String selection, boolean hide) {
                items = selection;
                hideInactive = hide;
                if (resultCallback != null) {
                    resultCallback.onResult();
                }
            }
        });
        if (titleId != 0) {
            dialog.setTitle(titleId);
        }
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }
}
