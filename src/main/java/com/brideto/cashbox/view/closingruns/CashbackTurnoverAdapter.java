/*
 * Lets ArrayAdapter inflate and recycle the platform two-line rows, then overwrites both lines and
 * the fading for each position.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the cashback transmission list: customer number and name, then the gross amount and the
 * provision percentage. Turnovers already transmitted are shown faded.
 */
public class CashbackTurnoverAdapter extends ArrayAdapter<CashbackTransmitActivity.CashbackTurnover> {

    public CashbackTurnoverAdapter(Context context, List<CashbackTransmitActivity.CashbackTurnover> turnovers) {
        // Naming text1 lets the base class bind and recycle rows; getView then replaces the text
        // it puts there.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, turnovers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CashbackTransmitActivity.CashbackTurnover turnover = getItem(position);
        TextView line1 = (TextView) view.findViewById(android.R.id.text1);
        TextView line2 = (TextView) view.findViewById(android.R.id.text2);
        line1.setText(turnover.customerNumber + "  " + turnover.customerName);
        // The decimal separator follows the device locale; e.g. 12.5 and 3 read "12.50  (3.00 %)"
        // under an English locale.
        line2.setText(String.format(Locale.getDefault(), "%.2f  (%.2f %%)", turnover.amountGross, turnover.provisionPercentage));
        // Alpha is set on every bind because a recycled row may still carry another turnover's
        // fading.
        view.setAlpha(turnover.transmitted ? 0.5f : 1.0f);
        return view;
    }
}
