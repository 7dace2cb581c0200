/*
 * Launcher for a data-clearing request. It maps COMPONENT to its own action and APP_SCHEME to
 * ACTION_VIEW, adds an ID extra to the intent and supplies a fixed request code.
 */
package app.dispatch2;

import core.AppController;
import android.content.Intent;

public final class DataClearingLauncher
  extends PaymentIntentLauncher
{
  public DataClearingLauncher(AppController host)
  {
    super(host);
  }

  @Override
  public String actionFor(EntityType type)
  {
    switch (type)
    {
      case COMPONENT:
        return "de.vrpayment.action.DATA_CLEARING";
      case APP_SCHEME:
        return Intent.ACTION_VIEW;
    }
    throw new IncompatibleClassChangeError();
  }

  @Override
  public void addExtras(Intent intent)
  {
    intent.putExtra("ID", "");
  }

  @Override
  public int requestCode()
  {
    return 36295;
  }
}
