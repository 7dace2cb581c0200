/*
 * Lets the user enter the counted cash balance of a closing run and shows its difference from the
 * calculated balance. The run is loaded from the "closingID" extra. Every text change stores the
 * parsed amount on the run and redraws the difference, while focus loss and the currency counter
 * dialog refresh the whole view. Finishing with 1001 or 1002 tells DaldaFenStepBaseActivity to go
 * on to the payment step or back.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import core.shared.cashbox.model.AccessControl;
import core.shared.cashbox.model.AccessLevel;
import core.shared.cashbox.model.AccessRight;
import core.shared.cashbox.model.AppEnvironment;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import core.shared.cashbox.model.currency.CurrencyLookup;
import core.shared.cashbox.view.dialogs.CurrencyCountDialog;
import app.files2.Utility;

import app.notification.ThemedActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.MessageDialogs;
import com.pepperm.cashbox.demo.R;

public class DaldaFenStepCountCashActivity extends ThemedActivity {
  private TextView titleView;
  private EditTextWithLabel balanceEditText;
  private TextView balanceCalcView;
  private TextView balanceDiffView;
  private View balanceCalcBox;
  private View balanceDiffBox;
  private ButtonWithScaledImage moneyCountButton;
  /**
   * Loaded in onCreate and written on every edit. The result intent carries nothing, and the base
   * activity works from its own reference by id.
   */
  private DaldaFen daldaFen;

  private void showCurrencyCounter() {
    final CurrencyCountDialog dialog = new CurrencyCountDialog(this);
    // The dialog starts from an earlier count kept on the run, or else from the lookup for the
    // configured currency setting.
    if(daldaFen.getCountedCurrency()!=null)
      dialog.setCurrencyCount(daldaFen.getCountedCurrency());
    else
      dialog.setCurrencyCount(CurrencyLookup.forCurrency(SettingKey.CURRENCY.getString()));
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog1) {
        // Result 0 takes the dialog's total, for example 152.5 written as "152.50", and keeps the
        // count on the run. Result 1 clears the field, the balance and the stored count.
        if(dialog.getResult() == 0) {
          balanceEditText.setText(Utility.formatRounded(dialog.getCurrencyCount().getTotal(), 2, Utility.twoDecimalFormatLocale));
          daldaFen.setCurrencyCount(dialog.getCurrencyCount());
          saveCountedBalance();
          refreshViews();
        }
        else if(dialog.getResult() == 1) {
          balanceEditText.setText("");
          daldaFen.setCountedBalance(0);
          daldaFen.setCurrencyCount(null);
          saveCountedBalance();
          refreshViews();
        }
      }
    });
    dialog.show();
  }

  private void saveCountedBalance() {
    // An empty field stores 0; any other text is parsed with the locale-aware parser, with 0.0 as
    // the fallback argument.
    if(balanceEditText.getText().length()!=0)
      daldaFen.setCountedBalance(Utility.parseDoubleLocale(balanceEditText.getText().toString(), 0.0));
    else
      daldaFen.setCountedBalance(0);
  }

  private void updateDiffView() {
    balanceDiffView.setText(Utility.formatRounded(daldaFen.getDifference(), 2, Utility.twoDecimalFormatLocale) + " " + daldaFen.getCurrencySymbol());
    // A negative difference shows in red, while zero and positive differences show in green.
    if(daldaFen.getDifference()<0)
      balanceDiffView.setTextColor(getResources().getColor(R.color.ppm_red_full));
    else
      balanceDiffView.setTextColor(getResources().getColor(R.color.ppm_green_normal));
  }

  private void refreshViews() {
    // SettingKey the text fires the TextWatcher, which saves the balance and updates the difference
    // again.
    balanceEditText.setText(Utility.formatRounded(daldaFen.getBalance(), 2, Utility.twoDecimalFormatLocale));
    balanceCalcView.setText(Utility.formatRounded(daldaFen.getCalculated(), 2, Utility.twoDecimalFormatLocale) + " " + daldaFen.getCurrencySymbol());

    updateDiffView();
    // The calculated balance and the difference are shown only to users with the CLOSING_RUN_SIM
    // right, so others count without seeing the expected amount.
    if(AccessControl.getCurrentUser().hasAccess(AccessRight.CLOSING_RUN_SIM, AccessLevel.ALLOWED)) {
      balanceCalcBox.setVisibility(View.VISIBLE);
      balanceDiffBox.setVisibility(View.VISIBLE);
    }
    else {
      balanceCalcBox.setVisibility(View.GONE);
      balanceDiffBox.setVisibility(View.GONE);
    }

    // The counter button appears only for edition 2 at version 3.6 or later.
    if(AppEnvironment.getEdition(AppEnvironment.Edition.CASHBOX)==2 && AppEnvironment.getVersion().isAtLeast(AppEnvironment.Version.VERSION_3_6))
      moneyCountButton.setVisibility(View.VISIBLE);
    else
      moneyCountButton.setVisibility(View.GONE);

    // A stored currency count makes the field read-only, so the balance can then change only
    // through the counter dialog.
    if(daldaFen.getCountedCurrency()!=null)
      balanceEditText.setIsReadonly(true);
    else
      balanceEditText.setIsReadonly(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_closing_run_step_countcash);

    titleView = (TextView) findViewById(R.id.titleTextView);
    balanceEditText = (EditTextWithLabel) findViewById(R.id.balanceSetEditText);
    balanceCalcView = (TextView) findViewById(R.id.closingBalanceCalc);
    balanceDiffView = (TextView) findViewById(R.id.closingBalanceDiff);
    balanceCalcBox = findViewById(R.id.closingBalanceCalcBox);
    balanceDiffBox = findViewById(R.id.closingBalanceDiffBox);
    moneyCountButton = (ButtonWithScaledImage) findViewById(R.id.moneyCountBtn);
    
    daldaFen = DaldaFen.findById(getIntent().getLongExtra("closingID", -1));

    if(daldaFen.getName().length()>0)
      titleView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getName());
    else
      titleView.setText(getString(R.string.lbl_closing));

    balanceEditText.setSuffixText(daldaFen.getCurrencySymbol());
    balanceEditText.setMinimumHeight(0);
    balanceEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Each edit is saved right away, so the run always holds what the field shows.
        saveCountedBalance();
        updateDiffView();
      }
    });
    balanceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focused) {
        // Losing focus rewrites the field from the saved balance in two-decimal form.
        if(!focused) {
          saveCountedBalance();
          refreshViews();
        }
      }
    });

    moneyCountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showCurrencyCounter();
      }
    });

    refreshViews();

    // A zero balance leaves the field empty, so the user must type even 0 explicitly before
    // onRightBtnClick accepts the step.
    if(daldaFen.getBalance()==0.0)
      balanceEditText.setText("");
  }

  public void onLeftBtnClick(View view) {
    // Saves before leaving with 1002; the base activity then shows the simulation step or cancels
    // the run, depending on the CLOSING_RUN_SIM right.
    saveCountedBalance();
    Intent intent = new Intent();
    this.setResult(1002, intent);
    finish();
  }

  public void onRightBtnClick(View view) {
    // An empty field blocks going on and shows a 900 ms hint; otherwise 1001 leads to the payment
    // step.
    if(balanceEditText.getText().length()==0) {
      MessageDialogs.showMessage(this, R.string.txt_closingCountCash, 900);
    }
    else {
      saveCountedBalance();
      Intent intent = new Intent();
      this.setResult(1001, intent);
      finish();
    }
  }
}
