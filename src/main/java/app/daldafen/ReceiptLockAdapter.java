/*
 * List adapter that shows receipts with their number, cashbox name, a relative or full date and a
 * lock status line. receipts must be assigned before the list queries the adapter, since getCount,
 * getItem and getItemId read it directly; getItemId returns each receipt's receiptId. getView
 * reuses the row passed in when there is one and otherwise inflates a new one.
 */
package app.daldafen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import androidx.fragment.app.FragmentActivity;
import app.async.SystemClock2;
import enums.BarcodeTypes;
import app.helper.DbUtility;
import app.receipt.Receipt;
import datetime.DateDifference;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;

import java.util.ArrayList;

public final class ReceiptLockAdapter extends BaseAdapter {
    /**
     * Used after the today and yesterday labels; DATE_TIME_FORMAT covers every other day.
     */
    public static final DateFormatter TIME_FORMAT = DateFormatFactory.ofPattern("HH:mm");
    public static final DateFormatter DATE_TIME_FORMAT = DateFormatFactory.ofPattern("dd.MM.yyyy HH:mm");
    public final LayoutInflater inflater;
    /**
     * Raw list of Receipt items, set from outside; the constructor leaves it null.
     */
    public ArrayList receipts;

    public ReceiptLockAdapter(FragmentActivity lifecycleHost) {
        this.inflater = LayoutInflater.from(lifecycleHost);
    }

    @Override
    public final int getCount() {
        return this.receipts.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.receipts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return ((Receipt) this.receipts.get(position)).receiptId;
    }

    @Override
    public final View getView(int position, View compatView, ViewGroup parView) {
        // Rows are recycled: only a null row is inflated, so every text and visibility below is
        // set on each call to replace values left from another receipt.
        if (compatView == null) {
            compatView = this.inflater.inflate(R.layout.fragment_receipts_locking_listitem, parView, false);
        }
        TextView receiptNumberText = (TextView) compatView.findViewById(R.id.receiptNumber);
        TextView cashboxText = (TextView) compatView.findViewById(R.id.cashboxName);
        TextView dateText = (TextView) compatView.findViewById(R.id.receiptDateTime);
        TextView lockedstatusText = (TextView) compatView.findViewById(R.id.lockedStatusTextView);
        Receipt receipt = (Receipt) this.receipts.get(position);
        receiptNumberText.setText(receipt.getReceiptNumber());
        cashboxText.setText(receipt.getCashboxName());
        String dateText2;
        try {
            // The day difference between the receipt date and the current date picks the format: 0
            // gives the today label plus a time such as 14:05, 1 the yesterday label plus the
            // time, and any other value the full date and time.
            int diffDays = DateDifference.between(receipt.receiptDateTime.toLocalDate(), SystemClock2.getCurrentTime().toLocalDate()).days;
            if (diffDays == 0) {
                dateText2 = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_today) + " " + receipt.receiptDateTime.format(TIME_FORMAT);
            } else if (diffDays == 1) {
                dateText2 = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_yesterday) + " " + receipt.receiptDateTime.format(TIME_FORMAT);
            } else {
                dateText2 = receipt.receiptDateTime.format(DATE_TIME_FORMAT);
            }
        } catch (Exception e) {
            // Any exception while computing or formatting, such as a missing date, shows the
            // internal-error text instead of breaking the row.
            dateText2 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError);
        }
        dateText.setText(dateText2);
        // The device status under "req_ui" is mapped to an ordinal: 0, 1, 3 and 4 show the none,
        // requested, granted and denied labels, with the granted label's $1 filled by the lock
        // holder. Ordinal 2 and any other value hide the status line with View.GONE (8).
        switch (BarcodeTypes.ordinal(receipt.getDeviceStatus("req_ui"))) {
            case 0:
                lockedstatusText.setVisibility(0);
                lockedstatusText.setText(R.string.lbl_lockNone);
                break;
            case 1:
                lockedstatusText.setVisibility(0);
                lockedstatusText.setText(R.string.lbl_lockRequested);
                break;
            case 3:
                lockedstatusText.setVisibility(0);
                lockedstatusText.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_lockGranted).replace("$1", receipt.getLockHolder()));
                break;
            case 4:
                lockedstatusText.setVisibility(0);
                lockedstatusText.setText(R.string.lbl_lockDenied);
                break;
            default:
                lockedstatusText.setVisibility(8);
                break;
        }
        return compatView;
    }
}
