package app.cashbox.ui;

import android.view.View;

import com.brideto.cashbox.view.main.MainActivity;
import com.pepperm.cashbox.demo.R;

import app.model.tse.NumberPickerDialog;
import app.notification.NotificationCenterFragment;
import app.ui.helpers.AppUtils;

/**
 * The buttons of the main screen's notification preview and of the receipt split. The action
 * picks the button: 0 notifications, 1 back (the split receipt returns to the main one), 2 close
 * the split, 3 split by parties, 4 split an amount, 5 split info.
 */
public final class MainMenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public MainMenuClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                new NotificationCenterFragment(activity).show();
                return;
            case 1:
                activity.endReceiptSplit(true, true);
                return;
            case 2:
                activity.endReceiptSplit(false, true);
                return;
            case 3: {
                // While a party split is running each click moves the next party's share; the
                // first click asks for the number of parties.
                if (activity.splitParties > 0.0) {
                    activity.splitNextParty();
                    return;
                }
                NumberPickerDialog dialog = new NumberPickerDialog(activity);
                dialog.label = activity.getString(R.string.lbl_receiptSplitParties);
                dialog.minValue = 2;
                dialog.value = 2.0;
                dialog.buttonClickListener = new StartingCashClickListener(activity, dialog);
                dialog.show();
                return;
            }
            case 4: {
                NumberPickerDialog dialog = new NumberPickerDialog(activity);
                dialog.label = activity.getString(R.string.lbl_receiptSplitAmount);
                dialog.decimalPlaces = 2;
                dialog.value = 0.0;
                dialog.buttonClickListener = new SplitPaymentClickListener(activity);
                dialog.dismissOnClick = false;
                dialog.show();
                return;
            }
            default: {
                // Shows which party is current, or that the receipt is being split.
                String text;
                if (activity.totalSplitParties > 0.0 && activity.splitParties > 0.0) {
                    double party = activity.totalSplitParties - (activity.splitParties - 1.0);
                    text = activity.getString(R.string.lbl_receiptSplitPartiesActive)
                            .replace("$1", String.valueOf((int) party))
                            .replace("$2", String.valueOf((int) activity.totalSplitParties));
                } else {
                    text = activity.getString(R.string.lbl_receiptSplit);
                }
                AppUtils.showToastShort(activity, text);
            }
        }
    }
}
