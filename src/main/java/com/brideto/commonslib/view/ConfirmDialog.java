package com.brideto.commonslib.view;

import android.content.Context;

import app.model.tse.AlertDialog;

/**
 * The confirmation dialog under the names that callers from another code version use; the dialog
 * itself is {@link AlertDialog}. The result is 3 when the positive button was pressed, 4 for the
 * negative one.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }

    public int getResult() {
        return result;
    }

    public int getSelectedButton() {
        return result;
    }

    public void setCancelableByUser(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    public void setTitle(String title) {
        setTitleText(title);
    }

    public void setIcon(int drawableResource) {
        setTitleIcon(drawableResource);
    }

    public void setIconResource(int drawableResource) {
        setTitleIcon(drawableResource);
    }

    public void setMessage(int messageResource) {
        setMessageResource(messageResource);
    }

    public void setMessageText(String text) {
        setMessage(text);
    }

    public void setPositiveButton(int labelResource) {
        setPositiveButtonResource(labelResource);
    }

    public void setNegativeButton(int labelResource) {
        setNegativeButtonResource(labelResource);
    }

    public void setPositiveButtonLabel(String label) {
        setPositiveButton(label);
    }

    public void setNegativeButtonLabel(String label) {
        setNegativeButton(label);
    }
}
