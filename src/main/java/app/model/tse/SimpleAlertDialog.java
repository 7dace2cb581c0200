/*
 * AlertDialog subclass that adds nothing beyond the base constructor.
 */
package app.model.tse;

import android.content.Context;

public class SimpleAlertDialog extends AlertDialog
{
  public SimpleAlertDialog(Context context)
  {
    super(context);
  }
}
