/*
 * Shows the static PriceLevel.levels array in a ListView. Each row has the level's name, a
 * favorite icon on the default level, strike-through for levels that are not active and grey text
 * for invisible ones. The edit button appears only on the row whose item is selectedPriceLevel.
 * Every row shares one click handler and carries its level in the button tag.
 */
package app.settings4;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import aavax.xml.stream.a_2;
import app.async.ItemStatus;
import app.model.tse.UIUtility;
import app.product.PriceLevel;
import app.timerecord.ViewClickHandler;

public final class PriceLevelAdapter extends BaseAdapter {
    public final ViewClickHandler editClickListener = new ViewClickHandler(15, this);
    public PriceLevel selectedPriceLevel = null;

    @Override
    public int getCount() {
        // The static array is read on every call, so the list follows changes to it without a
        // local copy.
        return PriceLevel.levels.length;
    }

    @Override
    public Object getItem(int position) {
        return PriceLevel.levels[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = a_2.b(parent, R.layout.fragment_product_pricelevel_listitem, parent, false);
        }
        TextView priceLayerNameView = convertView.findViewById(R.id.priceLayerNameView);
        View btnBox = convertView.findViewById(R.id.btnBox);
        ButtonWithScaledImage editBtn = convertView.findViewById(R.id.editBtn);
        ImageView favoriteImage = convertView.findViewById(R.id.favoriteImage);

        PriceLevel item = PriceLevel.levels[position];
        priceLayerNameView.setText(item.getName());

        // The default is matched by level number, not by instance.
        if (item.level == PriceLevel.getDefault().level) {
            favoriteImage.setVisibility(View.VISIBLE);
        } else {
            favoriteImage.setVisibility(View.GONE);
        }

        if (item.status == ItemStatus.ACTIVE) {
            priceLayerNameView.setPaintFlags(priceLayerNameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            priceLayerNameView.setPaintFlags(priceLayerNameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // INVISIBLE levels get grey text on top of the strike-through that every non-active level
        // receives.
        if (item.status == ItemStatus.INVISIBLE) {
            priceLayerNameView.setTextColor(UIUtility.getColorSafe(parent.getContext(), R.color.my_grey4_medium));
        }
        editBtn.setTag(item);

        // Selecting the row also selects its children, so the edit button is reset to unselected.
        // The button box stays INVISIBLE rather than GONE, so it keeps its space on rows that are
        // not selected.
        if (item == selectedPriceLevel) {
            btnBox.setVisibility(View.VISIBLE);
            convertView.setSelected(true);
            editBtn.setSelected(false);
        } else {
            btnBox.setVisibility(View.INVISIBLE);
            convertView.setSelected(false);
        }

        editBtn.setOnClickListener(editClickListener);
        return convertView;
    }
}
