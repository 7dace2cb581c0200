/*
 * Supplies a ProfitsReport's rows to a list view, one row per product and unit, using a compact or
 * regular row layout fixed at construction. The report and the detail flag are assigned from
 * outside and take effect on the next notifyDataSetChanged.
 */
package profit.statistics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.files2.Utility;
import app.helper.DbUtility;
import app.report.timerecords.ProfitItem;
import app.report.timerecords.ProfitTotals;
import app.report.timerecords.ProfitsReport;
import app.settings3.SettingKey;

public final class ProfitListAdapter extends BaseAdapter {

    public ProfitsReport data;
    public boolean withDetails;

    public final int layoutId;

    public ProfitListAdapter(boolean compact) {
        // When compact is true, the small-screen row layout is used for the adapter's whole
        // lifetime.
        layoutId = (compact ? R.layout.fragment_statistics_profit_listitem_smallscreen : R.layout.fragment_statistics_profit_listitem);
    }

    @Override
    public final int getCount() {
        // With no report set, the list has no rows.
        return (data == null ? 0 : data.rows.size());
    }

    @Override
    public final Object getItem(int position) {
        return (data == null ? null : data.rows.get(position));
    }

    @Override
    public final long getItemId(int position) {
        // The row id is the product id, which is -1 for rows without a product, and 0 when no
        // report is set.
        return (data == null ? 0L : ((ProfitItem) data.rows.get(position)).productId);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when no recycled view is offered. Recycled views keep their
        // earlier visibility, so both branches below set it explicitly.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(layoutId, parent, false);
        }
        if (data == null) {
            // Without data, the view is returned unfilled.
            return convertView;
        }
        ProfitItem item = (ProfitItem) data.rows.get(position);

        TextView productText = convertView.findViewById(R.id.productText);
        TextView productGroupText = convertView.findViewById(R.id.productGroupText);
        TextView productGroupTextInfo = convertView.findViewById(R.id.productGroupText2);
        TextView revenuePriceSum = convertView.findViewById(R.id.revenuePriceSum);
        TextView expensePriceSum = convertView.findViewById(R.id.expensePriceSum);
        TextView profitPriceSum = convertView.findViewById(R.id.profitPriceSum);
        TextView quantitySum = convertView.findViewById(R.id.quantity);
        // Only the first row of each group run is a key in productTotals, so non-null totals mark
        // where a group header belongs.
        ProfitTotals totals = (ProfitTotals) data.productTotals.get(item);
        if (withDetails && totals != null) {
            productGroupText.setVisibility(View.VISIBLE);
            productGroupTextInfo.setVisibility(View.VISIBLE);
            productGroupText.setText(item.groupText);
            // The header lists the run's revenue, expenses and profit using localized label
            // strings, each amount rounded to two places and followed by the currency unit label.
            productGroupTextInfo.setText("(" + DbUtility.getResourceStringFor(parent.getContext(), R.string.lbl_revenue) + ": " + Utility.formatRounded(totals.revenue, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getUnitLabel()
                    + ", " + DbUtility.getResourceStringFor(parent.getContext(), R.string.lbl_expenses) + ": " + Utility.formatRounded(totals.expense, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getUnitLabel()
                    + ", " + DbUtility.getResourceStringFor(parent.getContext(), R.string.lbl_profit) + ": " + Utility.formatRounded(totals.profit, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getUnitLabel() + ")");
        } else {
            productGroupText.setVisibility(View.GONE);
            productGroupTextInfo.setVisibility(View.GONE);
        }
        productText.setText(item.productText);
        // Quantity keeps up to six decimals so fractional amounts show, followed by the item's
        // unit; the money columns below use two places.
        quantitySum.setText(Utility.formatRounded(item.quantity, 6, Utility.upToSixDecimalsFormat) + " " + item.unit);
        revenuePriceSum.setText(Utility.formatRounded(item.revenue, 2, Utility.twoDecimalFormat));
        expensePriceSum.setText(Utility.formatRounded(item.expense, 2, Utility.twoDecimalFormat));
        profitPriceSum.setText(Utility.formatRounded(item.profit, 2, Utility.twoDecimalFormat));

        return convertView;
    }
}
