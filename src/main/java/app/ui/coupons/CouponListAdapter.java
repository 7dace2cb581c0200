/*
 * Backs a list view with the rows of the report field, which the caller sets or replaces. Each row
 * is cast to ItemAmount: its item supplies the number, memo and validity, and its amount is the
 * shown value. Views are recycled, so every text of a reused row is set or hidden on each call,
 * and nothing from an earlier row shows through.
 */
package app.ui.coupons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.files2.Utility;
import app.report.timerecords.CouponOverviewReport;
import app.report.timerecords.ItemAmount;
import app.settings3.SettingKey;

/**
 * One row per coupon of the coupon overview report: number, validity, memo and open amount. No
 * report (before the first load) shows no rows.
 */
public final class CouponListAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public CouponOverviewReport report;

    public CouponListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null report counts as zero rows, so the list can be attached before data exists.
        // getItem and getItemId dereference the report and are only reached for positions below
        // this count.
        return report == null ? 0 : report.rows.size();
    }

    @Override
    public Object getItem(int position) {
        return report.rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((ItemAmount) report.rows.get(position)).item.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated without attaching it, and the parent is passed only so the
            // layout parameters resolve.
            convertView = inflater.inflate(R.layout.fragment_statistics_creditoverview_listitem, parent, false);
        }
        TextView headerText = convertView.findViewById(R.id.headerText);
        TextView balanceText = convertView.findViewById(R.id.balanceText);
        TextView validToText = convertView.findViewById(R.id.validToText);
        TextView posText = convertView.findViewById(R.id.posText);
        TextView amountText = convertView.findViewById(R.id.amount);
        TextView currencyText = convertView.findViewById(R.id.currency);

        ItemAmount entry = (ItemAmount) report.rows.get(position);
        // Line breaks in the number become spaces, so the header stays on one line.
        headerText.setText(Utility.replaceNewlinesWithSpace(entry.item.number));
        String memo = entry.item.memoText;
        // A null or empty memo hides the line instead of leaving a blank gap.
        if (memo != null && memo.length() > 0) {
            balanceText.setText(memo);
            balanceText.setVisibility(View.VISIBLE);
        } else {
            balanceText.setVisibility(View.GONE);
        }
        // A null result hides the validity date.
        String validity = Utility.formatDateTimeOrNull(entry.item.validTo, Utility.dotDate, true);
        if (validity != null) {
            validToText.setText(validity);
            validToText.setVisibility(View.VISIBLE);
        } else {
            validToText.setVisibility(View.GONE);
        }
        // This list never shows the position text.
        posText.setVisibility(View.GONE);
        // Rounded to two decimals; the currency symbol comes from the current setting on every
        // bind.
        amountText.setText(Utility.formatRounded(entry.amount, 2, Utility.twoDecimalFormat));
        currencyText.setText(SettingKey.CURRENCY.getValue());
        return convertView;
    }
}
