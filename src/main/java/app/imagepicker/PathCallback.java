/*
 * Receives the path chosen when the image selection dialog is dismissed.
 */
package app.imagepicker;

public interface PathCallback {
	public abstract void onPathSelected(String path);
}
