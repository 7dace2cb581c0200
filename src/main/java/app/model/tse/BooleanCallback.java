/*
 * Single-method callback that hands a boolean to its listener.
 */
package app.model.tse;

public interface BooleanCallback
{
  void onToggled(boolean value);
}
