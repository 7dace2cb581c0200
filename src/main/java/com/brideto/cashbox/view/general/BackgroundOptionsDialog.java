package com.brideto.cashbox.view.general;

import android.app.AlertDialog;
import android.content.Context;

import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.pepperm.cashbox.demo.R;

import java.util.Arrays;

import app.settings3.SettingKey;

/**
 * Lets the user pick the background colour of each button group of the cash keyboard. The groups
 * are those of KEYBOARD_CONFIG, one line each ("background;text colour;image"): digits, comma and
 * minus, delete, discount, customer, quantity, price and book. Choosing a group opens a colour
 * picker; the picked colour is stored in the group's line and the result callback is told.
 */
public final class BackgroundOptionsDialog {
    public static final int GROUP_COUNT = 8;

    public final Context context;
    public CommandListDialog.ResultCallback resultCallback;

    public BackgroundOptionsDialog(Context context) {
        this.context = context;
    }

    public void setResultCallback(CommandListDialog.ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void show() {
        String[] labels = new String[]{
                context.getString(R.string.lbl_digits),
                ", -",
                context.getString(R.string.lbl_delete),
                context.getString(R.string.lbl_discount),
                context.getString(R.string.lbl_customer),
                context.getString(R.string.lbl_quantity),
                context.getString(R.string.lbl_price),
                "Enter"};
        new AlertDialog.Builder(context)
                .setTitle(R.string.lbl_keyboard)
                .setItems(labels, (dialog, which) -> pickColor(which))
                .setNegativeButton(R.string.lbl_cancel, null)
                .show();
    }

    /** The lines of KEYBOARD_CONFIG, one per button group, missing lines empty. */
    private static String[] configLines() {
        String config = SettingKey.KEYBOARD_CONFIG.getString();
        String[] lines = config == null || config.isEmpty() ? new String[0] : config.split("\n", -1);
        return Arrays.copyOf(lines, Math.max(lines.length, GROUP_COUNT));
    }

    private void pickColor(int group) {
        String[] lines = configLines();
        String line = lines[group] == null ? "" : lines[group];
        String[] parts = line.split(";", -1);
        ColorPickerDialog picker = new ColorPickerDialog(context);
        if (parts.length > 0 && !parts[0].trim().isEmpty()) {
            picker.setColor(parts[0].trim());
        }
        final String initialColor = picker.getColor();
        // Nothing is stored when the colour was left as it was.
        picker.setOnDismissListener(dialog -> {
            if (picker.getColor().equalsIgnoreCase(initialColor)) {
                return;
            }
            String[] current = configLines();
            String[] fields = (current[group] == null ? "" : current[group]).split(";", -1);
            fields = Arrays.copyOf(fields, Math.max(fields.length, 3));
            fields[0] = picker.getColor();
            StringBuilder updated = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    updated.append(';');
                }
                updated.append(fields[i] == null ? "" : fields[i]);
            }
            current[group] = updated.toString();
            StringBuilder config = new StringBuilder();
            for (int i = 0; i < current.length; i++) {
                if (i > 0) {
                    config.append('\n');
                }
                config.append(current[i] == null ? "" : current[i]);
            }
            SettingKey.KEYBOARD_CONFIG.setString(config.toString(), true);
            if (resultCallback != null) {
                resultCallback.onResult();
            }
        });
        picker.show();
    }
}
