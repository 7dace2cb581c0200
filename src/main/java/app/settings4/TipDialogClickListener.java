/*
 * Handles clicks on the buttons of a RuleEditDialog used for tip settings. One code dismisses the
 * dialog; the others append a new BookingValues to the dialog's PaymentMethod and refresh the
 * matching list. The entry is added to the shared list first, and
 * TipConfigAdapter.notifyDataSetChanged then re-reads that list from the settings, so the new row
 * appears without replacing the adapter.
 */
package app.settings4;

import android.view.View;
import android.widget.ListAdapter;

import app.products.view.RuleEditDialog;
import app.settings3.BookingValues;
import app.settings3.PaymentMethod;

import com.brideto.commonslib.view.ListViewWithoutScrolling;

public final class TipDialogClickListener implements View.OnClickListener
{

    public final RuleEditDialog dialog;
    public final int action;

    public TipDialogClickListener(RuleEditDialog dialog, int action)
    {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {

        // 0: close the dialog, 1: add a percentage tip, otherwise: add a fixed-amount tip
        switch(action)
        {
            case 0:
            {
                    dialog.dismiss();
                    break;
                
            }

            case 1:
            {
                    // dataSource must be a PaymentMethod and the list views
                    // ListViewWithoutScrolling, or the casts throw ClassCastException. The new tip
                    // keeps whatever amount and favorite BookingValues starts with.
                    PaymentMethod settings = (PaymentMethod) dialog.dataSource;
                    BookingValues tip = new BookingValues();
                    tip.isFixed = false;
                    settings.percentageTips.add(tip);
                    ListAdapter listView = ((ListViewWithoutScrolling) dialog.percentList).getAdapter();
                    if (listView instanceof TipConfigAdapter)
                    {
                        ((TipConfigAdapter) listView).notifyDataSetChanged();
                    }

                    break;
                
            }

            default:
            {
                    PaymentMethod settings = (PaymentMethod) dialog.dataSource;
                    BookingValues tip = new BookingValues();
                    tip.isFixed = true;
                    settings.fixTips.add(tip);
                    ListAdapter listView = ((ListViewWithoutScrolling) dialog.fixList).getAdapter();
                    if (listView instanceof TipConfigAdapter)
                    {
                        ((TipConfigAdapter) listView).notifyDataSetChanged();
                    }

                    break;
                
            }
        }

    }


}
