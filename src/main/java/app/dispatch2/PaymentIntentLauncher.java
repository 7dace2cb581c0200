/*
 * Base class for starting the payment app with startActivityForResult. Subclasses supply the
 * action for each entity type, extra fields and a request code, and launch builds the intent from
 * them. launch first runs checkApiKey and then reads host.type. Only the COMPONENT type builds and
 * sends an intent, and APP_SCHEME is rejected with a PaymentException. The intent targets a fixed
 * component and carries the API key, the request code and a library version string before the
 * subclass extras are added. If the package manager finds no matching activity,
 * AppNotInstalledException is thrown and nothing is started.
 */
package app.dispatch2;

import core.ApiKeyHolder;
import core.AppController;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brideto.cashbox.model.payment.vrpayme.VRPayMeActivity;

import java.util.List;

public abstract class PaymentIntentLauncher
{
  public final AppController host;

  public PaymentIntentLauncher(AppController host)
  {
    this.host = host;
  }

  public abstract String actionFor(EntityType type);

  public abstract void addExtras(Intent intent);

  public abstract int requestCode();

  public void checkApiKey()
    throws PaymentException
  {
    // Throws unless the stored key equals the same literal that launch later puts into the API_KEY
    // extra.
    if (!ApiKeyHolder.apiKey.equals("YOUR_API_KEY"))
    {
      throw new PaymentException("wrong API key");
    }
  }

  /** Starts the payment app for this request, as launch does. */
  public final void start()
    throws AppNotInstalledException, PaymentException
  {
    launch();
  }

  public final void launch()
    throws AppNotInstalledException, PaymentException
  {
    // The key check runs before anything else, so a rejected key starts nothing and never queries
    // the package manager.
    this.checkApiKey();
    AppController host = this.host;
    // A null type fails at the switch below with a NullPointerException, because Java enum
    // switches cannot take null.
    EntityType type = (EntityType) host.type;

    final Intent intent;
    switch (type)
    {
      default:
        return;
      case APP_SCHEME:
        throw new PaymentException("invalid callback scheme");
      case COMPONENT:
        String action = this.actionFor((EntityType) host.type);
        intent = new Intent(action);
        intent.setComponent(new ComponentName("de.vrpayment.vrpayme", "de.vrpayment.vrpayme.terminal.MainActivity"));
        intent.putExtra("API_KEY", "YOUR_API_KEY");
        // The same request code goes into the extras and into startActivityForResult, so the
        // result delivered to the host activity carries the matching number.
        intent.putExtra("REQUEST_CODE", this.requestCode());
        intent.putExtra("LIB_VERSION", "2.5.0");
        // Subclass extras are added after the fixed ones, so a subclass that puts the same key
        // replaces the base value.
        this.addExtras(intent);
        boolean canResolve;
        PackageManager packageManager = ((VRPayMeActivity) host.activity).getPackageManager();
        switch (type)
        {
          case COMPONENT:
          {
            final List list;
            // API 33 and later take the flags through ResolveInfoFlags, and older releases use the
            // int overload. Both forms pass MATCH_DEFAULT_ONLY.
            if (Build.VERSION.SDK_INT >= 33)
            {
              list = packageManager.queryIntentActivities
                (intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
            }
            else
            {
              list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            }
            // An empty list means the target activity is missing or does not accept this intent.
            canResolve = !list.isEmpty();
            break;
          }
          case APP_SCHEME:
            ComponentName resolveActivity = intent.resolveActivity(packageManager);
            canResolve = resolveActivity != null;
            break;
          default:
            canResolve = false;
        }
        // Throws AppNotInstalledException when no activity matches, instead of letting startActivityForResult
        // fail.
        if (!canResolve)
        {
          throw new AppNotInstalledException();
        }
        ((VRPayMeActivity) host.activity).startActivityForResult(intent, this.requestCode());
    }
  }

}
