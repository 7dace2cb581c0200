/*
 * Fills a list with one button per payment method on the cash screen; each row is sized to
 * itemHeight, and all rows share the PaymentState held in payment. A method is clickable only when
 * it is in enabledItems and ACTIVE; otherwise a diagonal stroke is shown over the disabled button.
 * A tip icon appears when round-up applies and the method offers tips. The public fields are
 * assigned from outside and must be set before the list asks for views.
 */
package app.cashbox.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.pelsavio.ActionClickListener;
import app.model.tse.UIUtility;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.receipt.position.PaymentState;
import app.misc.TaggedAdapter;
import app.group.User;
import app.group.PermissionKey;
import app.group.PermissionAction;
import app.files2.Utility;
import app.async.ItemStatus;

import java.util.ArrayList;

public final class PaymentMethodListAdapter extends BaseAdapter {
    public PaymentState payment;
    /**
     * Expected to hold only PaymentMethod objects, because getItemId and getView cast each
     * element.
     */
    public ArrayList<?> items;
    public ArrayList<PaymentMethod> enabledItems;
    public LayoutInflater inflater;
    public int itemHeight;
    public TaggedAdapter host;
    public CashActivity activity;

    @Override
    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        // The item id is the payment method's key.
        return ((PaymentMethod) items.get(position)).key;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fillView;
        ButtonWithScaledImage button;
        View diagonalStrokeView;
        // Rows are inflated once and then reused, so every piece of state below is set on each
        // call; otherwise a reused row would keep the previous method's look.
        if (convertView == null) {
            fillView = (RelativeLayout) inflater.inflate(R.layout.fragment_main_paymentmethod_listitem, parent, false);
        } else {
            fillView = (RelativeLayout) convertView;
        }

        button = fillView.findViewById(R.id.paymentMethodBtn);
        diagonalStrokeView = fillView.findViewById(R.id.diagonalStrokeView);

        PaymentMethod paymentMethodItem = (PaymentMethod) items.get(position);
        button.setTextSize(SettingKey.RECEIPT_FONT_SIZE.getIntValue() + 3);
        button.setText(paymentMethodItem.getLabel().trim());

        ViewGroup.LayoutParams lp = fillView.getLayoutParams();
        // The row height comes from itemHeight, not from the layout file.
        lp.height = itemHeight;
        fillView.setLayoutParams(lp);

        // A new listener is created on each bind, tying the click to this row's method, with mode
        // 7.
        button.setOnClickListener(new ActionClickListener(this, paymentMethodItem, 7));

        // Both conditions must hold to enable the button: the method must be in enabledItems and
        // its status must be ACTIVE.
        if (!(enabledItems.contains(paymentMethodItem) && paymentMethodItem.status == ItemStatus.ACTIVE)) {
            diagonalStrokeView.setVisibility(View.VISIBLE);
            button.setClickable(false);
            button.setEnabled(false);
        } else {
            diagonalStrokeView.setVisibility(View.GONE);
            button.setClickable(true);
            button.setEnabled(true);
        }
        // The tip icon shows only when round-up applies and the method either has tip options for
        // the receipt's gross sum, or has flex tip enabled with neither percentage nor fixed tip
        // enabled.
        if (!shouldShowRoundUp()
                || !(!paymentMethodItem.isPercentageTipEnabled() &&
                !paymentMethodItem.isFixTipEnabled() &&
                paymentMethodItem.config.optBoolean("isFlexTipEnabled", false)
                || paymentMethodItem.hasTipOptions(payment.receipt.getAmountSumGross()))) {
            button.setDrawable(null);
        } else {
            button.setDrawable(UIUtility.getDrawableSafe(activity, R.drawable.tip));
            button.setDrawablePosition(2);
        }
        return fillView;
    }

    /**
     * Round-up is offered only when the licensed count is exactly 2 and the license version is at
     * least VERSION_4_1. On top of that, no rounding may be set or it must equal the gross sum to
     * two places, no discount may be set, the gross sum must not be negative, and the current user
     * must hold the cash round-up permission. For example, a rounding of 19.999 and a gross of
     * 20.00 both round to 20.00 and pass.
     */
    public final boolean shouldShowRoundUp() {
        PaymentState state = payment;
        if (LicenseManager.getLicensedCount() == 2) {
            if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_1)) {
                return (state.roundingAmount == null
                        || Utility.roundTo(state.roundingAmount, 2) == Utility.roundTo(state.receipt.getAmountSumGross(), 2))
                        && state.discountAmount == null
                        && state.receipt.getAmountSumGross() >= 0
                        && User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.RECEIPT_CASH_ROUND_UP);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
