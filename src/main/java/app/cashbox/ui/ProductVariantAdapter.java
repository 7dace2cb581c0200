/*
 * Fills a grid with one cell per variant of a receipt position's product. Each cell shows a toggle
 * button with the variant name. Depending on licence and settings, it may also show a tinted
 * colour layer, a price line, and minus and plus buttons. Clicks go to three shared
 * ProductTagClickListener instances, which read the variant back from the button's tag and pass it
 * to clickHandler. Checked state comes from selected, indexed by the same position as variants.
 */
package app.cashbox.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.BitSet;

import aavax.xml.stream.a_2;
import app.files2.Utility;
import app.product.Product;
import app.product.ProductVariant;
import app.receipt.ReceiptPosition;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

public final class ProductVariantAdapter extends BaseAdapter {
    public final int buttonHeight;
    public final String currencySuffix;
    public final int descriptionTextSize;
    public final boolean enabled;
    public final boolean showColorLayer;
    public final ArrayList variants;

    public final PosDetailDiscountListener clickHandler;
    public final BitSet selected;
    /**
     * One listener per button role is shared by all cells; the tag set in getView tells them which
     * variant was tapped.
     */
    public final ProductTagClickListener toggleListener;
    public final ProductTagClickListener minusListener;
    public final ProductTagClickListener plusListener;

    public ProductVariantAdapter(ReceiptPosition receiptPosition, String currencySuffix, boolean enabled, PosDetailDiscountListener clickHandler) {
        super();
        this.toggleListener = new ProductTagClickListener(this, 0);
        this.minusListener = new ProductTagClickListener(this, 1);
        this.plusListener = new ProductTagClickListener(this, 2);
        int licensedProductCount = LicenseManager.getLicensedCount();
        // True only for licensed count 2 or 3 on version 3.4 or later; it also controls the price
        // line and the minus and plus buttons.
        this.showColorLayer = (licensedProductCount == 3 || licensedProductCount == 2) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);
        this.descriptionTextSize = SettingKey.PRODUCT_VARIANT_FONT_SIZE.getInt();
        int height = SettingKey.PRODUCT_VARIANT_BUTTON_HEIGHT.getInt();
        this.buttonHeight = height;
        variants = Product.getById(receiptPosition.productId).getVariantList();
        // All bits start clear, so no toggle is checked until bits are set.
        selected = new BitSet(variants.size());
        this.currencySuffix = currencySuffix;
        this.enabled = enabled;
        this.clickHandler = clickHandler;
    }

    @Override
    public int getCount() {
        return variants.size();
    }

    @Override
    public Object getItem(int position) {
        return variants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id -1.
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View productVariantButtonInflated;
        // Height is set only on newly inflated cells; a recycled cell already has it.
        if (view != null) {
            productVariantButtonInflated = view;
        } else {
            productVariantButtonInflated = a_2.b(viewGroup, R.layout.fragment_main_productvariant_griditem, viewGroup, false);
            ViewGroup.LayoutParams layoutParams2 = productVariantButtonInflated.getLayoutParams();
            layoutParams2.height = buttonHeight;
            productVariantButtonInflated.setLayoutParams(layoutParams2);
        }

        ToggleButtonWithScaledImage toggleButton = productVariantButtonInflated.findViewById(R.id.toggleBtn);
        View backgroundView = productVariantButtonInflated.findViewById(R.id.colorLayer);
        TextView textView = productVariantButtonInflated.findViewById(R.id.descriptionTextView);
        TextView textView2 = productVariantButtonInflated.findViewById(R.id.priceTextView);
        textView.setTextSize(descriptionTextSize);
        View minusButton = productVariantButtonInflated.findViewById(R.id.minusBtn);
        View plusButton = productVariantButtonInflated.findViewById(R.id.plusBtn);
        View minusIcon = productVariantButtonInflated.findViewById(R.id.minusIcon);
        View plusIcon = productVariantButtonInflated.findViewById(R.id.plusIcon);

        ProductVariant productVariant = (ProductVariant) variants.get(i);

        if (showColorLayer) {
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.setBackgroundColor(ColorPickerPanelView.resolveColor(productVariant.getColor()));
            // Alpha 90 out of 255 leaves the variant colour translucent over the cell.
            backgroundView.getBackground().setAlpha(90);
        } else {
            backgroundView.setVisibility(View.GONE);
        }

        textView.setText(Utility.replaceNewlinesWithSpace(productVariant.getName()));
        // The price is hidden when it is zero, when showColorLayer is off, or when the price
        // setting is off; the description may then use two lines. When the price shows, the
        // description is held to one line.
        if (productVariant.price == 0.0d || !showColorLayer || !SettingKey.SHOW_PRODUCT_VARIANT_PRICE.getBoolean()) {
            textView2.setVisibility(View.GONE);
            textView.setMaxLines(2);
        } else {
            textView2.setVisibility(View.VISIBLE);
            // Price text is the formatRounded result, a space and currencySuffix. Unit 2 in
            // setTextSize is sp, three below the description size, so a size of 14 gives 11 sp.
            textView2.setText(Utility.formatRounded(productVariant.price, 6, Utility.trailingZeroFormat) + " " + currencySuffix);
            textView2.setTextSize(2, descriptionTextSize - 3);
            textView.setMaxLines(1);
        }

        toggleButton.setEnabled(enabled);
        toggleButton.setOnClickListener(toggleListener);
        toggleButton.setTag(productVariant);
        // Checked state is set again from selected on every bind, so a recycled cell never keeps
        // another variant's state.
        toggleButton.setChecked(selected.get(i));

        // Minus and plus appear only for exempt variants when showColorLayer and enabled both
        // hold. Visibility is set in both branches because cells are recycled.
        if (productVariant.exempt && showColorLayer && this.enabled) {
            minusButton.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.VISIBLE);
            minusIcon.setVisibility(View.VISIBLE);
            plusIcon.setVisibility(View.VISIBLE);
            minusButton.setOnClickListener(minusListener);
            plusButton.setOnClickListener(plusListener);
            minusButton.setTag(productVariant);
            plusButton.setTag(productVariant);
        } else {
            minusButton.setVisibility(View.GONE);
            plusButton.setVisibility(View.GONE);
            minusIcon.setVisibility(View.GONE);
            plusIcon.setVisibility(View.GONE);
        }
        return productVariantButtonInflated;
    }
}
