/*
 * Pseudo customer group for favourites, built with the group id argument -1. It takes its label,
 * grey background and white text colors from resources, and always reports itself active, so the
 * group grid neither hides it nor strikes it through. The customer grid recognizes it by type to
 * show rated customers.
 */
package app.pelsavio;

import app.async.ItemStatus;
import app.customer.CustomerGroup;
import app.model.tse.UIUtility;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.pepperm.cashbox.demo.R;

public final class FavoritesGroup extends CustomerGroup {
    public final String label;
    public final int backgroundColor;
    public final int textColor2;

    @Override
    public final String getText() {
        return this.label;
    }

    @Override
    public final int getBgColorValue() {
        return this.backgroundColor;
    }

    @Override
    public final ItemStatus getStatus() {
        return ItemStatus.ACTIVE;
    }

    @Override
    public final int getTextColorValue() {
        return this.textColor2;
    }

    public FavoritesGroup(PelsaVioActivity activity) {
        super(-1L);
        this.label = activity.getString(R.string.lbl_favorites);
        this.backgroundColor = UIUtility.getColorSafe(activity, R.color.my_grey4_medium);
        this.textColor2 = UIUtility.getColorSafe(activity, R.color.my_white);
    }
}
