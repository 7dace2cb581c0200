package com.brideto.cashbox.view.general;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.tse.UIUtility;

/**
 * The menu of a PopupDialog: one row per item, each with its text and optional icon. A click
 * closes the popup and then runs the item's action.
 */
public class PopupMenuContent extends LinearLayout {
    public final PopupDialog popupDialog;

    public PopupMenuContent(Context context, PopupDialog popupDialog) {
        super(context);
        this.popupDialog = popupDialog;
        setOrientation(VERTICAL);
    }

    /**
     * Adds a row; iconResId 0 shows no icon.
     */
    public void addItem(String text, int iconResId, View.OnClickListener action) {
        TextView item = new TextView(getContext());
        int padding = UIUtility.dpToPx(12);
        item.setPadding(padding, padding, padding, padding);
        item.setText(text);
        if (iconResId != 0) {
            Drawable icon = UIUtility.getDrawableSafe(getContext(), iconResId);
            item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            item.setCompoundDrawablePadding(padding);
        }
        item.setOnClickListener(view -> {
            popupDialog.dismiss();
            action.onClick(view);
        });
        addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
