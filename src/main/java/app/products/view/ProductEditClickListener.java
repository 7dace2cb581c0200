/*
 * Routes clicks on the product detail screen to actions on the owning ProductDetailFragment,
 * choosing one by the mode fixed at construction. The modes open list or bulk-delete dialogs,
 * suggest the next product number, set the product status, start a result launcher or a barcode
 * scan, show help, add a new variant with its edit dialog, or open a multi-mode dialog. Most
 * branches that change the product then save the values or refresh the products activity.
 */
package app.products.view;

import android.view.View;
import android.widget.ListAdapter;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.cashbox.dialog.ConfigurableDialog;
import app.pelsavio.DismissHandler;
import app.helper.CashboxUtils;
import app.notification.MultiModeDialog;
import app.product.Product;
import app.product.ProductVariant;

import java.util.ArrayList;
import java.util.List;

public final class ProductEditClickListener implements View.OnClickListener {

    public final int mode;
    public final ProductDetailFragment owner;

    public ProductEditClickListener(ProductDetailFragment ownerFragment, int mode) {
        this.mode = mode;
        this.owner = ownerFragment;
    }

    @Override
    public final void onClick(View v) {
        switch(mode) {
            // Modes 0, 2 and 4 open list dialogs 2, 3 and 4; modes 1 and 3 open bulk-delete
            // dialogs 3 and 4; any mode not listed opens bulk-delete dialog 2.
            case 0:
                owner.showListDialog(2);
                break;
            case 1:
                owner.showBulkDeleteDialog(3);
                break;
            case 2:
                owner.showListDialog(3);
                break;
            case 3:
                owner.showBulkDeleteDialog(4);
                break;
            case 4:
                owner.showListDialog(4);
                break;
            case 5:
                // clicked to use the next available product number

                // determine the current max product number:
                long maxProductNumber = 0;
                // Only numbers that parse as long values count. For example, with the numbers
                // "100", "A7" and "250", "A7" is skipped, the maximum is 250 and 251 is suggested.
                for (Product p : (java.util.List<Product>) Product.getAll()) {
                    try {
                        long pNumber = Long.parseLong(p.getNumber());
                        if (pNumber > maxProductNumber) {
                            maxProductNumber = pNumber;
                        }
                    } catch (NumberFormatException ex) {
                        // number format error -> do not consider this product number
                    }
                }
                // The maximum also stays 0 when every parsed number is zero or negative, so the
                // first suggestion in that case is 30001.
                if (maxProductNumber == 0) {
                    // no number found -> start with 30000
                    maxProductNumber = 30000;
                }

                // use maxNumber + 1 as the next possible product number:
                owner.numberEdit.setText(Long.toString(maxProductNumber + 1));
                owner.saveProductValues();
                owner.updateFieldVisibility();
                break;
            case 6:
                // set status to invisible
                owner.activeStatusToggle.setChecked(false);
                owner.inactiveStatusToggle.setChecked(false);
                owner.hiddenStatusToggle.setChecked(true);
                owner.product.setStatus(ItemStatus.INVISIBLE);
                owner.refreshProductsActivity();
                break;
            case 7:
                // The launcher is started with null as its input.
                owner.activityResultLauncher.launch(null);
                break;
            case 8:
                // use the barcode scanner driver, if there is one, to scan a code:
                if (owner.barcodeScannerDriver != null) {
                    owner.barcodeScannerDriver.triggerScan(owner.H(), owner.selectionListener);
                }
                break;
            case 9:
                // set status to active
                owner.activeStatusToggle.setChecked(true);
                owner.inactiveStatusToggle.setChecked(false);
                owner.hiddenStatusToggle.setChecked(false);
                owner.product.setStatus(ItemStatus.ACTIVE);
                owner.refreshProductsActivity();
                break;
            case 10:
                // set status to inactive
                owner.activeStatusToggle.setChecked(false);
                owner.inactiveStatusToggle.setChecked(true);
                owner.hiddenStatusToggle.setChecked(false);
                owner.product.setStatus(ItemStatus.INACTIVE);
                owner.refreshProductsActivity();
                break;
            case 11:
                CashboxUtils.showHelpResource(owner.H(), R.string.helpTxt_productVariants);
                break;
            case 12:
                // Each default is changed only if it differs from the wanted value, and only then
                // is the variant marked as changed. The result is named after the "new" label (or
                // empty if that is null), hidden and enabled.
                final ProductVariant newVariant = new ProductVariant();
                String variantName = owner.j(R.string.lbl_new);
                if (variantName==null) variantName="";
                if (!variantName.equals(newVariant.name)) {
                    newVariant.name = variantName;
                    newVariant.changed = true;
                }
                if (newVariant.visible) {
                    newVariant.visible = false;
                    newVariant.changed = true;
                }
                if (!newVariant.enabled) {
                    newVariant.enabled = true;
                    newVariant.changed = true;
                }

                ListAdapter tmp12 = owner.variantsList.getAdapter();
                // The variant is added only when the list's adapter is a ProductVariantAdapter;
                // otherwise the click does nothing.
                if (tmp12 instanceof ProductVariantAdapter) {
                    ProductVariantAdapter adapter = (ProductVariantAdapter) tmp12;
                    if (adapter.variants==null) {
                        adapter.variants = new ArrayList<>();
                    }
                    adapter.variants.add(newVariant);

                    // The selection is cleared so that no existing variant stays selected while
                    // the new one is being edited in the dialog.
                    adapter.selectedVariant = null;
                    adapter.notifyDataSetChanged();

                    final ConfigurableDialog dialog = new ConfigurableDialog(owner.g(), 1);
                    if (adapter.variants==null) {
                        adapter.variants = new ArrayList<>();
                    }
                    List variants = adapter.variants;
                    // The dialog receives the new variant and the whole variant list; the
                    // DismissHandler is given the adapter and code 21.
                    dialog.item = newVariant;
                    dialog.secondary = variants;
                    dialog.loadVariantFields();
                    dialog.updateFieldVisibility();

                    dialog.setOnDismissListener(new DismissHandler(adapter, dialog, 21));
                    dialog.show();
                }
                break;
            case 13:
                final MultiModeDialog listDialog = new MultiModeDialog(owner.H(), 2);
                listDialog.setOnDismissListener(new DismissHandler(owner, listDialog, 20));
                listDialog.show();
                break;
            default:
                owner.showBulkDeleteDialog(2);
                break;
        }
    }

}
