/*
 * Supplies a fixed, always-active home tile for the product group grid, using the same medium grey
 * as BackCategory and a text color derived from it. MainItemClickListener checks for this class
 * and switches both the selected and the current group to group -1.
 */
package app.cashbox.ui;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.brideto.cashbox.view.main.MainActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.helper.DbUtility;
import app.model.tse.UIUtility;
import app.product.ProductGroup;

public final class HomeCategory extends ProductGroup {
    @ColorInt
    public final int backgroundColor;
    @ColorInt
    public final int contrastColor;

    public final Drawable icon;

    public HomeCategory(@NonNull MainActivity activity) {
        super(-992L);

        backgroundColor = UIUtility.getColorSafe(activity, R.color.my_grey4_medium);
        // Derived from the background, so changing the grey resource also changes the text color.
        contrastColor = UIUtility.getTextColorForBackground(backgroundColor);

        this.icon = UIUtility.getDrawableSafe(activity, R.drawable.home);
    }

    @Override
    public int getBgColor() {
        return backgroundColor;
    }

    @Override
    public int getTextColor() {
        return contrastColor;
    }

    @Override
    public ItemStatus getStatus() {
        return ItemStatus.ACTIVE;
    }

    @Override
    public String getText() {
        return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_home);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
