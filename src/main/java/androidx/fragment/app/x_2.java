package androidx.fragment.app;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultRegistry;
import androidx.arch.core.util.Function;

import java.util.List;

import app.notification.ListCallback;
import app.products.view.ProductDetailFragment;

/**
 * The product detail fragment's hooks: it hands the fragment's activity-result registry to a
 * registration, takes the tag id that the NFC activity returns into the product number like a
 * scanned code (nothing when cancelled), and saves the product when the balance selection changes.
 */
public final class x_2 implements ActivityResultCallback<Object>, Function<Void, ActivityResultRegistry>, ListCallback {
    public final ProductDetailFragment owner;

    public x_2(ProductDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public ActivityResultRegistry apply(Void input) {
        return owner.requireActivity().getActivityResultRegistry();
    }

    @Override
    public void onActivityResult(Object result) {
        if (result != null) {
            owner.selectionListener.onCodeScanned(result.toString());
        }
    }

    @Override
    public void onItemsChanged(List list) {
        owner.saveProductValues();
        owner.updateFieldVisibility();
        owner.refreshProductsActivity();
    }
}
