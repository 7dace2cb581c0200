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

/**
 * Synthetic group with fixed id -994 for the products rated low (the second sellers). It has the
 * colour of the favorites groups and the favorites icon, and uses its own label. It is always ACTIVE.
 */
public final class SecondSellerCategory extends ProductGroup {
    @ColorInt
    public final int backgroundColor;
    @ColorInt
    public final int contrastColor;

    public final Drawable icon;

    public SecondSellerCategory(@NonNull MainActivity activity) {
        super(-994L);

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
        return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_secondSellers);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
