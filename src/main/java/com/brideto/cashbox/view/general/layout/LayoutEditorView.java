package com.brideto.cashbox.view.general.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layout.settings.LayoutEditorClickListener;
import app.layout.settings.LayoutEditorListener;

/**
 * The bar of the layout settings that changes the size of the buttons being edited: the current
 * height, width and font size, a preview, and one button each to make the height, width and
 * font size smaller or larger. The buttons report to the listener set with
 * setOnBtnClickListener.
 */
public class LayoutEditorView extends LinearLayout {

    public LayoutEditorListener btnClickListener;
    public final TextView sizeInfoTextView;
    public final TextView previewTextView;

    public LayoutEditorView(Context context) {
        this(context, null);
    }

    public LayoutEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        sizeInfoTextView = new TextView(context);
        addView(sizeInfoTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The action numbers are those of LayoutEditorClickListener: 0 insert, 1 delete, 2 move
        // up, 3 move down, 4 settings, 5 confirm; the layout settings use them for the height,
        // the font size and the width.
        addButton(context, "\u21D5 \u2212", 0);
        addButton(context, "\u21D5 +", 1);
        addButton(context, "\u21D4 \u2212", 5);
        addButton(context, "\u21D4 +", 3);
        addButton(context, "Aa \u2212", 4);
        addButton(context, "Aa +", 2);

        previewTextView = new TextView(context);
        previewTextView.setGravity(Gravity.CENTER);
        addView(previewTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
    }

    private void addButton(Context context, String label, int action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new LayoutEditorClickListener(this, action));
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the line with the current sizes. */
    public void showSizeInfo() {
        sizeInfoTextView.setVisibility(VISIBLE);
    }

    /** Shows the preview, or removes it from the bar. */
    public void updatePreviewVisibility(boolean visible) {
        previewTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnBtnClickListener(LayoutEditorListener listener) {
        this.btnClickListener = listener;
    }
}
