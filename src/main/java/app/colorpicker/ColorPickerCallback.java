package app.colorpicker;

/**
 * Told when the colour of a colour panel was changed by its picker.
 */
public interface ColorPickerCallback {
    void onColorChanged();
}
