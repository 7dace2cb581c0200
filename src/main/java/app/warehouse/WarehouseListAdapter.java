/*
 * Lists type-1 balances for the warehouse screen, sorted and optionally narrowed by a search term
 * when constructed. Each row is indented by the item's depth in its parent chain, styled by its
 * status, and shows an image and a rating when present. The list is built and filtered once in the
 * constructor, and getView only reads it. Pixel sizes and the background color are read from the
 * activity once and reused for every row.
 */
package app.warehouse;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import text.util.StringUtils;

import app.customer.CustomerGroupComparator;
import app.db.CommonUtils;
import app.files2.ImageHelper;
import app.model.tse.UIUtility;
import app.receipt.Balance;

import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

@SuppressWarnings("WeakerAccess")
public final class WarehouseListAdapter extends BaseAdapter {

    /**
     * Callers share this list, and the positions passed to getItem, getItemId and getView index
     * into it.
     */
    public final ArrayList<Balance> items;
    private final int imageSize;
    private final int detailMargin;
    private final int indentStep;
    private final int backgroundColor;

    public WarehouseListAdapter(WarehouseActivity activity,String search) {
        this.imageSize = UIUtility.dpToPxWithContext(activity, 50);
        this.detailMargin = UIUtility.getThemeDimensionPixelSize(activity, R.attr.listviewDetailScreenDistance);
        this.indentStep = UIUtility.dpToPxWithContext(activity, 20);
        this.backgroundColor = UIUtility.getThemeColor(activity, R.attr.listItemBackgroundColor);

        items = Balance.findByType(1);
        // Sorting happens before filtering; Iterator.remove below drops non-matches in place and
        // keeps the sorted order.
        Collections.sort(this.items, new CustomerGroupComparator(6));
        // A null or empty search keeps every balance.
        if (search != null && search.length()>0) {

            String sc = search.toLowerCase();
            Iterator<Balance> i = items.iterator();
            while (i.hasNext()) {
                final Balance balance = i.next();
                // Case-insensitive match: the item is kept if its text contains the term, its
                // number starts with it, or any later line of the number starts with it. For
                // example, number "ab12\ncd34" with search "CD" matches through "\ncd".
                if(!balance.text.toLowerCase().contains(sc) && !balance.number.toLowerCase().startsWith(sc) && !balance.number.toLowerCase().contains("\n" + sc))
                {
                    i.remove();
                }
            }
        }
    }


    public int getCount() {
        return items.size();
    }

    public Object getItem(final int position) {
        return items.get(position);
    }

    public long getItemId(final int position) {
        final Balance balance = items.get(position);
        return balance.id;
    }

    public View getView(final int position, final View viewParameter, final ViewGroup parent) {
        View view = viewParameter;
        // Inflates only when no recycled view is passed in; every field below is set again on each
        // call, so reused rows carry no stale values.
        if(view == null) {
            view = StringUtils.inflate(parent, R.layout.fragment_warehouse_listitem, parent, false);
        }

        final View boxView = view.findViewById(R.id.boxView);
        final ImageView imageView = view.findViewById(R.id.imageView);
        final TextView itemText = view.findViewById(R.id.itemText);
        final RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        final View diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);

        final Balance item = items.get(position);

        view.setBackground(UIUtility.createStateDrawable(parent.getContext(), backgroundColor, 255, 0, true, detailMargin));

        /*
		 * Alle übergeordneten Elemente finden
		 */
        String textPrefix = "";
        int depth = 0;
        int indentLevel = 0;
        Balance curBalance = item;
        // Walks up parent ids, adding indentStep per ancestor. For an item with two ancestors,
        // depths 0 and 1 each find a parent, so the indent becomes 2 × indentStep; at depth 2
        // parentId is -1L and the walk stops. The cap of 99 steps ends the walk even if the chain
        // never reaches -1L, and marks the row with "!!! " and no indent.
        while (depth < 100) {
            if (depth == 99) {
                textPrefix = "!!! ";
                indentLevel = 0;
                break;
            }
            if(curBalance.parentId != -1L)
            {
                indentLevel += indentStep;
                curBalance = Balance.findById(curBalance.parentId);
                depth++;
            }
            else
            {
                break;
            }
        }

        /*
		 * Einrückung setzen
		 */
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) boxView.getLayoutParams();
        layoutParams.leftMargin = indentLevel;
        boxView.setLayoutParams(layoutParams);

        itemText.setText(textPrefix + item.text);

        // update some colors
        itemText.setTextColor(UIUtility.getTextColorForBackground(this.backgroundColor));

        // Chooses by ordinal: 2 passes 100 and shows the stroke view, 1 passes 255 and shows it,
        // and every other value passes 255 and hides it.
        switch(item.status.ordinal()){
            case 2 :
                CommonUtils.applyEnabledStyle(itemText, 100, diagonalStrokeView, View.VISIBLE);
                break;
            case 1 :
                CommonUtils.applyEnabledStyle(itemText, 255, diagonalStrokeView, View.VISIBLE);
                break;
            default:
                CommonUtils.applyEnabledStyle(itemText, 255, diagonalStrokeView, View.GONE);
        }

        String imagePath = item.imagePath != null?item.imagePath:"";

        // A null or empty path hides the image view; otherwise the bitmap is loaded as an
        // imageSize square.
        if (imagePath.length() > 0) {
            Bitmap bitmap = ImageHelper.loadImage(parent.getContext(), imagePath, this.imageSize, this.imageSize, true);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            if (ImageHelper.isBlackAndWhite(bitmap)) {
                // bei reinen Strichzeichnungen (schwarz/weiß), die Farbe an die Textfarbe anpassen
                imageView.getDrawable().setTint(itemText.getCurrentTextColor());
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

        } else {
            imageView.setVisibility(View.GONE);
        }

        if (item.rating > 0) {
            ratingBar.setVisibility(View.VISIBLE);
            // Disabled so the bar only displays the rating; a rating of zero or less hides the
            // bar.
            ratingBar.setEnabled(false);
            ratingBar.setRating(item.rating);
        } else {
            ratingBar.setVisibility(View.GONE);
        }

        return view;
    }



}
