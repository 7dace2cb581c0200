/*
 * Turns the product groups into single-line text rows for an adapter view. The groups are loaded
 * and sorted once in the constructor with the ProductGroup.pool comparator, then kept in items.
 * Both getView and getUnpaddedView build rows through createItemView. getView indents each group
 * by its depth and pads it; getUnpaddedView builds a fresh row with no indent and no padding.
 */
package app.products.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.product.ProductGroup;

import java.util.List;

public final class CategoryAdapter extends ZeroPaddingAdapter {
	public final int padding;
	public final int textSize;
	public final int textColor;

	public final List items;

	public CategoryAdapter(Context context) {
		super();
		
		// Theme text size, text color and a 10 dp padding are read once here, so later theme
		// changes do not reach this adapter.
		this.padding = UIUtility.dpToPxWithContext(context, 10);
		this.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
		this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
		List allItems = ProductGroup.getAll();
        allItems.sort(ProductGroup.pool);
		this.items = allItems;
	}


    /**
     * Linear search that returns the list position of the first group with the given id, or -1
     * when no group has that id or the list is empty.
     */
    public final int indexOfId(final long id) {
        int index = -1;
        for (Object item : items) {
            index++;
            if (((ProductGroup) item).id == id) {
                return index;
            }
        }
        return -1;
    }

	/**
	 * Lädt den Eintrag einer Warengruppe in ein View.
	 */
	public final TextView createItemView(int position, View convertView, ViewGroup parent, boolean withIndentation) {
		TextView retVal;

		// A recycled TextView already has its size, color and line limit, so only its text and
		// strike-through are set again below.
		if ((convertView instanceof TextView)) {
			retVal = (TextView) convertView;
		} else {
		    retVal = new TextView(parent.getContext());
		    retVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			retVal.setTextColor(textColor);
            retVal.setMaxLines(1);
		}

		final ProductGroup item = (ProductGroup) items.get(position);

		StringBuilder prefix = new StringBuilder();
		if (withIndentation) {
		    ProductGroup parentItem = item;
		    // Walks up the parent chain, adding ten spaces per ancestor until it reaches a group
		    // whose parentId is -1. For a group whose parent is top-level, the first pass appends
		    // ten spaces and the second pass stops, giving one level of indent. If 99 steps pass
		    // without reaching -1, the prefix is emptied and the row has no indent, which bounds a
		    // chain that never ends.
		    for (int i=0; i<100; i++) {
                if (i == 99) {
                    prefix.setLength(0);
                    break;
                } else {
                    if (parentItem.parentId == -1) {
                        break;
                    } else {
                        prefix.append("          ");
                        parentItem = ProductGroup.getById(parentItem.parentId);
                    }
                }
            }
        }

		retVal.setText(prefix + item.getText());
		// Strike-through is cleared for active groups and set for every other status; both
		// branches are needed because recycled views keep the flag from their previous row.
		if (item.getStatus() == ItemStatus.ACTIVE) {
		    retVal.setPaintFlags(retVal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );
		} else {
            retVal.setPaintFlags(retVal.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
		}

		return retVal;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public final int getCount() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public final long getItemId(int position) {
		return ((ProductGroup) items.get(position)).id;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
	    TextView retVal = createItemView(position, convertView, parent, true);
		
		// Padding is set on every call, so recycled views get it as well as new ones.
		retVal.setPadding(padding, padding, padding, padding);
		return retVal;
	}
	
	@Override
	public final View getUnpaddedView(int position, ViewGroup parent) {
		// Passing null for convertView forces a new TextView each time, so this row never inherits
		// padding or indentation.
		return createItemView(position, null, parent, false);
	}
}
