/*
 * Android screen that takes payment for one receipt, loaded through the "receiptID" intent extra.
 * onCreate binds the views and seeds a shared PaymentState from the receipt's tip, gross sum and
 * given amount. It then configures the amount pickers, wires the keypad and picker listeners,
 * computes change and calls updateScreen. onResume sizes keys and text from settings and shows or
 * hides pickers and switches by license count, payment process mode, customer and user
 * permissions; it may also start a booking automatically. startBooking copies the switch states
 * into paymentState and hands it to ReceiptPositionProcedures.doBooking, with lockInput and
 * paymentRunning blocking a second booking. finishCash reports RESULT_OK only once the receipt has
 * reached PAYED_READONLY.
 */
package com.brideto.cashbox.view.main;

import app.async.ReceiptStatus;
import app.cashbox.ui.CashActivityPickerListener;
import app.cashbox.ui.CashClickListener;
import app.cashbox.ui.CashWindowFocusListener;
import app.cashbox.ui.PaymentMethodListAdapter;
import app.cashbox.data.Printer2;
import app.customer.Customer;
import app.pelsavio.BackPressCallback;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.log.AppLogger;
import app.misc.TaggedAdapter;
import app.model.tse.UIUtility;
import app.notification.ThemedActivity;
import app.receipt.Receipt;
import app.receipt.position.PaymentState;
import app.receipt.position.ReceiptPositionProcedures;
import app.report.PdfTextWalker;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.helper.DbUtility;
import app.timerecord.ActivityEditorActionHandler;
import app.ui.helpers.AppUtils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import payment.driver.PaymentProvider;

import org.json.JSONObject;

public class CashActivity extends ThemedActivity {
  public static final int DEFAULT_FLAG = 0;
  public static final int DEFAULT_ZERO = 0;

  public ToggleButtonWithScaledImage taxModeSwitch;
  public ButtonWithScaledImage closeButton;

  /**
   * Default printer for the receipt's payment method, looked up in checkCashCalcAutoClose; it
   * stays null until that method runs, and its bidirectionalEnabled flag chooses between a delayed
   * and an immediate close.
   */
  public Printer2 cashCalcResult = null;
  public Receipt receipt;
  /**
   * Created in onCreate and shared with ReceiptPositionProcedures, the payment method adapter and
   * the listeners built in onCreate; updateScreen only copies its values into the views.
   */
  public PaymentState paymentState;
  public TextView hintTextView;

  /**
   * Restored from the "isTipEnabled" saved-state key and copied into paymentState.tipStripEnabled;
   * updateScreen copies it back the other way, and onSaveInstanceState writes it out again.
   */
  public boolean tipEnabled = false;
  
  ////////////////////
  // GUI Components
  ////////////////////
  public LinearLayout switchBox;
  public ToggleButtonWithScaledImage printInvoiceSwitch;
  public ToggleButtonWithScaledImage sendInvoiceSwitch;
  public ToggleButtonWithScaledImage printAddonTextSwitch;
  public NumberPickerWithLabel receiptAmountPicker;
  public NumberPickerWithLabel tipAmountPicker;
  public NumberPickerWithLabel givenAmountPicker;
  public NumberPickerWithLabel changeAmountPicker;
  public NumberPickerWithLabel totalAmountPicker;
  public LinearLayout tipStripContainer;
  public ToggleButtonWithScaledImage tipStripToggle;
  public View numberKeyBox;
  public ButtonWithScaledImage cashButton;
  public View cashButtonStrokeView;
  public ButtonWithScaledImage number0Button, number1Button, number2Button, number3Button;
  public ButtonWithScaledImage number4Button, number5Button, number6Button, number7Button, number8Button, number9Button, commaButton;
  public View backspaceButton;
  public GridView paymentMethodsGrid;
  public boolean pendingUpdate = false;
  
  /**
   * Cleared by lockInput and set back to true only when doBooking reports the receipt as not
   * complete.
   */
  public boolean inputEnabled = true;
  /**
   * Set before doBooking and reset only when the booking did not complete, so after a completed
   * booking every further startBooking call is rejected.
   */
  public boolean paymentRunning = false;
  /**
   * One-shot request read by updateScreen: if the total picker has focus and its text differs from
   * the state, the state value is written anyway and the flag is cleared.
   */
  public boolean resetTotalOnFocus = false;

  /**
   * Set to true in startBooking when the chosen method's provider is GPTOM or SPOS and not cleared
   * in this class; while true, onResume does not make the close button clickable again.
   */
  public boolean terminalPayment = false;
  public View overlayBox;

  /**
   * Created only when checkCashCalcAutoClose schedules a delayed close; finishCash removes the
   * pending closeRunnable through it so an earlier manual close does not finish a second time.
   */
  public Handler handler;
  
  /**
   * Kept as a single final instance because removeCallbacks only matches the same Runnable object
   * that was posted.
   */
  public final Runnable closeRunnable = () -> finishCash();
  
  /**
   * Chooses the activity result from the receipt status alone: PAYED_READONLY gives RESULT_OK plus
   * the customer display exit screen, and any other status gives RESULT_CANCELED.
   */
  public final void finishCash() {
    
    if (handler != null) handler.removeCallbacks(closeRunnable);
    if (receipt.status == ReceiptStatus.PAYED_READONLY) {
      setResult(RESULT_OK);
      CustomerDisplayManagerHolder.manager.showExitScreen();
    } else{
      setResult(RESULT_CANCELED);
    }
    finish();
  }
  
  public final void handleCashAction(String paymentMethodName) {
    startBooking(paymentMethodName);
  }

  /**
   * The three switch states are copied before the running check, so even a rejected call updates
   * these flags in paymentState.
   */
  public final void startBooking(String paymentMethodName) {
    paymentState.printInvoice = printInvoiceSwitch.checked;
    paymentState.printVoucher = sendInvoiceSwitch.checked;
    paymentState.sendDigitally = printAddonTextSwitch.checked;

    if (paymentRunning) {
      AppLogger.error("CashActivity.doBooking: Another payment process is already running > abort.");
      return;
    }
    
    // Input and the close button are locked before doBooking, so amounts cannot change and the
    // screen cannot be left while the booking runs.
    lockInput();
    closeButton.setClickable(false);
    paymentRunning = true;
    
    // The method name kept in note is what onSaveInstanceState stores as "paymentMethod" while the
    // receipt is open; onCreate later uses it to check whether that driver is still executing.
    paymentState.note = paymentMethodName;
    if (PaymentMethod.findByName(paymentMethodName, true).getType() == PaymentProvider.GPTOM || PaymentMethod.findByName(paymentMethodName, true).getType() == PaymentProvider.SPOS) {
      terminalPayment = true;
    }
    // doBooking returns whether the receipt was completed; a new PdfTextWalker bound to this
    // activity is passed on each call.
    boolean receiptComplete = ReceiptPositionProcedures.doBooking(CashActivity.this, paymentState, paymentMethodName, new PdfTextWalker(CashActivity.this));

    // An incomplete booking reverses lockInput and re-enables the close button and payment flag,
    // so the user can edit amounts or try another method; a completed booking leaves everything
    // locked.
    if (!receiptComplete) {
      overlayBox.setVisibility(View.GONE);
      tipAmountPicker.setEnabled(true);
      givenAmountPicker.setEnabled(true);
      totalAmountPicker.setEnabled(true);

      inputEnabled = true;
      closeButton.setClickable(true);
      paymentRunning = false;

    }
  }
  
  /**
   * Does nothing beyond the printer lookup when MANUALLY_CLOSE_CASH_CALC is set. Otherwise an
   * auto-perform intent closes at once, and with isInit false a bidirectional default printer
   * closes after 1500 ms while any other case closes immediately. Example: setting off, no
   * auto-perform, isInit false and a bidirectional printer means finishCash runs 1.5 s later. With
   * isInit true and no auto-perform, nothing happens.
   */
  public final void checkCashCalcAutoClose(boolean isInit) {
    //Fetching the standard printer
    cashCalcResult = PrintManager2.findDefaultPrinter(receipt.getPaymentMethod(false));
    
    if (!SettingKey.MANUALLY_CLOSE_CASH_CALC.getBoolean()) {
      if (getIntent().getBooleanExtra("autoperformCashPayment", false)) {
        finishCash();
      } else {
        if (!isInit) {
          if (cashCalcResult!= null && cashCalcResult.bidirectionalEnabled){
            handler = new Handler();
            handler.postDelayed(closeRunnable, 1500);
          }
          else finishCash();
        }
      }
    }
  }
    
  /**
   * Shows the blocking overlay and disables only the three editable pickers; the receipt and
   * change pickers are already disabled in onCreate.
   */
  public final void lockInput() {
    overlayBox.setVisibility(View.VISIBLE);
    
    inputEnabled = false;
    tipAmountPicker.setEnabled(false);
    givenAmountPicker.setEnabled(false);
    totalAmountPicker.setEnabled(false);
  }
  
  
  /**
   * getValueOrNull turns an empty field into null for tip, total and given, while the change is
   * read with parseValue and is therefore always a number.
   */
  public final void copyInputsToState() {
    paymentState.receipt = receipt;
    paymentState.tipAmount = tipAmountPicker.getValueOrNull(false);
    paymentState.amountTotal = totalAmountPicker.getValueOrNull(false);
    paymentState.amountGiven = givenAmountPicker.getValueOrNull(false);
    paymentState.amountChange = changeAmountPicker.parseValue(false);
    paymentState.tipStripEnabled = tipEnabled;
  }
  
  /**
   * Sends a matching down and up KeyEvent through dispatchKeyEvent, so the focused view receives a
   * full key press as if from a hardware key.
   */
  public final void sendKeyPress(int keyCode) {
    KeyEvent keyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    KeyEvent keyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
    dispatchKeyEvent(keyDownEvent);
    dispatchKeyEvent(keyUpEvent);
  }
  
  /**
   * This method updates the whole user interface!!!
   *
   */
  public final void updateScreen() {
    String updatedPaymentStateString = "";
    updatedPaymentStateString = "ReceiptNr:" + paymentState.receipt.getReceiptNumber() + " ReceiptID:" + paymentState.receipt.id + " amountTip:" +
      paymentState.tipAmount + " amountTotal:" + paymentState.amountTotal + " amountGiven:" + paymentState.amountGiven + " amountChange:" +
      paymentState.amountChange + " isTipStripEnabled:" + paymentState.tipStripEnabled;
    
    AppLogger.warnTagged("Speedy", "CashActivity.updateScreen called with paymentStatus:" + updatedPaymentStateString);

    // The receipt sum is rounded to two decimals before display; this picker is read-only, so it
    // is rewritten on every call.
    receiptAmountPicker.setNullableValue(Utility.roundTo(receipt.getAmountSumGross(), 2), false);
    tipEnabled = paymentState.tipStripEnabled;
    
    DecimalFormat upToTwoDecimalsFormat = Utility.upToTwoDecimalsFormat;
    // A null state amount becomes an empty string. Each state amount and the picker's parsed value
    // use the same format, and a picker is rewritten only when the two strings differ, so an equal
    // value never resets the field's text.
    String totalAmountString = (paymentState.amountTotal == null) ? "":Utility.formatRounded(paymentState.amountTotal,2, upToTwoDecimalsFormat);
    String amountGivenString = (paymentState.amountGiven == null) ? "":Utility.formatRounded(paymentState.amountGiven,2, upToTwoDecimalsFormat);
    String tipAmountString = (paymentState.tipAmount == null) ? "":Utility.formatRounded(paymentState.tipAmount,2, upToTwoDecimalsFormat);
    
    //Build double value of edittext without check
    double totalAmountValue_withoutCheck = totalAmountPicker.parseValue(false);
    if (!totalAmountString.equals(upToTwoDecimalsFormat.format(totalAmountValue_withoutCheck))) {
      // A picker that has focus is not overwritten, so digits being typed are not replaced; the
      // total picker makes one exception while resetTotalOnFocus is set.
      if (!totalAmountPicker.hasFocus()) {
        totalAmountPicker.setNullableValue(paymentState.amountTotal, false);
      }
      else if (totalAmountPicker.hasFocus() && resetTotalOnFocus) {
        resetTotalOnFocus = false;
        totalAmountPicker.setNullableValue(paymentState.amountTotal, false);
        // The selection passed on is the length of the value's Double string, for example 12.5
        // gives "12.5" and therefore 4.
        int selection = String.valueOf(totalAmountPicker.parseValue(false)).length();
        totalAmountPicker.setSelected(selection);
      }
    }
    if (!tipAmountString.equals(upToTwoDecimalsFormat.format(tipAmountPicker.parseValue(false)))) {
      
      if (!tipAmountPicker.hasFocus()) {
        tipAmountPicker.setNullableValue(paymentState.tipAmount, false);
      }
    }
    if (!amountGivenString.equals(upToTwoDecimalsFormat.format(givenAmountPicker.parseValue(false)))) {
      if (!givenAmountPicker.hasFocus()) {
        givenAmountPicker.setNullableValue(paymentState.amountGiven, false);
      }
    }
    // The change picker is written unconditionally because the user cannot edit it.
    changeAmountPicker.setNullableValue(paymentState.amountChange, false);
    
    tipAmountPicker.setHintNumber(0.0);
    // The given-amount hint shows the state total, falling back to the receipt's gross sum when
    // the total is null; if formatting yields an empty string the hint becomes "0,00".
    Double amountTotal = paymentState.amountTotal == null ? receipt.getAmountSumGross() : paymentState.amountTotal;
    String formattedAmountTotal = Utility.formatRounded(amountTotal, 2, Utility.twoDecimalFormat);
    if (formattedAmountTotal.isEmpty()) {
      givenAmountPicker.setHint("0,00");
    } else {
      givenAmountPicker.setHint(formattedAmountTotal);
    }
    
    // An empty total picker hints the receipt's gross sum, while a filled one gets a zero hint.
    if (totalAmountPicker.getValueOrNull(false) == null) {
      totalAmountPicker.setHintNumber(receipt.getAmountSumGross());
    } else {
      totalAmountPicker.setHintNumber(0.0);
    }

    hintTextView.setText(paymentState.hintText);

    Customer customer = Customer.getById(receipt.customerId);
    TaggedAdapter host = new TaggedAdapter(0x14, this);
    
    // A new adapter is built and attached on every call, so the grid always reflects the current
    // customer, license and reference receipt.
    PaymentMethodListAdapter adapter = new PaymentMethodListAdapter();
    adapter.items = new ArrayList<>();
    adapter.enabledItems = new ArrayList<>();
    adapter.itemHeight = 40;
    adapter.activity = this;
    adapter.inflater = LayoutInflater.from(this);
    adapter.payment = paymentState;
    adapter.host = host;
    
    // Payment methods are listed only for a licensed count of 2 or 3; otherwise items stays empty
    // and the column rule below yields 2 columns for zero items.
    int licensedCount = LicenseManager.getLicensedCount ();
    if(licensedCount == 3 || licensedCount == 2) {
      adapter.items = PaymentMethod.getFiltered(false, false, false);
      // A customer with an id other than -1 limits the enabled methods to their own list, and an
      // empty customer list means every filtered method is enabled. The casts expect getFiltered
      // to return an ArrayList.
      if ((customer != null)&&(customer.customerId != -1)) {
        adapter.enabledItems = customer.getPaymentMethodList();
        if (adapter.enabledItems.isEmpty()) {
          adapter.enabledItems = (ArrayList<PaymentMethod>) adapter.items;
        }
      } else {
        adapter.enabledItems = (ArrayList<PaymentMethod>) adapter.items;
      }
      
      // Negative receipts that reference another receipt are limited to drivers matching the
      // original payment.
      if (paymentState.receipt.referenceReceiptId != -1 && paymentState.receipt.getAmountSumGross() < 0) {
        // enabledItems may be the very same list object as items, so it is copied first; pruning
        // the shared list would also remove buttons from the grid.
        adapter.enabledItems = new ArrayList<>(adapter.enabledItems);
        try {
          Receipt referenceReceipt = Receipt.getById(paymentState.receipt.referenceReceiptId);
          if (!referenceReceipt.getPaymentTransactionData().isEmpty()) {
            JSONObject payObject = new JSONObject(referenceReceipt.getPaymentTransactionData());
            String provider = AppUtils.getStringOrDefault(payObject, "provider", "");

            Iterator<PaymentMethod> iterator = adapter.enabledItems.iterator();
            while (iterator.hasNext()) {
              PaymentMethod e = iterator.next();
              // Keeps cash methods, GENERIC and SIGNATURE types, NATIVE_A920 when the original
              // provider was "ZVT", and any method whose type name equals the provider
              // case-insensitively. Example: original provider "SPOS" keeps an SPOS method and
              // drops a GPTOM one. When the reference has no transaction data, nothing is removed.
              if (!e.isCash() && !(e.getType().name().equalsIgnoreCase(PaymentProvider.GENERIC.name()) || e.getType().name().equalsIgnoreCase(PaymentProvider.SIGNATURE.name())) &&
                      !(e.getType().name().equalsIgnoreCase(PaymentProvider.NATIVE_A920.name()) && provider.equalsIgnoreCase("ZVT")) &&
                      !e.getType().name().equalsIgnoreCase(provider)) {
                iterator.remove();
              }
            }
          }
        } catch (Exception e) {
          // Any failure, such as unparsable JSON, is only logged; entries already removed stay
          // removed and the rest stay enabled.
          AppLogger.errorException("CashActivityPaymentMethodsListViewAdapter.onlyAllowOriginalPaymentDrivers: Failed with: ", e);
        }
      }
    }

    // The button height comes from COMMAND_BTN_HEIGHT but is floored at 40 dp in pixels, replacing
    // the earlier value of 40. Example: at density 2.0 the floor is 80 px, so a setting of 60
    // becomes 80.
    int minButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    adapter.itemHeight = SettingKey.COMMAND_BTN_HEIGHT.getInt();
    if (adapter.itemHeight < minButtonHeight) {
      adapter.itemHeight = minButtonHeight;
    }
    paymentMethodsGrid.setAdapter(adapter);
    // One method gives one column, an even count gives two and any other odd count three; for
    // example 4 methods give 2 columns and 5 give 3.
    if (adapter.items.size() == 1) {
      paymentMethodsGrid.setNumColumns(1);
    } else if (adapter.items.size() % 2 == 0) {
      paymentMethodsGrid.setNumColumns(2);
    } else {
      paymentMethodsGrid.setNumColumns(3);
    }

    // The switch is checked exactly when the receipt's taxMode is 2.
    taxModeSwitch.setChecked(receipt.taxMode == 2);
  }
  
  public void onCloseBtnClick(View closeBtnView) {
    finishCash();
  }
  
  public void onOKBtnClick(View okBtnView) {
    // Books with an empty method name, the same value onResume uses when the auto-perform intent
    // has no method extra.
    startBooking("");
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so it is already in place when the base class runs its own
    // onCreate.
    super.useLocalTheme = true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cash);
    
    switchBox = findViewById(R.id.switchBox);
    taxModeSwitch = findViewById(R.id.taxModeSwitch);
    printInvoiceSwitch = findViewById(R.id.printInvoiceSwitch);
    sendInvoiceSwitch = findViewById(R.id.sendInvoiceSwitch);
    printAddonTextSwitch = findViewById(R.id.printAddonTextSwitch);
    receiptAmountPicker = findViewById(R.id.amountReceiptNumberPicker);
    tipAmountPicker = findViewById(R.id.amountTipNumberPicker);
    givenAmountPicker = findViewById(R.id.amountGivenNumberPicker);
    changeAmountPicker = findViewById(R.id.amountChangeNumberPicker);
    totalAmountPicker = findViewById(R.id.amountTotalNumberPicker);
    tipStripContainer = findViewById(R.id.tipStripContainer);
    tipStripToggle = findViewById(R.id.tipStripTextView);
    numberKeyBox = findViewById(R.id.numberKeyBox);
    cashButton = findViewById(R.id.cashBtn);
    cashButtonStrokeView = findViewById(R.id.cashBtnDiagonalStrokeView);
    
    this.number0Button = findViewById(R.id.number0Btn);
    this.number1Button = findViewById(R.id.number1Btn);
    this.number2Button = findViewById(R.id.number2Btn);
    this.number3Button = findViewById(R.id.number3Btn);
    this.number4Button = findViewById(R.id.number4Btn);
    this.number5Button = findViewById(R.id.number5Btn);
    this.number6Button = findViewById(R.id.number6Btn);
    this.number7Button = findViewById(R.id.number7Btn);
    this.number8Button = findViewById(R.id.number8Btn);
    this.number9Button = findViewById(R.id.number9Btn);
    commaButton = findViewById(R.id.commaBtn);
    backspaceButton = findViewById(R.id.backspaceBtn);
    
    paymentMethodsGrid = findViewById(R.id.PaymentMethodsListView);
    
    overlayBox = findViewById(R.id.overlayBox);
    closeButton = findViewById(R.id.closeBtn);
    hintTextView = findViewById(R.id.hintTextView);
    
    // The saved tip flag is read before paymentState is seeded, so a recreated screen keeps the
    // user's tip strip choice.
    if (savedInstanceState != null) {
      tipEnabled = savedInstanceState.getBoolean("isTipEnabled", false);
    }
    
    // A missing extra falls back to id -1.
    receipt = Receipt.getById(getIntent().getLongExtra("receiptID", -1));
    paymentState = ReceiptPositionProcedures.createPaymentState();
    paymentState.receipt = receipt;
    paymentState.userId = User.currentUser().userId;
    paymentState.tipAmount = receipt.getAmountTip();
    // The total starts as gross sum plus tip, for example 20.00 + 1.50 = 21.50; the initial tip is
    // kept separately in the state.
    paymentState.amountTotal = receipt.getAmountSumGross() + receipt.getAmountTip();
    paymentState.initialAmountTip = receipt.getAmountTip();
    paymentState.amountGiven = null;
    // A stored given amount of exactly 0.0 counts as nothing given, so amountGiven stays null and
    // the field shows its hint instead of a number.
    if (receipt.getAmountGiven() != 0.0) {
      paymentState.amountGiven = receipt.getAmountGiven();
      paymentState.initialAmountGiven = receipt.getAmountGiven();
      paymentState.initialAmountChange = receipt.amountChange;
    }
    paymentState.tipStripEnabled = tipEnabled;

    // In process mode 0, a receipt that already carries a non-zero tip forces the tip strip on and
    // tints its toggle as pressed, whatever the saved flag was.
    if (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0 && paymentState.tipAmount.doubleValue() != 0.0) {
      paymentState.tipStripEnabled = true;
      tipStripToggle.setChecked(true);
      tipStripToggle.setDrawableTint(UIUtility.getThemeColor(this, R.attr.simpleButtonBackgroundColorPressed));
    }
    
    // Negative receipts get their change calculated here as well as in the unconditional call
    // before updateScreen.
    if (receipt.getAmountSumGross() < 0) {
      ReceiptPositionProcedures.calculateChange(paymentState);
    }
    
    // finish() does not return from onCreate, so the rest of the setup below still runs for a
    // non-editable receipt.
    if (!receipt.isEditable(true)) {
      AppLogger.warn("CashActivity: Receipt is not editable");
      finish();
    }
    
    // After recreation, if the driver of the saved payment method still reports executing, the
    // overlay is shown at once so no second booking can start.
    if (savedInstanceState != null) {
      String text = savedInstanceState.getString("paymentMethod", "");
      if (!text.isEmpty()) {
        PaymentMethod paymentMethod = PaymentMethod.findByName(text, true);
        PaymentProvider paymentProvider = paymentMethod.getType();
        if (paymentProvider.driver.isExecuting()) {
          //show spinner overlay
          AppLogger.warn("CashActivity: transaction still running");
          lockInput();
        }
      }
    }

    DecimalFormat twoDecimalFormat = Utility.twoDecimalFormat;

    // The receipt and change pickers are display-only and get the read-only background; a minimum
    // of Integer.MIN_VALUE lets negative receipt sums appear.
    receiptAmountPicker.setEnabled(false);
    receiptAmountPicker.setSuffixText(SettingKey.CURRENCY.getString());
    receiptAmountPicker.setButtonsVisible(false);
    receiptAmountPicker.setStrikeThroughLabel(false);
    receiptAmountPicker.setAllowNull(true);
    receiptAmountPicker.setBackground(UIUtility.getDrawableSafe(this, R.drawable.background_edittext_readonly));
    receiptAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    receiptAmountPicker.setOutputFormatter(twoDecimalFormat);
    receiptAmountPicker.labelView.setGravity(Gravity.RIGHT);
    receiptAmountPicker.setMinValue(Integer.MIN_VALUE); //Set all numbers allowed - see more in method!
    receiptAmountPicker.negativeAllowed = true;

    tipAmountPicker.setSuffixText(SettingKey.CURRENCY.getString());
    tipAmountPicker.setNullableValue(null, false);
    tipAmountPicker.setButtonsVisible(false);
    tipAmountPicker.setStrikeThroughLabel(false);
    tipAmountPicker.setAllowNull(true);
    tipAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    tipAmountPicker.setOutputFormatter(twoDecimalFormat);
    // The soft keyboard is suppressed for the editable pickers, so digits arrive through the
    // on-screen number buttons wired below.
    tipAmountPicker.setSoftInputSuppressed(true);
    tipAmountPicker.ignoreTextChange = true;
    tipAmountPicker.labelView.setGravity(Gravity.RIGHT);
    tipAmountPicker.suppressFocus = SettingKey.KEYBOARD_PRICE_NO_DECIMAL.getBoolean();
    tipAmountPicker.setMinValue(Integer.MIN_VALUE); //Set all numbers allowed - see more in method!
    tipAmountPicker.negativeAllowed = true;
    tipAmountPicker.setKeepDecimalSignInExtraFieldOnEmpty(true);

    totalAmountPicker.setButtonsVisible(false);
    totalAmountPicker.setStrikeThroughLabel(false);
    totalAmountPicker.setSuffixText(SettingKey.CURRENCY.getString());
    totalAmountPicker.setAllowNull(true);
    totalAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    totalAmountPicker.setOutputFormatter(twoDecimalFormat);
    totalAmountPicker.setSoftInputSuppressed(true);
    totalAmountPicker.ignoreTextChange = true;
    totalAmountPicker.setPrefixText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal));
    totalAmountPicker.setPrefixTextColor(UIUtility.getThemeColor(this, R.attr.labelTextColor));

    totalAmountPicker.setLabel("");

    totalAmountPicker.suppressFocus = SettingKey.KEYBOARD_PRICE_NO_DECIMAL.getBoolean();
    totalAmountPicker.setMinValue(Integer.MIN_VALUE); //Set all numbers allowed - see more in method!
    totalAmountPicker.negativeAllowed = true;
    // Forcing WRAP_CONTENT on the decimal sign view keeps the sign visible even for whole amounts.
    totalAmountPicker.decimalSignView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT; //Always display decimal sign!
    totalAmountPicker.setKeepDecimalSignInExtraFieldOnEmpty(true);

    givenAmountPicker.setButtonsVisible(false);
    givenAmountPicker.setStrikeThroughLabel(false);
    givenAmountPicker.setSuffixText(SettingKey.CURRENCY.getString());
    givenAmountPicker.setAllowNull(true);
    givenAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    givenAmountPicker.setOutputFormatter(twoDecimalFormat);
    givenAmountPicker.setSoftInputSuppressed(true);
    givenAmountPicker.ignoreTextChange = true;
    givenAmountPicker.labelView.setGravity(Gravity.RIGHT);

    givenAmountPicker.suppressFocus = SettingKey.KEYBOARD_PRICE_NO_DECIMAL.getBoolean();
    givenAmountPicker.setMinValue(Integer.MIN_VALUE); //Set all numbers allowed - see more in method!
    givenAmountPicker.negativeAllowed = true;

    changeAmountPicker.setEnabled(false);
    changeAmountPicker.setButtonsVisible(false);
    changeAmountPicker.setSuffixText(SettingKey.CURRENCY.getString());
    changeAmountPicker.setAllowNull(true);
    changeAmountPicker.setBackground(UIUtility.getDrawableSafe(this, R.drawable.background_edittext_readonly));
    changeAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    changeAmountPicker.setOutputFormatter(twoDecimalFormat);
    changeAmountPicker.labelView.setGravity(Gravity.RIGHT);
    changeAmountPicker.setMinValue(Integer.MIN_VALUE); //Set all numbers allowed - see more in method!

    // Listener codes as wired here: digits 1 to 9 pass their own value, 0 passes 10, comma 11 and
    // backspace 12; the tip strip toggle uses 13 and the tax switch 0.
    number0Button.setOnClickListener(new CashClickListener(this, 10));
    number1Button.setOnClickListener(new CashClickListener(this, 1));
    number2Button.setOnClickListener(new CashClickListener(this, 2));
    number3Button.setOnClickListener(new CashClickListener(this, 3));
    number4Button.setOnClickListener(new CashClickListener(this, 4));
    number5Button.setOnClickListener(new CashClickListener(this, 5));
    number6Button.setOnClickListener(new CashClickListener(this, 6));
    number7Button.setOnClickListener(new CashClickListener(this, 7));
    number8Button.setOnClickListener(new CashClickListener(this, 8));
    number9Button.setOnClickListener(new CashClickListener(this, 9));
    commaButton.setOnClickListener(new CashClickListener(this, 11));
    backspaceButton.setOnClickListener(new CashClickListener(this, 12));

    // Picker listener codes: 0 for the addon text switch, 1 for given, 2 for tip and 3 for total.
    printAddonTextSwitch.setOnCheckedChangeListener(new CashActivityPickerListener(this, 0));

    givenAmountPicker.setOnEditorActionListener(new ActivityEditorActionHandler(4, this));

    // With the no-decimal keyboard setting the comma key becomes INVISIBLE rather than GONE, so
    // the keypad grid keeps its shape.
    if (SettingKey.KEYBOARD_PRICE_NO_DECIMAL.getBoolean()) {
      commaButton.setVisibility(View.INVISIBLE);
    }
    
    if (SettingKey.KEYBOARD_PRICE_NO_DECIMAL.getBoolean()) {
      commaButton.setVisibility(View.INVISIBLE);
    }
    
    this.givenAmountPicker.setOnValueChangedListener(new CashActivityPickerListener(this, 1));
    this.tipAmountPicker.setOnValueChangedListener(new CashActivityPickerListener(this, 2));
    this.totalAmountPicker.setOnValueChangedListener(new CashActivityPickerListener(this, 3));
    tipStripToggle.setOnClickListener(new CashClickListener(this, 13));
    
    // The tax mode switch appears only when alternative tax handling is non-zero, with both labels
    // taken from settings.
    if (AppUtils.getTaxAlternativeHandling() == 0) {
      taxModeSwitch.setVisibility(View.GONE);
    } else {
      taxModeSwitch.setVisibility(View.VISIBLE);
      taxModeSwitch.setTextOff(SettingKey.TAX_ALTERNATIVE_LABEL1.getString());
      taxModeSwitch.setTextOn(SettingKey.TAX_ALTERNATIVE_LABEL2.getString());
      taxModeSwitch.setOnClickListener(new CashClickListener(this, 0));
    }
    
    // Change and display text are computed before updateScreen because updateScreen only copies
    // state values into the views.
    ReceiptPositionProcedures.calculateChange(paymentState);
    ReceiptPositionProcedures.updateDisplayText(paymentState);
    updateScreen();
    
    CustomerDisplayManagerHolder.manager.showReceiptTotal(receipt);
    
    // Back presses go through a BackPressCallback created with code 13 and this activity.
    BackPressCallback callback = new BackPressCallback(13, this);
    getOnBackPressedDispatcher().addCallback(callback);

  }
  
  @Override
  public final void onPause() {
    super.onPause();
    AppLogger.warn("CashActivity.onPause");
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    AppLogger.warn("CashActivity.onResume");

    //buttonHeight = key height | dividerHeight = divider height
    final int minButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
    // Key height is COMMAND_BTN_HEIGHT floored at 35 dp in pixels, a lower floor than the 40 dp
    // used for payment buttons.
    final int buttonHeight = SettingKey.COMMAND_BTN_HEIGHT.getInt() >= minButtonHeight ? SettingKey.COMMAND_BTN_HEIGHT.getInt() : minButtonHeight;
    
    Drawable divider = UIUtility.getDrawableSafe(this, R.drawable.divider_horizontal_small);
    final int dividerHeight = divider.getIntrinsicHeight();
    // Four key rows plus three dividers; for example 80 px keys and a 2 px divider give 4*80 + 3*2
    // = 326 px.
    numberKeyBox.getLayoutParams().height = (buttonHeight * 4) + (dividerHeight * 3);
    backspaceButton.getLayoutParams().height = buttonHeight;
    switchBox.getLayoutParams().height = UIUtility.dpToPxWithContext(this, 40) + 12;
    
    // Text sizes follow RECEIPT_FONT_SIZE: keys +3, total +13, given +6. Example: font 14 gives
    // keys 17, total 27 and given 20.
    final int textSize = SettingKey.RECEIPT_FONT_SIZE.getInt() + 3;
    cashButton.setTextSize(textSize);
    number0Button.setTextSize(textSize);
    number1Button.setTextSize(textSize);
    number2Button.setTextSize(textSize);
    number3Button.setTextSize(textSize);
    number4Button.setTextSize(textSize);
    number5Button.setTextSize(textSize);
    number6Button.setTextSize(textSize);
    number7Button.setTextSize(textSize);
    number8Button.setTextSize(textSize);
    number9Button.setTextSize(textSize);
    commaButton.setTextSize(textSize);
    
    int totalPickerTextSize = SettingKey.RECEIPT_FONT_SIZE.getInt() + 13;
    int givenPickerTextSize = SettingKey.RECEIPT_FONT_SIZE.getInt() + 6;
    
    // Whether the screen is at most 350 dp wide is computed once and cached in sizeFlagCache for
    // later resumes.
    if (sizeFlagCache == null) {sizeFlagCache = UIUtility.pxToDp(this, UIUtility.getScreenBounds(this).width()) <= 350;}
    // Caps apply only when the given size exceeds the limit, and then set both sizes to it: 18 on
    // small screens (22 in mode 1 when given is above 22), 24 on tablets (28), and 38 elsewhere.
    // Example: small screen, font 18, mode 1 gives given 24, so both become 22. With font 10 the
    // given size 16 stays and the total stays 23.
    if (sizeFlagCache) {
      // Maximum size for small screens
      int max = 18;
      if (givenPickerTextSize > max) {
        if (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 1 && givenPickerTextSize > 22) max = 22;
        totalPickerTextSize = max;
        givenPickerTextSize = max;
        
      }
    } else if (isTablet()) {
      int max = 24;
      if (givenPickerTextSize > max) {
        if (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 1 && givenPickerTextSize > 28) max = 28;
        totalPickerTextSize = max;
        givenPickerTextSize = max;
      }
    } else {
      //Generic limits
      int max = 38;
      if (givenPickerTextSize>max) {
        totalPickerTextSize = max;
        givenPickerTextSize = max;
      }
    }
    
    // The receipt amount uses the total size in process mode 0 and the given size in every other
    // mode, with its suffix at 80 percent.
    if (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0) {
      final int amountReceiptFontSize = totalPickerTextSize;
      receiptAmountPicker.setTextSize(amountReceiptFontSize);
      receiptAmountPicker.setSuffixTextSize((float) (amountReceiptFontSize * 0.8));
    } else {
      final int amountReceiptFontSize = givenPickerTextSize;
      receiptAmountPicker.setTextSize(amountReceiptFontSize);
      receiptAmountPicker.setSuffixTextSize((float) (amountReceiptFontSize * 0.8));
    }
    
    tipAmountPicker.setTextSize(givenPickerTextSize);


    totalAmountPicker.setTextSize(totalPickerTextSize);
    totalAmountPicker.setSuffixTextSize((float) (totalPickerTextSize * 0.8));
    totalAmountPicker.setPrefixTextSize(14);

    givenAmountPicker.setTextSize(givenPickerTextSize);
    changeAmountPicker.setTextSize(givenPickerTextSize);
    
    tipAmountPicker.setSuffixTextSize((float) (givenPickerTextSize * 0.8));
    givenAmountPicker.setSuffixTextSize((float) (givenPickerTextSize * 0.8));
    changeAmountPicker.setSuffixTextSize((float) (givenPickerTextSize * 0.8));

    hintTextView.setTextSize(givenPickerTextSize);
    
    paymentMethodsGrid.setColumnWidth(120);
    
    //Check printer configuration
    boolean printerAvailable = false;
    // The invoice switch is shown, and preset from ENABLE_INVOICE_PRINT, as soon as one printer
    // has invoice or invoice-copy printing enabled; otherwise it is hidden.
    for (Printer2 printer2 : (java.util.List<Printer2>) Printer2.listPrinters()) {
      if (printer2.invoicePrintEnabled || printer2.invoiceCopyPrintEnabled) {
        printInvoiceSwitch.setVisibility(View.VISIBLE);
        printInvoiceSwitch.setChecked(SettingKey.ENABLE_INVOICE_PRINT.getBoolean());
        printerAvailable = true;
        break;
      }
    }
    if (!printerAvailable) printInvoiceSwitch.setVisibility(View.GONE);
    
    // Moving focus to the outer container leaves the pickers unfocused, which lets updateScreen
    // overwrite them.
    findViewById(R.id.outerContainer).requestFocus();
    
    // Tip, total and tip strip views start hidden on every resume, and the license block below
    // shows only those that apply.
    tipAmountPicker.setVisibility(View.GONE);
    totalAmountPicker.setVisibility(View.GONE);
    
    receiptAmountPicker.setPrefixText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptAmountSum));
    receiptAmountPicker.setPrefixTextSize(14);
    receiptAmountPicker.setLabel("");
    
    if (SettingKey.PAYMENT_PROCESS_MODE.getInt() != 1) {
      receiptAmountPicker.decimalSignView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT; //Always display decimal sign!
    }
    
    tipStripToggle.setVisibility(View.GONE);
    tipStripContainer.setVisibility(View.GONE);
    
    int licensedCount = LicenseManager.getLicensedCount();
    // Licensed count 2 with version at least 3.4: mode 0 with the round-up permission shows the
    // tip strip, while mode 1 shows the tip and total pickers and moves the receipt caption from
    // prefix to label. In both cases the send-invoice switch is shown.
    if (licensedCount == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
      if (User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.RECEIPT_CASH_ROUND_UP) && (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0)) {
        receiptAmountPicker.setVisibility(View.VISIBLE);
        totalAmountPicker.setVisibility(View.GONE);
        
        tipStripToggle.setVisibility(View.VISIBLE);
        tipStripContainer.setVisibility(View.VISIBLE);
        
        if (isTablet()) {
          tipStripToggle.setDrawable(null);
        }
      }
      
      if (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 1) {
        tipAmountPicker.setVisibility(View.VISIBLE);
        totalAmountPicker.setVisibility(View.VISIBLE);
        
        tipStripToggle.setVisibility(View.GONE);
        tipStripContainer.setVisibility(View.GONE);
        
        receiptAmountPicker.setPrefixText("");
        receiptAmountPicker.setPrefixTextSize(14);
        receiptAmountPicker.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptAmountSum));
        
      }
      
      sendInvoiceSwitch.setVisibility(View.VISIBLE);
    } else {
      tipStripToggle.setVisibility(View.GONE);
      tipStripContainer.setVisibility(View.GONE);
      sendInvoiceSwitch.setVisibility(View.GONE);
    }
    
    // The addon text switch needs the same license condition plus a non-empty ADDON_TEXT setting.
    if (licensedCount == 3 || (licensedCount == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4))) {
      if (!SettingKey.ADDON_TEXT.getString().isEmpty()) {
        printAddonTextSwitch.setVisibility(View.VISIBLE);
      } else {
        printAddonTextSwitch.setVisibility(View.GONE);
      }
    } else {
      printAddonTextSwitch.setVisibility(View.GONE);
    }
    
    // The cash button is re-enabled on every resume before the checks, so a restriction from an
    // earlier resume does not persist after it no longer applies.
    cashButtonStrokeView.setVisibility(View.GONE);
    cashButton.setClickable(true);
    cashButton.setEnabled(true);
    
    Customer customer = Customer.getById(receipt.customerId);
    if ((customer != null) && (customer.customerId != -1)) {
      ArrayList<PaymentMethod> customerPaymentMethodList = customer.getPaymentMethodList();
      // A customer with a non-empty method list lacking CASH, or a user without PAYMENT_CASH
      // permission, gets a disabled cash button with the diagonal stroke shown.
      if (!customerPaymentMethodList.isEmpty() && !customerPaymentMethodList.contains(PaymentMethod.CASH)) {
        cashButtonStrokeView.setVisibility(View.VISIBLE);
        cashButton.setClickable(false);
        cashButton.setEnabled(false);
      }
    }
    if (!User.currentUser().hasPermission(PermissionKey.PAYMENT_CASH, PermissionAction.ALLOWED)) {
      cashButtonStrokeView.setVisibility(View.VISIBLE);
      cashButton.setClickable(false);
      cashButton.setEnabled(false);
    }
    
    // Runs on every resume while the intent carries the extra; the paymentRunning guard in
    // startBooking rejects a repeat while a booking is still running or has completed, and a null
    // method name becomes "".
    if (getIntent().getBooleanExtra("autoperformCashPayment", false)) {
      String paymentMethodName = getIntent().getStringExtra("autoperformCashPaymentMethod");
      if (paymentMethodName == null) paymentMethodName = "";
      startBooking(paymentMethodName);
    }
    
    // Any receipt that is no longer OPEN is locked; an open receipt gets its close button back
    // unless a terminal payment was started.
    if (receipt.status != ReceiptStatus.OPEN) {
      lockInput();
    } else if (!terminalPayment){
      closeButton.setClickable(true);
    }
    
    // A new CashWindowFocusListener is registered on the outer container's view tree at each
    // resume.
    findViewById(R.id.outerContainer).getViewTreeObserver().addOnWindowFocusChangeListener(new CashWindowFocusListener(this));
    
  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("isTipEnabled", tipEnabled);
    if (paymentState.receipt.status == ReceiptStatus.OPEN && (paymentState.note != null && !paymentState.note.isEmpty())) {
      outState.putString("paymentMethod", paymentState.note);
    }
  }
}
