/*
 * Lets the user enter a payment amount and a memo for one DaldaFen record, and reports every edit
 * to the hosting DaldaFenCreateActivity. t inflates the view and wires the count button only when
 * the licensed count is 2 and the version is at least VERSION_3_6. C loads the record by the id
 * under "DaldaFenPaymentFragment.closingID", attaches one AmountTextWatcher per field and prefills
 * both fields from the first position of the record's final payment receipt. Each edit goes
 * through applyEnteredAmount, which checks the amount against the set balance and passes the
 * outcome to returnResult for the activity.
 */
package app.daldafen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import androidx.fragment.app.FragmentActivity;
import app.log.AppLogger;
import app.core.TypedHolder;
import app.files2.Utility;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.softwareupdate.DialogClickListener;

public class DaldaFenPaymentFragment extends androidx.fragment.app.b0_2 {
    public DaldaFen daldaFen;
    /**
     * applyEnteredAmount passes this to returnResult, which stores it as
     * DaldaFenCreateActivity.sharedFlags. It starts as null.
     */
    public TypedHolder resultListener = null;
    public EditTextWithLabel balanceSetField;
    public EditTextWithLabel paymentAmountField;
    public EditTextWithLabel memoField;

    @Override // androidx.fragment.app.Fragment
    public final View t(LayoutInflater inflater, ViewGroup viewGroup) {
        View viewInflate = inflater.inflate(R.layout.fragment_closing_run_step_payment, viewGroup, false);
        this.balanceSetField = (EditTextWithLabel) viewInflate.findViewById(R.id.balanceSet);
        this.paymentAmountField = (EditTextWithLabel) viewInflate.findViewById(R.id.paymentAmount);
        ButtonWithScaledImage buttonWithScaledImage = (ButtonWithScaledImage) viewInflate.findViewById(R.id.moneyCountBtn);
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
            buttonWithScaledImage.setVisibility(View.VISIBLE);
            buttonWithScaledImage.setOnClickListener(new DialogClickListener(7, this));
        } else {
            buttonWithScaledImage.setVisibility(View.GONE);
        }
        this.memoField = (EditTextWithLabel) viewInflate.findViewById(R.id.memoTextView);
        return viewInflate;
    }

    @Override // androidx.fragment.app.Fragment
    public final void C(View view, Bundle bundle) {
        this.daldaFen = DaldaFen.findById(G().getLong("DaldaFenPaymentFragment.closingID", -1));
        this.balanceSetField.setText(Utility.formatRounded(this.daldaFen.getBalanceSet(), 2, Utility.twoDecimalFormat));
        this.balanceSetField.setSuffixText(this.daldaFen.getCurrency());
        this.paymentAmountField.setSuffixText(this.daldaFen.getCurrency());
        this.paymentAmountField.setTextWatcher(new AmountTextWatcher(this, 0));
        this.memoField.setTextWatcher(new AmountTextWatcher(this, 1));
        // Any failure while reading the final payment receipt, such as an empty position list, is
        // logged, and the fields not yet filled stay as they are.
        try {
            ReceiptPosition receiptPosition = (ReceiptPosition) Receipt.getById(this.daldaFen.getFinalPaymentOutReceiptId()).getPositions().get(0);
            this.memoField.setText(receiptPosition.getPosTextShort());
            // A NaN unit price is replaced on the position by a fixed price of 0, and the amount
            // field is left empty. Any other price is shown as its absolute value, so -25.5 shows
            // as 25.50.
            if (Double.isNaN(receiptPosition.salesPricePerUnit)) {
                ReceiptPositionProcedures.setSalesPriceFixed(receiptPosition, 0.0d);
                this.paymentAmountField.setText("");
            } else {
                this.paymentAmountField.setText(Utility.formatRounded(Math.abs(receiptPosition.salesPricePerUnit), 2, Utility.twoDecimalFormat));
            }
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "DaldaFenPaymentFragment.onViewCreated: No final receipt position available.");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void u() {
        this.a0 = true;
        this.balanceSetField = null;
        this.paymentAmountField = null;
        this.memoField = null;
    }

    /**
     * z marks a valid amount. Only then is the activity's payment position fetched or created,
     * priced at d for both price arguments and, when str is not empty, given str as its text.
     * sharedFlags is overwritten with typedHolder on every call, valid or not. The forward button
     * follows z and the back button is always enabled. If e() does not return a
     * DaldaFenCreateActivity, nothing changes and the mismatch is only logged.
     */
    public final void returnResult(boolean z, double d, String str, TypedHolder typedHolder) {
        FragmentActivity lifecycleHostE = e();

        if (lifecycleHostE instanceof DaldaFenCreateActivity) {
            DaldaFenCreateActivity activity = (DaldaFenCreateActivity) lifecycleHostE;
            DaldaFenCreateActivity.sharedFlags = typedHolder;
            if (z) {
                ReceiptPosition receiptPositionD = activity.getOrCreatePaymentDocument();
                ReceiptPositionProcedures.setSalesPrice(receiptPositionD, d, d);
                if (str != null && !str.isEmpty()) {
                    ReceiptPositionProcedures.setPositionText(receiptPositionD, str, false);
                }
            }
            activity.updateForwardButton(z);
            activity.updateBackButton(true);
            return;
        }
        AppLogger.wtfTagged("Speedy", "DaldaFenPaymentFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
    }

    /**
     * An empty amount is reported as invalid with 0 and a null holder, which also clears
     * sharedFlags. Any other text is parsed with the locale, with 0.0 as the fallback, and made
     * positive. It is valid when compareDoubles puts it at or below the absolute set balance;
     * against a set balance of -100, for example, 80 is valid and 120 is not. The value passed on
     * comes from PaymentStrategy.normalizeAmount, using the positive amount and the signed set
     * balance.
     */
    public static void applyEnteredAmount(DaldaFenPaymentFragment fragment, String amountText, String memo) {
        if (amountText.isEmpty()) {
            fragment.returnResult(false, 0.0, "", null);
            return;
        }
        Double value = Utility.parseDoubleLocale(amountText, 0.0d);
        double amounts = Math.abs(value.doubleValue());

        double balance = Math.abs(fragment.daldaFen.getBalanceSet());
        boolean valid = Utility.compareDoubles(amounts, balance) <= 0;

        double normalized = PaymentStrategy.normalizeAmount(amounts, fragment.daldaFen.getBalanceSet());

        fragment.returnResult(valid, normalized, memo, fragment.resultListener);
    }
}
