/*
 * Routes taps on a product variant cell to the detail screen's discount handler. The tapped
 * variant is read from the view's tag, and the mode set at construction picks the action. Mode 0
 * toggles, mode 1 always calls applyDiscountPosition, and any other mode always calls
 * updateVariantPosition. Every mode first saves the edited fields into the receipt item state,
 * then refreshes the fields and, while the scale runs, the weighing product.
 */
package app.cashbox.ui;

import android.view.View;

import com.brideto.cashbox.view.main.PosDetailProductActivity;

import app.product.ProductVariant;
import app.receipt.position.ReceiptPositionProcedures;
import app.scale.ScaleServiceHolder;

public final class ProductTagClickListener implements View.OnClickListener {
    /**
     * Fixed for the listener's lifetime; ProductVariantAdapter uses 0 for the toggle, 1 for minus
     * and 2 for plus.
     */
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
                // A view without a variant tag is ignored.
                if (productVariant != null) {
                    PosDetailDiscountListener handler = adapter.clickHandler;
                    PosDetailProductActivity activity = handler.activity;
                    PosReceiptItem state = activity.receiptPosState;
                    // Saving first means the variant change and the refresh after it work on the
                    // user's current entries.
                    activity.saveEditedFields(state);
                    if (ReceiptPositionProcedures.containsVariant(state.position, productVariant)) {
                        // A variant already on the position whose position field is not -1 is left
                        // unchanged.
                        if (productVariant.position == -1) {
                            handler.applyDiscountPosition(state, productVariant);
                        }
                    } else {
                        handler.updateVariantPosition(state, productVariant);
                    }
                    activity.refreshFieldViews(state);
                    // The weighing product is only updated while the scale service is running.
                    if (ScaleServiceHolder.INSTANCE.isScaleRunning()) {
                        activity.updateWeighingProduct(state);
                    }
                }
                return;
            }
            case 1: {
                ProductVariant productVariant = (ProductVariant) view.getTag();
                if (productVariant != null) {
                    PosDetailDiscountListener handler = adapter.clickHandler;
                    PosDetailProductActivity activity = handler.activity;
                    PosReceiptItem state = activity.receiptPosState;
                    activity.saveEditedFields(state);
                    // Unlike mode 0, this runs whether or not the variant is already on the
                    // position.
                    handler.applyDiscountPosition(state, productVariant);
                    activity.refreshFieldViews(state);
                    if (ScaleServiceHolder.INSTANCE.isScaleRunning()) {
                        activity.updateWeighingProduct(state);
                    }
                }
                return;
            }
            default: {
                ProductVariant productVariant = (ProductVariant) view.getTag();
                if (productVariant != null) {
                    PosDetailDiscountListener handler = adapter.clickHandler;
                    PosDetailProductActivity activity = handler.activity;
                    PosReceiptItem state = activity.receiptPosState;
                    activity.saveEditedFields(state);
                    // Runs without checking whether the variant is already on the position, so any
                    // mode other than 0 and 1 acts like this.
                    handler.updateVariantPosition(state, productVariant);
                    activity.refreshFieldViews(state);
                    if (ScaleServiceHolder.INSTANCE.isScaleRunning()) {
                        activity.updateWeighingProduct(state);
                    }
                }
                return;
            }
        }
    }
}
