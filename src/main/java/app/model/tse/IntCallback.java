/*
 * Single-method callback that hands an int value to its listener.
 */
package app.model.tse;

public interface IntCallback {
    void onValueChanged(int i);
}
