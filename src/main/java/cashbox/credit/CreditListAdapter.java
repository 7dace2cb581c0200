/*
 * Shows credit entries (a balance plus a summed amount) as list rows. Each row shows the customer
 * label, the balance text when there is any, the total amount with the currency setting, and one
 * line per balance position with a non-zero amount. The caller fills inflater and entries before
 * the list is drawn.
 */
package cashbox.credit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.customer.Customer;
import app.files2.Utility;
import app.product.Product;
import app.receipt.BalancePosition;
import app.report.timerecords.ItemAmount2;
import app.settings3.SettingKey;

import java.util.ArrayList;

public final class CreditListAdapter extends BaseAdapter
{
    public LayoutInflater inflater;
    public ArrayList<ItemAmount2> entries;

    @Override
    public final int getCount() {
        // A null entries list counts as empty, so the list can be attached before any data has
        // been loaded.
        if(entries == null)
            return 0;
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the id of the entry's balance, not the row's position.
        return entries.get(position).item.id;
    }

    @Override
    public final View getView (final int position, View convertView, final ViewGroup parent)
    {
        // Recycled rows are reused as they are, so every view set below must be set on each call,
        // including the hidden ones.
        if(convertView == null)
            convertView = inflater.inflate(R.layout.fragment_statistics_creditoverview_listitem, parent, false);

        TextView headerText = convertView.findViewById(R.id.headerText);
        TextView balanceText = convertView.findViewById(R.id.balanceText);
        TextView validToText = convertView.findViewById(R.id.validToText);
        TextView posText = convertView.findViewById(R.id.posText);
        TextView amountText = convertView.findViewById(R.id.amount);
        TextView currencyText = convertView.findViewById(R.id.currency);

        ItemAmount2 entry = entries.get(position);
        headerText.setText(Customer.getById(entry.item.customerId).getLabel());
        // The balance text row is collapsed when the text is empty, so an empty line takes no
        // space.
        if(entry.item.text.length() > 0){
            balanceText.setText(entry.item.text);
            balanceText.setVisibility(View.VISIBLE);
        }
        else
            balanceText.setVisibility(View.GONE);

        amountText.setText(Utility.formatRounded(entry.amount, 2, Utility.twoDecimalFormat));
        currencyText.setText(SettingKey.CURRENCY.getValue());
        // The valid-to field is always hidden in this list.
        validToText.setVisibility(View.GONE);


        ArrayList<BalancePosition> balancePositions = entry.item.getLines();
        StringBuilder stringBuilder = new StringBuilder();
        // Builds one text line per position: product short text, three spaces, a plus sign for
        // positive amounts, the amount rounded to two decimals, a space and the currency.
        // Positions that total exactly 0.0 are skipped.
        for(BalancePosition balancePosition : balancePositions){

            double amount = balancePosition.getTotalAmount();
            if(amount == 0.0)
                continue;

            // The separator goes only between lines, so the text has no leading or trailing
            // newline.
            if(stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }
            stringBuilder.append(Product.getById(balancePosition.productId).textShort);
            stringBuilder.append("   ");
            if(amount > 0.0)
                stringBuilder.append("+");
            if(amount == 0.0)
                stringBuilder.append(" ");

            stringBuilder.append(Utility.formatRounded(amount, 2, Utility.twoDecimalFormat));
            stringBuilder.append(" ");
            stringBuilder.append(SettingKey.CURRENCY.getValue());
        }

        posText.setText(stringBuilder.toString());
        return convertView;
    }
}
