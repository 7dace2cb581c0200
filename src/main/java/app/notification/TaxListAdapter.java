/*
 * Adapter listing a receipt's tax rates, one row per distinct rate key, each with the amount
 * mapped to it. loadTaxRows builds the rate-to-amount map from a filtered collect over the receipt
 * positions and keeps its keys sorted as rows, and mode then chooses the row label. Rows are
 * display only: not enabled, with no item and an id of -1.
 */
package app.notification;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import java.util.stream.Collectors;

import java.util.List;
import java.util.Map;

import app.group.BiActionConsumer;
import app.group.FilterPredicate;
import app.receipt.Receipt;
import com.brideto.cashbox.model.printforms.PrintFormFactory;
import app.files2.Utility;

public final class TaxListAdapter extends BaseAdapter {
    public List rows;
    public int mode;
    public float textSize;
    public Map taxAmounts;

    public int getCount() {
        // Mode 0 reports no rows even when rows are loaded; as mode starts at 0, a fresh adapter
        // never reads the still-null rows here.
        if(mode == 0){
            return 0;
        }
        return rows.size();
    }

    public Object getItem(int paramInt) {
        return null;
    }

    public long getItemId(int paramInt) {
        return -1;
    }

    public boolean isEnabled(int paramInt) {
        return false;
    }

    public void loadTaxRows(Receipt paramReceipt, int paramInt) {
        // taxAmounts is assigned inside this expression, and rows become its keys in ascending
        // order, e.g. rates 19.0 and 7.0 give rows [7.0, 19.0].
        rows = (List) ((taxAmounts = (Map) paramReceipt.getPositions().stream().filter(new FilterPredicate(10))
                .collect(new PrintFormFactory(13), new BiActionConsumer(1), new BiActionConsumer(2))).keySet()
                .stream().sorted()).collect(Collectors.toList());
        // Mode is stored before notifyDataSetChanged so the refresh uses the new mode.
        mode = paramInt;
        notifyDataSetChanged();
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        if (paramView == null) {
            paramView = aavax.xml.stream.a_2.b(paramViewGroup, R.layout.fragment_receipt_tax_listitem, paramViewGroup, false);
        }
        TextView textView = (TextView)paramView.findViewById(R.id.listItemText);
        View view = paramView.findViewById(R.id.listItemPrice);
        // The local taxAmount is the row's Double rate key, shown as a percentage, while the share
        // comes from taxAmounts and falls back to 0.0 when missing.
        Double taxRate = (Double) rows.get(paramInt);
        double taxAmount = taxRate;
        Double share = (Double) taxAmounts.get(taxRate);
        double additonalTaxShare = share == null ? 0.0D : share;
        textView.setTextSize(textSize);
        ((TextView)view).setTextSize(textSize);
        // Mode 1 breaks out to the "inclusive" label below, mode 2 uses the "additionally" label,
        // and any other mode blanks both texts.
        switch(mode) {
            default:
                textView.setText("");
                ((TextView)view).setText("");
                return paramView;
            case 2:
                textView.setText(paramViewGroup.getContext().getString(R.string.lbl_additionally) + " " + Utility.formatRounded(taxAmount, 2, Utility.upToTwoDecimalsFormat) + "% " + paramViewGroup.getContext().getString(R.string.lbl_VAT));
                ((TextView)view).setText(Utility.formatRounded(additonalTaxShare, 2, Utility.twoDecimalFormat));
                return paramView;
            case 1:
                break;
        }
        textView.setText(paramViewGroup.getContext().getString(R.string.lbl_inclusive) + " " + Utility.formatRounded(taxAmount, 2, Utility.upToTwoDecimalsFormat) + "% " + paramViewGroup.getContext().getString(R.string.lbl_VAT));
        ((TextView)view).setText(Utility.formatRounded(additonalTaxShare, 2, Utility.twoDecimalFormat));
        return paramView;
    }
}
