/*
 * Reacts to scanner codes, NFC tag results, rating changes, sync events and card presence on the
 * warehouse screen by updating the activity. A scanned code goes into the search field as if it
 * had been typed and confirmed. NFC tag text selects the matching active balance.
 */
package app.warehouse;

import android.view.KeyEvent;

import analytics.Sounds;

import app.async.ItemStatus;
import app.files2.Message2;
import app.notification.RatingChangedListener;
import app.receipt.Balance;
import app.sync.SyncListener;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import scanner.CodeListener;

public final class WarehouseScanListener implements NfcTagListener, CodeListener, RatingChangedListener, SyncListener {
    private final WarehouseActivity activity;

    public WarehouseScanListener(WarehouseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRatingChanged() {
        activity.saveFieldsToBalance();
        activity.refreshBalanceList();
    }

    @Override
    public void onCodeScanned(String scannedCodeData) {
        Sounds.soundPlayer.playBeep();
        activity.searchEditText.setText(scannedCodeData);
        // Puts the cursor at the end, then sends an Enter key-down so the activity handles the
        // code as a confirmed search entry.
        activity.searchEditText.setSelection(activity.searchEditText.getText().length(), activity.searchEditText.getText().length());
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        activity.dispatchKeyEvent(event);
    }

    @Override
    public void onSyncEvent(int event) {
        if (event == 6) {
            activity.refreshBalanceList();
        }
    }

    @Override
    public void onCardPresenceChanged(boolean scanning) {
        activity.updateDetailsView();
    }

    @Override
    public void onTagResult(Message2 message2, String s) {
        // Warnings and errors are both toasted, but only an error stops the lookup, so a tag with
        // a warning can still select a balance.
        if (message2.isWarningOrError()) {
            AppUtils.showMessageToast(activity, message2, 0);
        }
        if (!message2.isError()) {
            ArrayList<Balance> items = Balance.findByType(1);
            boolean wasFound = false;
            // The loop does not stop at a match. If several active balances hold the line, each
            // one is made current in turn, and the last of them stays current.
            for (Balance balance : items) {
                if (balance.status == ItemStatus.ACTIVE) {
                    if (balance.hasNumberLine(s)) {
                        activity.currentBalance = balance;
                        activity.refreshBalanceList();
                        activity.updateDetailsView();
                        wasFound = true;
                    }
                }
            }
            if (!wasFound) {
                AppUtils.showToastNoIcon(activity, activity.getString(R.string.lbl_notFound),900);
            }
        }
    }
}
