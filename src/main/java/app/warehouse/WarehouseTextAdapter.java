/*
 * Text-only adapter for balances. getView returns an indented, padded row and getUnpaddedView a
 * plain, unindented one. Both go through createItemView, which builds or reuses a single-line
 * TextView and strikes through inactive items. Callers must set activity and items, plus the
 * static padding, textSize and textColor, before any view is requested; the static fields are
 * shared by every instance.
 */
package app.warehouse;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import text.util.StringUtils;

import app.async.ItemStatus;
import app.notification.ZeroPaddingAdapter;
import app.receipt.Balance;

import com.brideto.cashbox.view.warehouses.WarehouseActivity;

import java.util.ArrayList;

public final class WarehouseTextAdapter extends ZeroPaddingAdapter {
    public static int padding;
    public static int textSize;
    public static int textColor;
    public WarehouseActivity activity;
    public ArrayList<Balance> items;

    @Override
    public View getUnpaddedView(int position, ViewGroup parent) {
        return createItemView(position, null, false);
    }

    public TextView createItemView(int position, View viewParameter, boolean addMargins) {
        TextView view;
        // Size, color and single-line setup happen only for new views; a reused view keeps the
        // settings it already had.
        if (viewParameter == null) {
            view = new TextView(activity);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setTextColor(textColor);
            view.setSingleLine();
            view.setMaxLines(1);
        } else {
            view = (TextView) viewParameter;
        }

        Balance item = items.get(position);

        /*
		 * übergeordnete Elemente finden
		 */
        String prefix = "";

        if (addMargins) {
            int level = 0;
            Balance curBalance = item;
            // Adds ten spaces per ancestor. If 99 ancestors are walked without reaching parentId
            // -1L, the prefix is reset to empty and the walk ends.
            while (level < 100) {
                if (level == 99) {
                    prefix = "";
                    break;
                }
                if(curBalance.parentId != -1L)
                {
                    prefix = StringUtils.concat(prefix, "          ");
                    curBalance = Balance.findById(curBalance.parentId);
                    level++;
                }
                else
                {
                    break;
                }
            }
        }

        view.setText(StringUtils.newBuilder(prefix).append(item.text).toString());

        // Both branches set the flag explicitly, so a view recycled from an inactive item loses
        // its strike-through.
        if (item.status == ItemStatus.ACTIVE) {
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View viewParameter, ViewGroup parent) {
        TextView view = createItemView(position, viewParameter, true);

        // Padding is applied only here, which keeps the rows from getUnpaddedView unpadded.
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
