/*
 * Receives scanned codes and list changes for the product detail screen. Each scanned code plays a
 * sound and is added as its own line in the owner's numberEdit field. A list change saves the
 * product values, updates field visibility and refreshes the products activity, in that order.
 */
package app.products.view;

import app.notification.ListCallback;
import analytics.Sounds;
import scanner.CodeListener;

import java.util.List;

public final class ProductScanListener implements ListCallback, CodeListener {
    public final ProductDetailFragment owner;

    public ProductScanListener(ProductDetailFragment ownerFragment) {
        this.owner = ownerFragment;
    }

    @Override
    public void onCodeScanned(String codeString) {
        Sounds.player.play();
        CharSequence nameStringBefore = owner.numberEdit.getText();
        if(nameStringBefore == null) {
            nameStringBefore = "";
        }
        // A line break is added only when the field already has text that does not end in one. For
        // example, "123" plus a scanned "456" becomes "123\n456", while an empty field becomes
        // just "456".
        String lineSeparator = nameStringBefore.length() == 0 || (nameStringBefore.toString().endsWith("\n")) ? "" : "\n";
        owner.numberEdit.setText(nameStringBefore + lineSeparator + codeString);
    }

    @Override
    public void onItemsChanged(List list) {
        owner.saveProductValues();
        owner.updateFieldVisibility();
        owner.refreshProductsActivity();
    }

}
