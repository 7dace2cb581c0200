/*
 * Supplies a fixed, always-active tile for the product group grid that carries a back label and
 * icon. Colors and icon are read once from resources in the constructor and returned unchanged by
 * the getters, while the label is resolved again on every getText call. MainItemClickListener
 * recognises this tile by its class, not by its id.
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

public final class BackCategory extends ProductGroup {
    @ColorInt
    public final int backgroundColor;
    @ColorInt
    public final int contrastColor;

    public final Drawable icon;

    public BackCategory(@NonNull MainActivity activity) {
        // Each built-in tile passes its own fixed negative id; the other tiles here use -990, -991
        // and -992.
        super(-993L);

        backgroundColor = UIUtility.getColorSafe(activity, R.color.my_grey4_medium);
        contrastColor = UIUtility.getTextColorForBackground(backgroundColor);

        this.icon = UIUtility.getDrawableSafe(activity, R.drawable.back);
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
        return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_back);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
