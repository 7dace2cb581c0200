/*
 * Collects the product detail screen's callbacks for ratings, a selection button, variant rows,
 * spinners and the image panel into one class. Each callback acts on the owning
 * ProductDetailFragment, mostly by saving the edited values and then updating field visibility or
 * refreshing the products activity. The mode given at construction only matters in onItemSelected,
 * where it decides which follow-up runs and whether a "new item" spinner entry opens a dialog for
 * creating a quantity unit.
 */
package app.products.view;

import android.view.View;
import android.widget.ListAdapter;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Cashbox;
import app.pelsavio.DismissHandler;
import app.dialogs.ResultConsumer;
import app.imagepicker.PanelCallback;
import app.model.tse.ItemIdListener;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.notification.OnSpinnerItemListener;
import app.notification.RatingChangedListener;
import app.notification.SelectionCallback;
import app.product.ProductVariant;

public final class ProductEditCallbacks implements PanelCallback, OnSpinnerItemListener, RatingChangedListener, SelectionCallback, ItemIdListener {

    public final int mode;
    public final ProductDetailFragment owner;

    public ProductEditCallbacks(ProductDetailFragment ownerFragment, int mode) {
        this.mode = mode;
        this.owner = ownerFragment;
    }


    @Override
    public void onRatingChanged() {
        owner.saveProductValues();
        owner.refreshProductsActivity();
    }

    @Override
    public void onButtonSelected(SelectionButtonWithLabel selectionButtonWithLabel) {
        // A progress dialog is shown before connecting and is passed into the ResultConsumer
        // together with the button, so the result handler can close the dialog and update the
        // button.
        SimpleAlertDialog connectDialog = new SimpleAlertDialog(owner.g());
        connectDialog.setProgressVisible(true);
        connectDialog.setMessageResource(R.string.lbl_waitForResponse);
        connectDialog.show();

        Cashbox.connectWithServiceAccount(owner.H(),
                new ResultConsumer(owner, connectDialog, selectionButtonWithLabel, 5));
    }

    @Override
    public void onItemId(int position, long id) {
        ListAdapter tmp = owner.variantsList.getAdapter();
        if (tmp instanceof ProductVariantAdapter) {
            ProductVariantAdapter adapter = (ProductVariantAdapter) tmp;
            ProductVariant selectedVariant = adapter.variants.get(position);
            // Clicking the selected variant again clears the selection; clicking any other variant
            // selects it. Both paths redraw the list.
            if (adapter.selectedVariant == selectedVariant) {
                adapter.selectedVariant = null;
                adapter.notifyDataSetChanged();
            } else {
                adapter.selectedVariant = selectedVariant;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemSelected(SpinnerWithLabel parentSpinner, View view, int position, long l) {
        // Modes 1 and 5 save and update field visibility, mode 2 saves and refreshes the products
        // activity, and every other mode goes through the new-entry check below.
        switch (mode) {
            case 1:
                owner.saveProductValues();
                owner.updateFieldVisibility();
                break;
            case 2:
                owner.saveProductValues();
                owner.refreshProductsActivity();
                break;
            case 5:
                owner.saveProductValues();
                owner.updateFieldVisibility();
                break;
            default:
                // A negative position skips the new-entry check and goes straight to saving.
                if (position >= 0) {
                    NewItemSpinnerAdapter itemSpinnerAdapter = (NewItemSpinnerAdapter) parentSpinner.getAdapter();
                    // When the entry equals the adapter's newItemLabel, the method leaves after
                    // showing the dialog without saving, so the spinner's "new" entry is never
                    // stored as the product's value.
                    if (itemSpinnerAdapter.items.get(position).equals(itemSpinnerAdapter.newItemLabel)) {
                        // the "new unit" entry was selected: show a dialog for entering the name of the new quantity unit

                        final AlertDialog inputDialog = new AlertDialog(owner.H());
                        inputDialog.setCloseButtonVisible(false);
                        inputDialog.setPositiveButton(owner.j(R.string.lbl_create));
                        inputDialog.setNegativeButton(owner.j(R.string.lbl_cancel));
                        inputDialog.setTitle(R.string.lbl_quantityUnit);
                        inputDialog.setMessageResource(R.string.txt_quantityUnitCreateHint);
                        inputDialog.setMessageTextSize(18);
                        inputDialog.showInput();
                        inputDialog.setInputLabel(R.string.lbl_quantityUnit);
                        // What happens with the entered name is left to the DismissHandler, which
                        // is created with the owning fragment, the dialog and code 19.
                        inputDialog.setOnDismissListener(new DismissHandler(owner, inputDialog, 19));
                        inputDialog.show();
                        break;
                    }
                }
                owner.saveProductValues();
                owner.updateFieldVisibility();
                break;
        }
    }

    @Override
    public void onImageChanged() {
        // set path for new image into product:
        owner.product.setImagePath(owner.productImageView.getImagePath());

        owner.refreshProductsActivity();
    }
}
