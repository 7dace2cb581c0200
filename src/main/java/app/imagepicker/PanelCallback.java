package app.imagepicker;

/**
 * Told when the image of an ImageViewWithLabel has been chosen or cleared, so the owner can take
 * over the new path.
 */
public interface PanelCallback {
    void onImageChanged();
}
