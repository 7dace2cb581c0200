/*
 * Shows a list of String[] rows as a text table. Each row becomes a horizontal strip of
 * single-line TextViews, one per column, and each cell's width is the column's width in characters
 * times the pixel width of "w". EditDialog.bindKeyAdapter sets the fields directly. charWidth is
 * measured once from the first cell drawn and then reused, and row 0 is drawn bold as the header.
 */
package app.dialogs2;

import app.settings3.SettingKey;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class TableAdapter extends BaseAdapter {
   public int columnCount;
   public ArrayList rows = null;
   public int[] columnWidths = null;
   public Context context = null;
   public int charWidth = 0;

   @Override
   public final int getCount() {
      // A null row list counts as empty.
      return this.rows == null ? 0 : this.rows.size();
   }

   @Override
   public final Object getItem(int position) {
      return this.rows.get(position);
   }

   @Override
   public final long getItemId(int position) {
      // Rows have no stable ids, so every position reports -1.
      return -1L;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout layout;
      int columns = this.columnCount;
      Context ctx = this.context;

      // A recycled view is reused as is, so it must have been built with the same column count.
      if (convertView == null) {
         layout = new LinearLayout(ctx);
         layout.setOrientation(LinearLayout.HORIZONTAL);
         for (int col = 0; col < columns; col++) {
            TextView tv = new TextView(ctx);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextSize(SettingKey.ACCOUNTING_SIMULATION_TEXTSIZE.getFloatValue());
            layout.addView(tv);
         }
      } else {
         layout = (LinearLayout)convertView;
      }

      // Each row must be a String[] with at least columnCount entries; null cells show as empty
      // text.
      String[] rowData = (String[])this.rows.get(position);

      for (int col = 0; col < columns; col++) {
         TextView cell = (TextView)layout.getChildAt(col);
         if (cell != null) {
            // column widths are counted in characters, measured by the width of "w"
            if (this.charWidth <= 0) {
               this.charWidth = (int)cell.getPaint().measureText("w");
            }

            // For example, a 15-character column with "w" measuring 12 px gets 180 px.
            cell.getLayoutParams().width = this.columnWidths[col] * this.charWidth;
            String text = rowData[col];
            if (text != null) {
               cell.setText(text);
            } else {
               cell.setText("");
            }

            // the first row is the header
            if (position == 0) {
               cell.setTypeface(null, Typeface.BOLD);
            } else {
               // Normal weight is set explicitly because a recycled header strip can be reused for
               // a data row.
               cell.setTypeface(null, Typeface.NORMAL);
            }
         }
      }

      return layout;
   }
}
