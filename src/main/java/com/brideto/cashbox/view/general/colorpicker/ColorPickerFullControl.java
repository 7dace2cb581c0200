package com.brideto.cashbox.view.general.colorpicker;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.dialogs.ActivityTextWatcher;

/**
 * The full colour picker: the picker view, the old colour (colorPanel) beside the new one
 * (previewPanel), and the hex code of the new colour, which may also be typed in.
 */
public class ColorPickerFullControl extends LinearLayout {
    public final ColorPickerView colorPickerView;
    public final ColorPickerPanelView colorPanel;
    public final ColorPickerPanelView previewPanel;
    public final EditText hexInput;
    public int selectedColor;
    /** The hex code was typed in (and not set from the picker). */
    public boolean textEdited;

    public ColorPickerFullControl(Context context) {
        this(context, null);
    }

    public ColorPickerFullControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int panelHeight = (int) (40 * getResources().getDisplayMetrics().density);

        colorPickerView = new ColorPickerView(context);
        addView(colorPickerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        colorPanel = new ColorPickerPanelView(context);
        previewPanel = new ColorPickerPanelView(context);
        hexInput = new EditText(context);
        hexInput.setSingleLine(true);
        hexInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        row.addView(colorPanel, new LayoutParams(0, panelHeight, 1f));
        row.addView(previewPanel, new LayoutParams(0, panelHeight, 1f));
        row.addView(hexInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        colorPickerView.setOnColorChangedListener(color -> {
            textEdited = false;
            selectedColor = color;
            previewPanel.setColor(color);
            showHex(color);
        });
        hexInput.addTextChangedListener(new ActivityTextWatcher(10, this));
    }

    /** Shows the colour as the old and the new one. */
    public void setColor(int color) {
        selectedColor = color;
        textEdited = false;
        colorPickerView.setColor(color);
        colorPanel.setColor(color);
        previewPanel.setColor(color);
        showHex(color);
    }

    public int getColor() {
        return selectedColor;
    }

    /** The colour as "#AARRGGBB". */
    public String getColorString() {
        return String.format("#%08X", selectedColor);
    }

    private void showHex(int color) {
        hexInput.setText(String.format("#%08X", color));
        // The text watcher took the text as typed in; it came from the picker.
        textEdited = false;
    }
}
