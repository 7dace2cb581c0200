/*
 * Renders one row per DaldaFen record in closingRuns. Each row is filled from the record and from
 * the receipts at both ends of its receipt range. getCount and getItemId read closingRuns
 * directly, so the list a caller assigns to that public field decides what is shown. Every money
 * value goes through formatWithSuffix, which gives two decimals with the currency after them.
 */
package app.daldafen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.pepperm.cashbox.demo.R;

import app.files2.Utility;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.helper.DbUtility;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for the closing-run overview list. It starts with an empty list and reads every element
 * of closingRuns as a DaldaFen.
 */
public final class DaldaFenListAdapter extends BaseAdapter {

    public final DaldaFenOverviewActivity activity;
    public final LayoutInflater inflater;
    public List closingRuns;

    public DaldaFenListAdapter(DaldaFenOverviewActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.closingRuns = Collections.emptyList();
    }

    @Override
    public int getCount() {
        return closingRuns.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Row ids are the record ids, so a record keeps its row id when the list is reordered.
        return ((DaldaFen) closingRuns.get(arg0)).getId();
    }

    @Override
    public View getView(int arg0, View view, ViewGroup arg2) {
        // A row is inflated only when no view is offered for reuse. A reused row is overwritten
        // below, so every field has to be set on every call or it would show stale values from
        // another record.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_daldafen_listitem, arg2, false);
        }
        TextView runNumber = (TextView) view.findViewById(R.id.runNumber);
        TextView runDate = (TextView) view.findViewById(R.id.runDateTime);
        TextView cashboxName = (TextView) view.findViewById(R.id.cashboxName);
        TextView receiptsText = (TextView) view.findViewById(R.id.receiptRangeText);
        TextView turnoverNet = (TextView) view.findViewById(R.id.turnoverNet);
        TextView turnoverGross = (TextView) view.findViewById(R.id.turnoverGross);
        TextView balanceText = (TextView) view.findViewById(R.id.balanceText);
        TextView balanceDiff = (TextView) view.findViewById(R.id.balanceDiff);
        TextView finalPaymentText = (TextView) view.findViewById(R.id.finalPaymentOutText);
        TextView memoText = (TextView) view.findViewById(R.id.memoText);
        DaldaFen daldaFen = (DaldaFen) closingRuns.get(arg0);
        runNumber.setText(daldaFen.getNumber());
        runDate.setText(daldaFen.getCurrentDay().format(Utility.dotDateTimeMinutes));
        cashboxName.setText(daldaFen.getCashboxName());
        // The "none" label needs both ends to be -1. In every other case both ends are looked up
        // as receipts and shown as "from - to" receipt numbers.
        if (daldaFen.getReceiptIdFrom() == -1 && daldaFen.getReceiptIdTo() == -1) {
            receiptsText.setText(R.string.lbl_receiptsNone);
        } else {
            StringBuilder stringBuilderC = new StringBuilder();
            stringBuilderC.append(DbUtility.getResources().getString(R.string.lbl_receipts)).append(" ");
            stringBuilderC.append(Receipt.getById(daldaFen.getReceiptIdFrom()).getReceiptNumber());
            stringBuilderC.append(" - ");
            stringBuilderC.append(Receipt.getById(daldaFen.getReceiptIdTo()).getReceiptNumber());
            receiptsText.setText(stringBuilderC.toString());
        }
        // Turnover adds returns to sales, net and gross each on their own line; for example sales
        // of 100 and returns of 5.5 show as the two-decimal form of 105.5 plus the currency.
        turnoverNet.setText(formatWithSuffix(daldaFen.getCurrency(), daldaFen.getSumSalesNet() + daldaFen.getSumReturnsNet()));
        turnoverGross.setText(formatWithSuffix(daldaFen.getCurrency(), daldaFen.getSumSalesGross() + daldaFen.getSumReturnsGross()));
        balanceText.setText(formatWithSuffix(daldaFen.getCurrency(), daldaFen.getBalanceNew()));
        balanceDiff.setText(formatWithSuffix(daldaFen.getCurrency(), daldaFen.getDifference()));
        // A negative difference is shown in red, and zero or a positive difference in green.
        if (daldaFen.getDifference() < 0.0d) {
            balanceDiff.setTextColor(this.activity.getResources().getColor(R.color.ppm_red_full));
        } else {
            balanceDiff.setTextColor(this.activity.getResources().getColor(R.color.ppm_green_normal));
        }
        // The final payment is shown without its sign, so -50 and 50 display the same.
        finalPaymentText.setText(formatWithSuffix(daldaFen.getCurrency(), Math.abs(daldaFen.getSumFinalPaymentOut())));
        memoText.setText(daldaFen.getMemoText());
        return view;
    }

    /**
     * Rounds d to two decimals, then appends one space and the currency text given in str.
     */
    public static String formatWithSuffix(String str, double d) {
        return Utility.formatRounded(d, 2, Utility.twoDecimalFormat) + " " + str;
    }
}
