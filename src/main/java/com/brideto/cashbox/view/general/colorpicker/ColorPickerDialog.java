package com.brideto.cashbox.view.general.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog holding the full colour picker; the picked colour is read when it is dismissed.
 */
public class ColorPickerDialog extends Dialog {
    public final ColorPickerFullControl colorControl;

    public ColorPickerDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        colorControl = new ColorPickerFullControl(context);
        int size = (int) (320 * context.getResources().getDisplayMetrics().density);
        setContentView(colorControl, new ViewGroup.LayoutParams(size, size));
    }

    /** Sets the colour from its text ("#RRGGBB", "#AARRGGBB" or a decimal value). */
    public void setColor(String color) {
        colorControl.setColor(ColorPickerPanelView.parseColor(color));
    }

    /** The picked colour as "#AARRGGBB". */
    public String getColor() {
        return colorControl.getColorString();
    }
}
