/*
 * Holds the one shared ScaleDriverProxy through which the app reaches the scale.
 */
package app.scale;

public abstract class ScaleServiceHolder {
    public static final ScaleDriverProxy INSTANCE = new ScaleDriverProxy();
}
