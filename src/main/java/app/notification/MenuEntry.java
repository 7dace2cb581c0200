/*
 * Immutable row record for ActionButtonAdapter: the label, the icon already sized by addEntry, and
 * the listener run when the row is tapped.
 */
package app.notification;

import android.graphics.drawable.Drawable;
import android.view.View;

public class MenuEntry
{
  public final String label;
  public final Drawable icon;
  public final View.OnClickListener clickListener;
  
  public MenuEntry(String label, Drawable icon, View.OnClickListener clickListener)
  {
    this.label = label;
    this.icon = icon;
    this.clickListener = clickListener;
  }
}
