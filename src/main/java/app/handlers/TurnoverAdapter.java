/*
 * Fills a list with product turnover rows, one row per ReportRecord in items, and shows a group
 * header above rows that appear in groupStartItems. Before the list is shown, the caller fills
 * items, groupStartItems, inflater and the three maximums, which getView reads on every call to
 * size the horizontal rating bars. The rows carry no item objects or ids and cannot be selected.
 */
package app.handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.files2.Utility;
import app.helper.DbUtility;
import app.report.timerecords.ReportRecord;
import app.settings3.LicenseManager;

import java.util.ArrayList;

public final class TurnoverAdapter extends BaseAdapter {
  /**
   * A row gets a header only when contains, comparing by equals, finds its record in
   * groupStartItems.
   */
  public ArrayList<ReportRecord> items, groupStartItems = new ArrayList<>();
  public LayoutInflater inflater;
  /**
   * Largest quantity, net and gross, used as the full-width reference for the bars; a value of
   * zero or less gives that bar width 0 on every row.
   */
  public double maxQuantity, maxNet, maxGross;

  @Override
  public final long getItemId(int position) {
    return -1;
  }

  @Override
  public final Object getItem(int position) {
    return null;
  }

  @Override
  public final boolean isEnabled(int position) {
    return false;
  }

  @Override
  public final int getCount() {
    // A null items list gives an empty list instead of failing.
    return items == null ? 0 : items.size();
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // Recycled rows are reused as they are, so every header visibility is set on both branches
    // below; otherwise a row could keep a previous row's header.
    if (convertView == null) {
      view = inflater.inflate(R.layout.fragment_statistics_productturnover_listitem, parent, false);
    }

    TextView turnoverProductGroupText = view.findViewById(R.id.turnoverProductGroupText);
    TextView turnoverProductGroupText2 = view.findViewById(R.id.turnoverProductGroupText2);
    TextView turnoverProductText = view.findViewById(R.id.turnoverProductText);
    TextView turnoverQuantity = view.findViewById(R.id.turnoverQuantity);
    View    turnoverQuantityRating = view.findViewById(R.id.turnoverQuantityRating);
    TextView amountNet = view.findViewById(R.id.amountNet);
    TextView amountGross = view.findViewById(R.id.amountGross);
    View    amountNetRating = view.findViewById(R.id.amountNetRating);
    View    amountGrossRating = view.findViewById(R.id.amountGrossRating);
    TextView taxPercentage =  view.findViewById(R.id.taxPercentage);

    ReportRecord rrec = items.get(position);
    if (groupStartItems.contains(rrec)) {
      turnoverProductGroupText.setVisibility(View.VISIBLE);
      turnoverProductGroupText2.setVisibility(View.VISIBLE);
      turnoverProductGroupText.setText(rrec.code);

      double groupNet = 0;
      double groupGross = 0;
      // The header totals add up net and gross over every item that shares the header's id,
      // scanning the whole list for each header. For example, rows with id 3 and net 10.00 and
      // 5.50 give a header net of 15.50.
      for (ReportRecord gRec : items) {
        if (gRec.id == rrec.id) {
          groupNet+=gRec.netAmount;
          groupGross +=gRec.grossAmount;
        }
      }

      turnoverProductGroupText2.setText("(" + Utility.formatRounded(groupNet, 2, Utility.twoDecimalFormat) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashNetLowerCase)
          + ", " + Utility.formatRounded(groupGross, 2, Utility.twoDecimalFormat) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashGrossLowerCase) + ")"
      );
    } else {
      turnoverProductGroupText.setVisibility(View.GONE);
      turnoverProductGroupText2.setVisibility(View.GONE);
    }

    turnoverProductText.setText(rrec.label);
    turnoverQuantity.setText(Utility.formatRounded(rrec.quantity, 6, Utility.upToSixDecimalsFormat) + " " + rrec.description);
    amountNet.setText(Utility.formatRounded(rrec.netAmount, 2, Utility.twoDecimalFormat));
    amountGross.setText(Utility.formatRounded(rrec.grossAmount, 2, Utility.twoDecimalFormat));
    // taxAmount is shown as a percentage with up to two decimals.
    taxPercentage.setText(Utility.formatRounded(rrec.taxAmount, 2, Utility.upToTwoDecimalsFormat) + "%");

    // The net amount, its bar and the tax percentage are shown only when the licensed count is
    // exactly 2.
    if (LicenseManager.getLicensedCount() == 2) {
      amountNet.setVisibility((View.VISIBLE));
      amountNetRating.setVisibility((View.VISIBLE));
      taxPercentage.setVisibility(View.VISIBLE);
    } else {
      amountNet.setVisibility((View.GONE));
      amountNetRating.setVisibility((View.GONE));
      taxPercentage.setVisibility(View.GONE);
    }

    // Bars scale to 70 at the maximum and are truncated to an int: a quantity of 5 against a
    // maximum of 8 gives 5 / 8 × 70 = 43.75, so 43. A value of zero or less gives width 0.
    if (rrec.quantity > 0 && maxQuantity > 0) {
      turnoverQuantityRating.getLayoutParams().width = (int) (rrec.quantity / maxQuantity * 70);
    } else {
      turnoverQuantityRating.getLayoutParams().width = 0;
    }

    if (rrec.netAmount > 0 && maxNet > 0) {
      amountNetRating.getLayoutParams().width = (int) (rrec.netAmount / maxNet * 70);
    } else {
      amountNetRating.getLayoutParams().width = 0;
    }

    if (rrec.grossAmount > 0 && maxGross > 0) {
      amountGrossRating.getLayoutParams().width = (int) (rrec.grossAmount / maxGross * 70);
    } else {
      amountGrossRating.getLayoutParams().width = 0;
    }

    return view;
  }
}
