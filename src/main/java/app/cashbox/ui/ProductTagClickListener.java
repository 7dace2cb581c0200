package app.cashbox.ui;

import android.view.View;

import com.brideto.cashbox.view.main.PosDetailProductActivity;

import app.product.ProductVariant;
import app.receipt.position.ReceiptPositionProcedures;
import app.scale.ScaleServiceHolder;

/**
 * One class serves three buttons: mode 0 toggles, mode 1 removes, and any other mode adds a
 * variant.
 */
public final class ProductTagClickListener implements View.OnClickListener {
    public final int mode;

    public final ProductVariantAdapter adapter;

    public ProductTagClickListener(ProductVariantAdapter productVariantAdapter, int i) {
        this.mode = i;
        this.adapter = productVariantAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // toggle: add the variant, or remove it if it is already added and its variantGroupId is -1
                ProductVariant productVariant = (ProductVariant) view.getTag();
                // A view without a variant tag ignores the click.
                if (productVariant != null) {
                    PosDetailDiscountListener handler = adapter.clickHandler;
                    PosDetailProductActivity activity = handler.activity;
                    PosDetailState state = activity.detailState;
                    // The current input is written into the state before the variant changes, and
                    // refreshViews then redraws from that state.
                    activity.storeInput(state);
                    if (ReceiptPositionProcedures.containsVariant(state.position, productVariant)) {
                        // A variant with a variantGroupId other than -1 is never removed by
                        // toggling; the click then only refreshes.
                        if (productVariant.variantGroupId == -1) {
                            handler.removeVariant(state, productVariant);
                        }
                    } else {
                        handler.addVariant(state, productVariant);
                    }
                    activity.refreshViews(state);
                    // The scale display is refreshed only while the scale service is running.
                    if (ScaleServiceHolder.scaleService.isScaleRunning()) {
                        activity.refreshScale(state);
                    }
                }
                return;
            }
            case 1: {
                ProductVariant productVariant = (ProductVariant) view.getTag();
                if (productVariant != null) {
                    PosDetailDiscountListener handler = adapter.clickHandler;
                    PosDetailProductActivity activity = handler.activity;
                    PosDetailState state = activity.detailState;
                    activity.storeInput(state);
                    // Minus removes the variant without the variantGroupId check that toggling
                    // uses.
                    handler.removeVariant(state, productVariant);
                    activity.refreshViews(state);
                    if (ScaleServiceHolder.scaleService.isScaleRunning()) {
                        activity.refreshScale(state);
                    }
                }
                return;
            }
            default: {
                ProductVariant productVariant = (ProductVariant) view.getTag();
                if (productVariant != null) {
                    PosDetailDiscountListener handler = adapter.clickHandler;
                    PosDetailProductActivity activity = handler.activity;
                    PosDetailState state = activity.detailState;
                    activity.storeInput(state);
                    handler.addVariant(state, productVariant);
                    activity.refreshViews(state);
                    if (ScaleServiceHolder.scaleService.isScaleRunning()) {
                        activity.refreshScale(state);
                    }
                }
                return;
            }
        }
    }
}
