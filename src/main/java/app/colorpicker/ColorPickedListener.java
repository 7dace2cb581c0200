package app.colorpicker;

/**
 * Told when a colour was picked.
 */
public interface ColorPickedListener {
    void onColorPicked();
}
