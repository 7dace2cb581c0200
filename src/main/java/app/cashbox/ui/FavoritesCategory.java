/*
 * Supplies a fixed, always-active favorites tile for the product group grid, with a light grey
 * background and a text color chosen to contrast with it. Color and icon are fetched once in the
 * constructor, and the label is resolved from resources on each getText call.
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

public final class FavoritesCategory extends ProductGroup {
    @ColorInt
    public final int backgroundColor;
    @ColorInt
    public final int contrastColor;

    public final Drawable icon;

    public FavoritesCategory(@NonNull MainActivity activity) {
        // Shares its color and icon with FavoritesTopCategory, so only this id and the label
        // string set the two apart.
        super(-991L);

        backgroundColor = UIUtility.getColorSafe(activity, R.color.my_grey6_light);
        contrastColor = UIUtility.getTextColorForBackground(backgroundColor);

        this.icon = UIUtility.getDrawableSafe(activity, R.drawable.favorite);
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
        return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_favorites);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
