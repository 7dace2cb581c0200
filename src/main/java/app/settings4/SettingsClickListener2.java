/*
 * Handles clicks for BasicSettingsMoneyFragment, doing the action chosen at construction. Action 0
 * saves the host's settings and opens a currency input dialog whose dismissal goes to
 * DialogDismissListener2, 1 and 3 show help texts, and 2 opens the price level rule editor. Any
 * other value creates a payment method and opens its edit dialog.
 */
package app.settings4;

import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.ListAdapter;

import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.pepperm.cashbox.demo.R;

import app.helper.CashboxUtils;
import app.model.tse.AlertDialog;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

public final class SettingsClickListener2 implements View.OnClickListener {
  public final int action;
  public final BasicSettingsMoneyFragment host;

  public SettingsClickListener2(BasicSettingsMoneyFragment host, int action) {
    this.action = action;
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
      case 0:
        {
          // The host's pending edits are saved before the currency dialog opens.
          host.saveSettings();
          final AlertDialog dialog = new AlertDialog(view.getContext());

          dialog.setInputLabel(R.string.lbl_currency);
          dialog.setInputHelp(R.string.helpTxt_currency);
          // Currency input is limited to 10 characters and starts with the stored CURRENCY.
          dialog.inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
          dialog.setInputText(SettingKey.CURRENCY.getString());
          dialog.showInput();
          dialog.setMessageResource(R.string.txt_currencyHint);
          dialog.setPositiveButtonResource(R.string.lbl_OK);
          dialog.setNegativeButtonResource(R.string.lbl_cancel);
          dialog.setCloseButtonVisible(false);
          dialog.show();
          dialog.setOnDismissListener(new DialogDismissListener2(host, dialog, 1));
          break;
        }
      case 1:
        CashboxUtils.showHelpResource(host.H(), R.string.helpTxt_priceLevels);
        break;
      case 2:
        Intent intent = new Intent(host.H(), ProductPriceLevelRuleEditActivity.class);
        host.H().startActivity(intent);
        break;
      case 3:
        CashboxUtils.showHelpResource(host.H(), R.string.helpTxt_paymentMethods);
        break;
      default:
        // Every action other than 0 to 3 lands here; the new method gets the trimmed new label as
        // its name, or an empty name if the lookup returns null, and runAllPending runs before the
        // list is refreshed.
        PaymentMethod paymentMethod = PaymentMethod.create();
        String newText = host.j(R.string.lbl_new);
        if (newText == null) {
          newText = "";
        }

        paymentMethod.name = newText.trim();
        PaymentMethod.runAllPending();
        ListAdapter adapter = host.paymentMethodsListView.getAdapter();
        // Only a PaymentMethodAdapter has its selection cleared and gets the edit dialog; with any
        // other adapter the method is still created but no dialog appears.
        if (adapter instanceof PaymentMethodAdapter) {
          PaymentMethodAdapter paymentMethodAdapter = (PaymentMethodAdapter) adapter;
          paymentMethodAdapter.selectedPaymentMethod = null;
          paymentMethodAdapter.notifyDataSetChanged();
          PaymentMethodEditDialog dialog2 = new PaymentMethodEditDialog(view.getContext(), paymentMethod);
          // TipDialogDismissListener gets the adapter and action 0 for when the dialog closes.
          dialog2.setOnDismissListener(new TipDialogDismissListener(paymentMethodAdapter, 0));
          dialog2.show();
        }
    }
  }
}
