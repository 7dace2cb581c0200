/*
 * Shows per-rate tax totals as display-only rows in a turnover screen. The public items list must
 * hold TaxSummary objects, because each row casts its entry. Each entry becomes two lines: a label
 * line with the rate, the VAT and 'on' labels, the net amount and the currency, and an amount line
 * with the tax amount and the currency. The tax handling mode is read once at construction, and
 * when it is zero the adapter reports no rows.
 */
package app.handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.files2.Utility;
import app.helper.DbUtility;
import app.settings3.SettingKey;
import text.StringHelper;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class TaxTurnoverAdapter extends BaseAdapter {
    /**
     * Read only in the constructor, so a later change to the setting does not affect an existing
     * adapter.
     */
    public final int taxMode;
    public final LayoutInflater inflater;
    public final ArrayList items = new ArrayList();

    public TaxTurnoverAdapter(ProductsTurnoverActivity activity) {
        this.taxMode = AppUtils.getTaxHandlingMode();
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public boolean isEnabled(int pos)
    {
        // Every row is disabled, so rows cannot be selected or clicked.
        return false;
    }

    @Override
    public int getCount()
    {
        // Mode 0 hides every row by reporting a count of zero, even when items is filled.
        return taxMode != 0 ? items.size() : 0;
    }

    @Override
    public Object getItem(int pos)
    {
        return null;
    }

    @Override
    public long getItemId(int pos)
    {
        return -1L;
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {
        // Reuses a recycled row view when one is supplied and inflates a new one only otherwise.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_statistics_productturnover_tax_listitem, group, false);
        }

        TextView titleText = (TextView) view.findViewById(R.id.listItemText);
        TextView balanceText = (TextView) view.findViewById(R.id.listItemPrice);
        // The cast runs before the mode check, so the entry must be a TaxSummary even when the
        // mode is 0.
        TaxSummary item = (TaxSummary) items.get(pos);
        if (taxMode == 0) {
            titleText.setText("");
            balanceText.setText("");
            return view;
        }

        StringBuilder s = new StringBuilder();
        // The rate uses the up-to-two-decimals format, while both amounts use the fixed
        // two-decimal format.
        s.append(Utility.formatRounded(item.taxRate, 2, Utility.upToTwoDecimalsFormat)).append("% ");
        // Each resource label is followed by a space, so the labels stay separated from the rate
        // and the net amount.
        StringHelper.appendResource(DbUtility.resources, R.string.lbl_VAT, s, " ");
        StringHelper.appendResource(DbUtility.resources, R.string.lbl_on, s, " ");
        s.append(Utility.formatRounded(item.netAmount, 2, Utility.twoDecimalFormat)).append(" ");
        s.append(SettingKey.CURRENCY.getString());
        titleText.setText(s.toString());

        StringBuilder t = new StringBuilder();
        t.append(Utility.formatRounded(item.taxAmount, 2, Utility.twoDecimalFormat)).append(" ");
        t.append(SettingKey.CURRENCY.getString());
        balanceText.setText(t.toString());

        return view;
    }
}
