/*
 * Acts both as the payment driver's result callback and as the spinner listener for one
 * PaymentMethodEditDialog. A delivered result becomes a short toast: an internal-error text for a
 * null result, the success text for result code 1, and otherwise the result's own message. Picking
 * a spinner item writes the dialog's settings into the payment method and reloads the dialog from
 * it.
 */
package app.settings4;

import android.view.View;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.helper.DbUtility;
import app.notification.OnSpinnerItemListener;
import app.ui.helpers.AppUtils;
import payment.driver.ExecutionResult;
import payment.driver.ResultCallback;

public final class PaymentResultHandler implements OnSpinnerItemListener, ResultCallback {
  public final PaymentMethodEditDialog paymentDialog;

  public PaymentResultHandler(PaymentMethodEditDialog paymentDialog) {
    this.paymentDialog = paymentDialog;
  }

  @Override
  public void deliverResult(ExecutionResult result) {
    PaymentMethodEditDialog paymentMethodEditDialog = this.paymentDialog;
    if (result == null) {
      AppUtils.showToastShort(paymentMethodEditDialog.getContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\nPayment result is NULL!");
      return;
    } 
    // Only code 1 counts as success. Any other code, such as 0 or 2, shows getResultMessage()
    // instead.
    if (result.resultCode == 1) {
      AppUtils.showToastShort(paymentMethodEditDialog.getContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success));
      return;
    } 
    AppUtils.showToastShort(paymentMethodEditDialog.getContext(), result.getResultMessage());
  }
  
  @Override
  public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
    this.paymentDialog.saveConfigToPaymentMethod();
    // Saving comes before loading, so the reload reads back the values just written, including the
    // new spinner choice.
    this.paymentDialog.loadFromPaymentMethod();
  }
}
