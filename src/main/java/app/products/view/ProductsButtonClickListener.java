/*
 * Click listener shared by the products screen's buttons; the action code fixed at construction
 * decides what a click does. Codes 2, 4 and 3 open another activity for the currently selected
 * product and pass its id as an extra. When no product is selected (id -1) they show a toast
 * instead. Codes 0, 1 and 5 to 10 forward to the matching static dispatch method on the activity.
 * Code 11 and any unknown code run the copy handler.
 */
package app.products.view;

import android.content.Intent;
import android.view.View;

import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.pepperm.cashbox.demo.R;

public final class ProductsButtonClickListener implements View.OnClickListener {

    public final ProductsActivity activity;
    /**
     * The code is chosen by whoever creates the listener; a value not listed in onClick falls
     * through to the copy handler.
     */
    public final int action;

    public ProductsButtonClickListener(ProductsActivity activity, int selectedClick) {
        this.activity = activity;
        action = selectedClick;
    }

    @Override
    public void onClick(View v) {
        switch (action)
        {
            case 2:
                // Id -1 is the same value the spinner listener passes to selectProduct. In that
                // case a toast with duration 900 replaces the navigation.
                if (activity.selectedProduct.productId == -1L) {
                    AppUtils.showToastWithDuration(
                            activity,
                            R.string.txt_dataNoEntrySelected,
                            900);
                } else {
                    Intent _intent =
                            new Intent(activity, ProtocolActivity.class);
                    // The protocol screen is opened for one entity, given as entity type id 3
                    // together with the selected product's id.
                    _intent.putExtra(
                            "entityTypeID",
                            3);
                    _intent.putExtra(
                            "entityID",
                            activity.selectedProduct.productId);
                    activity.startActivity(_intent);
                }
                break;
            case 4:
                if (activity.selectedProduct.productId == -1L) {
                    AppUtils.showToastWithDuration(
                            activity,
                            R.string.txt_dataNoEntrySelected,
                            900);
                } else {
                    Intent _intent =
                            new Intent(
                                    activity,
                                    ReceiptsSelectionActivity.class);
                    _intent.putExtra(
                            "productID",
                            activity.selectedProduct.productId);
                    // Receipt selection for this product, with both boolean extras set to true.
                    _intent.putExtra(
                            "showAllReceipts",
                            true);
                    _intent.putExtra(
                            "allowReceiptCreation",
                            true);
                    activity.startActivity(_intent);
                }
                break;
            case 3:
                if (activity.selectedProduct.productId == -1L) {
                    AppUtils.showToastWithDuration(
                            activity,
                            R.string.txt_dataNoEntrySelected,
                            900);
                } else {
                    // The branch uses the product type's enum position, so reordering the enum
                    // constants changes which screen opens. Position 2 opens the coupon overview,
                    // 3 the credit overview, and any other position the turnover screen.
                    switch (activity.selectedProduct.productType.ordinal()) {
                        case 2:
                            Intent _intent0 =
                                    new Intent(
                                            activity,
                                            CouponOverviewActivity.class);
                            _intent0.putExtra(
                                    "productID",
                                    activity.selectedProduct.productId);
                            activity.startActivity(_intent0);
                            break;
                        case 3:
                            Intent _intent1 =
                                    new Intent(
                                            activity,
                                            CreditOverviewActivity.class);
                            _intent1.putExtra(
                                    "productID",
                                    activity.selectedProduct.productId);
                            activity.startActivity(_intent1);
                            break;
                        default:
                            Intent _intent =
                                    new Intent(
                                            activity,
                                            ProductsTurnoverActivity.class);
                            _intent.putExtra(
                                    "productID",
                                    activity.selectedProduct.productId);
                            // The interval is passed as the exact string "THIS_YEAR", so the
                            // receiving screen must accept that text.
                            _intent.putExtra(
                                    "dateInterval",
                                    "THIS_YEAR");
                            activity.startActivity(_intent);
                    }
                }
                break;
            case 1:
                // These codes need no selected product here; each static dispatch method receives
                // the activity and the clicked view.
                ProductsActivity.dispatchUpClick(activity, v);
                break;
            case 0:
                ProductsActivity.dispatchDeleteClick(activity, v);
                break;
            case 5:
                ProductsActivity.dispatchDownClick(activity, v);
                break;
            case 6:
                ProductsActivity.dispatchMenuMoreClick(activity, v);
                break;
            case 10:
                ProductsActivity.dispatchNewClick(activity, v);
                break;
            case 7:
                ProductsActivity.dispatchClearSearchClick(activity, v);
                break;
            case 8:
                ProductsActivity.dispatchBarcodeScanSearchClick(activity,
                        v);
                break;
            case 9:
                ProductsActivity.dispatchCloseClick(activity, v);
                break;
            // Code 11 shares its branch with default, so any action code not listed above also
            // triggers copy.
            case 11:
            default:
                ProductsActivity.dispatchCopyClick(activity, v);
        }
    }
}
