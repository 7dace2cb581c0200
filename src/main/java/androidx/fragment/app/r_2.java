package androidx.fragment.app;

import android.content.DialogInterface;
import android.os.AsyncTask;

import app.dialogs.RemoteSupport;
import app.products.view.PriceLevelRuleButtonListener;
import app.settings4.PriceLevelAdapter;
import app.timerecord.ViewClickHandler;
import payment.driver.MultiPaymentDriver;

/**
 * What happens when one of several dialogs is dismissed; kind picks it and target is cast to the
 * type of that kind: 1 the EVIS payment's progress dialog (its card task is stopped), 2 the pricing
 * rule editor (the rule list is reloaded), 5 the remote support dialog (the session ends with it),
 * 6 the price level editor opened by a ViewClickHandler (its price level list is redrawn).
 */
public final class r_2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public r_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 1: {
                Object task = ((MultiPaymentDriver) target).pendingTask;
                if (task instanceof AsyncTask) {
                    ((AsyncTask) task).cancel(true);
                }
                return;
            }
            case 2:
                ((PriceLevelRuleButtonListener) target).adapter.notifyDataSetChanged();
                return;
            case 5: {
                RemoteSupport remoteSupport = RemoteSupport.getInstance();
                remoteSupport.started = false;
                remoteSupport.listener = null;
                return;
            }
            default:
                ((PriceLevelAdapter) ((ViewClickHandler) target).target).notifyDataSetChanged();
                return;
        }
    }
}
