package androidx.fragment.app;

import android.content.DialogInterface;

import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;

import java.util.List;

import app.cashbox.dialog.ConfigurableDialog;
import app.products.view.ProductVariantAdapter;
import app.products.view.RowActionClickListener;

/**
 * Refreshes a list once its edit dialog is dismissed. Kind 3: the price-level rule activity
 * (target) reloads its rule list. Kind 4: the variant row listener's (target) adapter takes the
 * variant list of the dismissed variant dialog and redraws.
 */
public final class DismissAction implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 3:
                ((ProductPriceLevelRuleEditActivity) target).setupAdapter();
                break;
            case 4:
                ProductVariantAdapter adapter = ((RowActionClickListener) target).adapter;
                adapter.variants = (List) ((ConfigurableDialog) dialog).secondary;
                adapter.notifyDataSetChanged();
                break;
            default:
                throw new IllegalArgumentException("unknown dismiss action " + kind);
        }
    }
}
