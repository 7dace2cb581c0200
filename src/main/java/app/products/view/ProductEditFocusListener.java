package app.products.view;

import android.view.View;

/**
 * Saves the product's edited values when a field loses focus, with the mode fixed at construction
 * deciding the follow-up. Mode 0 skips products whose id is -1 and, for the others, also refreshes
 * the products activity; every other mode saves and updates field visibility for any product.
 */
public final class ProductEditFocusListener implements View.OnFocusChangeListener {

    public final int mode;
    public final ProductDetailFragment owner;

    public ProductEditFocusListener(ProductDetailFragment ownerFragment, int mode) {
        this.mode = mode;
        this.owner = ownerFragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                // save the values when the field loses the focus
                if (!hasFocus) {
                    // With id -1 nothing is saved on blur in mode 0.
                    if (owner.product.id != -1) {
                        owner.saveProductValues();
                        owner.refreshProductsActivity();
                        owner.updateFieldVisibility();
                    }
                }
                break;
            default:
                // save the values when the field loses the focus
                if (!hasFocus) {
                    owner.saveProductValues();
                    owner.updateFieldVisibility();
                }
                break;
        }

    }
}
