/*
 * Refreshes a PaymentMethodAdapter when a dialog closes. Action 0 only notifies; any other code
 * first clears selectedPaymentMethod, so the refresh runs with no payment method selected.
 */
package app.settings4;

import android.content.DialogInterface;

public final class TipDialogDismissListener implements DialogInterface.OnDismissListener
{

    public final PaymentMethodAdapter adapter;
    public final int action;

    public TipDialogDismissListener(PaymentMethodAdapter adapter, int action)
    {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {

        switch(action)
        {
            case 0:
            {
                    adapter.notifyDataSetChanged();
                    break;
                
            }

            default:
            {
                    adapter.selectedPaymentMethod = null;
                    adapter.notifyDataSetChanged();
                    break;
            }

           
        }

    }


}
