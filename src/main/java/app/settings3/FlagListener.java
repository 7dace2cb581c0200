/*
 * Callback receiving a single boolean value through onChanged.
 */
package app.settings3;

public interface FlagListener {
    void onChanged(boolean value);
}
