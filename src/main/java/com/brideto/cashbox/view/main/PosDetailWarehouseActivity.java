/*
 * Shows one receipt position as a warehouse booking and lets the user edit its quantity,
 * direction, memo and warehouse. onCreate loads the position named by the intent's receipt and
 * position ids into currentPos, sets up the views, and enables controls according to the
 * position's flags. The picker shows the quantity as an absolute value, and the in/out toggles
 * carry the sign: a stored negative quantity means goods were booked in. savePosFields writes
 * pending edits back into the position; acceptPos, onPause and the Enter key depend on it.
 * acceptPos then validates and saves, and cancelPosDetail undoes the position.
 */
package com.brideto.cashbox.view.main;

import app.pelsavio.BackPressCallback;
import app.notification.ThemedActivity;
import app.ui.helpers.AppUtils;
import listeners.QuantityPickerListener;
import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.Balance;
import app.cashbox.ui.PosReceiptItem;
import app.cashbox.ui.WarehouseClickListener;
import app.misc.TaggedAdapter;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import analytics.Sounds;
import time.Clock;
import app.group.User;
import app.files2.Message2;
import app.files2.Utility;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class PosDetailWarehouseActivity extends ThemedActivity {
  /**
   * Equal to RESULT_CANCELED, so a caller sees the same result code for a plain close and for a
   * cancel.
   */
  public static final int RESULT_NONE = RESULT_CANCELED;
  public TextView titleView;
  public View toggleBox;
  public ToggleButtonWithScaledImage warehouseOutButton;
  public ToggleButtonWithScaledImage warehouseInButton;
  public TextView warningView;
  public NumberPickerWithLabel quantityPicker;
  public EditTextWithLabel posText;
  public EditTextWithLabel memoText;
  public SelectionButtonWithLabel balanceSelection;
  public TextView balanceInfoView;
  public TextView posInfoView;
  public ButtonWithScaledImage acceptButton;
  public ButtonWithScaledImage cancelButton;
  
  /**
   * Loaded in onCreate and read later by dispatchKeyEvent and onPause, so those rely on onCreate
   * having reached loadPositionInfo.
   */
  public PosReceiptItem currentPos;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the flag is already in place while the base class runs its
    // onCreate.
    useLocalTheme=true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_receipt_pos_detail_warehouse);
    titleView = (TextView) findViewById(R.id.titleTextView);
    toggleBox = findViewById(R.id.toggleBtnBox);
    warehouseOutButton = (ToggleButtonWithScaledImage) findViewById(R.id.warehouseOutToggleButton);
    warehouseInButton = (ToggleButtonWithScaledImage) findViewById(R.id.warehouseInToggleButton);
    warningView = (TextView) findViewById(R.id.receiptPosWarningTextView);
    quantityPicker = (NumberPickerWithLabel)findViewById(R.id.quantityPicker);
    posText = (EditTextWithLabel) findViewById(R.id.posText);
    memoText = (EditTextWithLabel) findViewById(R.id.memoText);
    balanceSelection = (SelectionButtonWithLabel)findViewById(R.id.balanceSelectionBtn);
    balanceInfoView = (TextView) findViewById(R.id.balanceInfoTextView);
    posInfoView = (TextView) findViewById(R.id.posInfoTextView);
    acceptButton = (ButtonWithScaledImage)findViewById(R.id.acceptBtn);
    cancelButton = (ButtonWithScaledImage)findViewById(R.id.cancelBtn);
    ButtonWithScaledImage discardButton = (ButtonWithScaledImage)findViewById(R.id.discardBtn);
    
    // Each listener gets this activity and a distinct code from 0 to 4, one per button, so a
    // single listener class serves all five buttons.
    warehouseOutButton.setOnClickListener(new WarehouseClickListener(this, 0));
    warehouseInButton.setOnClickListener(new WarehouseClickListener(this, 1));
    acceptButton.setOnClickListener(new WarehouseClickListener(this, 2));
    cancelButton.setOnClickListener(new WarehouseClickListener(this, 3));
    discardButton.setOnClickListener(new WarehouseClickListener(this, 4));

    quantityPicker.setMinValue(0);
    quantityPicker.setMaxValue(9999999);
    quantityPicker.setStepSize(1);
    quantityPicker.padWithZeros = false;
    quantityPicker.boldNumbers = false;
    quantityPicker.setReverseLogicForNegativeValues(true);
    quantityPicker.negativeAllowed = true;
    // Quantity changes go to a QuantityPickerListener tagged 28 that holds this activity.
    quantityPicker.setOnValueChangedListener(new QuantityPickerListener(28, this));
    
    // Read-only here, but savePosFields still writes it back whenever pendingUserEdit is set.
    posText.setIsReadonly(true);

    balanceSelection.setDrawable(getResources().getDrawable(R.drawable.warehouse));
    balanceSelection.setLabel(getString(R.string.lbl_warehouse));
    balanceSelection.setLabelSelectionDialog(getString(R.string.lbl_selectSomething).replace("$1", getString(R.string.lbl_warehouse)));
    balanceSelection.setMultiselect(false);
    balanceSelection.showFilter = false;
    balanceSelection.setOnSelectionChangedListener(new TaggedAdapter(21, this));
    
    long posId=getIntent().getLongExtra("receiptPosID", -1);
    long receiptId=getIntent().getLongExtra("receiptID", -1);
    currentPos = ReceiptPositionProcedures.loadPositionInfo(this, receiptId, posId);
    warehouseOutButton.setEnabled(currentPos.editable);
    warehouseInButton.setEnabled(currentPos.editable);
    quantityPicker.setEnabled(currentPos.editable);
    memoText.setIsReadonly(!currentPos.editable);
    balanceSelection.setIsReadonly(!currentPos.editable);
    // Replaces the previous call's effect. The warehouse selection becomes read-only only when
    // both editable and balanceEditable are false, so a non-editable position whose balance is
    // editable can still change its warehouse.
    balanceSelection.setIsReadonly(!currentPos.editable && !currentPos.balanceEditable);
    acceptButton.setVisibility(currentPos.editable?View.VISIBLE:View.GONE);    
    // Cancel needs both editable and cancelAllowed; accept needs only editable.
    cancelButton.setVisibility(currentPos.editable && currentPos.cancelAllowed?View.VISIBLE:View.GONE);    
        
    // eine Ware wurde eingebucht, wenn dieser Wert negativ ist
    double quantity = currentPos.position.quantity;
    // Receipt types 10, 11 and 12 hide the toggles and show a fixed title chosen by the sign; for
    // example, quantity -3 shows the warehouse-in title. Every other type shows the toggles and
    // hides the title.
    switch (currentPos.receipt.receiptType) {
      case 10:
      case 11:
      case 12:
        toggleBox.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        if (quantity<0) {
          titleView.setText(R.string.lbl_warehouseIn);
        }
        else {  
          titleView.setText(R.string.lbl_warehouseOut);
        }
        break;    
      default:
        titleView.setVisibility(View.GONE);
        toggleBox.setVisibility(View.VISIBLE);
        titleView.setText(R.string.lbl_warehouseBooking);
        break;
    }
    // A quantity of 0 counts as an outgoing booking.
    if (currentPos.position.quantity<0) {
      warehouseInButton.setChecked(true);
      warehouseOutButton.setChecked(false);        
    }
    else {
      warehouseOutButton.setChecked(true);        
      warehouseInButton.setChecked(false);
    }
    quantityPicker.setSuffixText(currentPos.position.getQuantityUnit());
    quantityPicker.setOutputFormatter(currentPos.product.getNumberFormat());
    // The allowed decimal places come from the product and depend on the current quantity.
    quantityPicker.setNumberOfAllowedDecimalPlaces(currentPos.product.getDecimalPlaces(quantity));
    
    balanceSelection.setupEntities(EntityType.BALANCE, Balance.listCoupons(false), Balance.findById(-1));

    // Info-Ausgabe aufbereiten
    String lastChanged=currentPos.position.getChangedAt().withZone(Clock.now()).format(Utility.dotDateTimeMinutes);
    String changeInfo=getString(R.string.lbl_lastChanged)+": "+lastChanged;
    
    // Nutzer Info anfügen
    {
      // A user with userId -1 means no change user, and no name is appended.
      User user=User.findById(currentPos.position.changedUserId);
      
      // Änderungsnutzer anzeigen?
      boolean showUser=user.userId!=-1;
  
      boolean userNameNonWhite=false;
      if(showUser) {
        // Prüfen ob Nutzername nicht nur aus Leerzeichen besteht
        String nonWhiteSpaceName=user.getName();
        // Walks the name by code points, so a supplementary character is tested as one unit, and
        // stops at the first non-whitespace one. For example, a name of only spaces leaves the
        // text as just the date, while " Ann" appends ", Ann" (with its leading space kept).
        for(int i=0, len=nonWhiteSpaceName.length(); i<len; i+=Character.charCount(Character.codePointAt(nonWhiteSpaceName, i))){
          if(!Character.isWhitespace(Character.codePointAt(nonWhiteSpaceName, i))){
            userNameNonWhite=true;
            break;
          }
          
        }
      }
      
      if(showUser && userNameNonWhite) {
        changeInfo+=", "+user.getName();
      }
    }
    posInfoView.setText(changeInfo);

    // Fills the picker, texts, warehouse and info views from currentPos.
    updateViews(currentPos);

    // Lagerauswahl direkt öffnen, solange noch kein Lager gesetzt ist
    if(LicenseManager.getLicensedCount()==2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)){
      if(currentPos.position.balanceId==-1){
        balanceSelection.showSelectionDialog();
      }
    }
    
    // The default result is set up front, so leaving by back press reports RESULT_NONE unless
    // accept later sets RESULT_OK.
    setResult(RESULT_NONE);
    BackPressCallback callback =new BackPressCallback(19, this);
    getOnBackPressedDispatcher().addCallback(callback);
  }
  
  /**
   * When hideKeyboard(true) returns true, this call only closes the keyboard and a second call is
   * needed to cancel. Otherwise the position is undone; a warning or error from the undo is only
   * toasted, and the activity closes either way.
   */
  public final void cancelPosDetail() {
    if(hideKeyboard(true)) {
      return;
    }
    Message2 m = ReceiptPositionProcedures.undoPosition(this, currentPos);
    if(m.isWarningOrError()){
      AppUtils.showMessageToast(this, m, 0);
    }
    
    setResult(RESULT_NONE);
    finish();
  }
  
  /**
   * A non-editable position just closes with RESULT_OK. For an editable one, pending edits are
   * written first and the coupon is validated; a warning or error keeps the activity open with a
   * toast, otherwise the changes are saved and a sound plays.
   */
  public final void acceptPos(PosReceiptItem pri) {
    if(pri.editable) {
      savePosFields(pri);
      Message2 couponWarning=ReceiptPositionProcedures.validateCoupon(pri.position);
      if(couponWarning.isWarningOrError()) {
        AppUtils.showMessageToast(this, couponWarning, 900);
        return;
      }
      else {
        ReceiptPositionProcedures.saveChanges(pri.position);
        Sounds.instance.play();
      }
    }
    setResult(RESULT_OK);
    finish();
  }
  
  /**
   * Alle UI-Elemente sichernm, die ungespeicherte Daten enthalten
   */
  public final void savePosFields(PosReceiptItem pri) {
    // Only fields flagged by pendingUserEdit or dirty are written. If the procedure reports an
    // error, the field is reset to the value the position still holds and the message is toasted,
    // so the view and the position stay in step.
    if(pri.editable) {
      if(posText.pendingUserEdit) {
        Message2 m=ReceiptPositionProcedures.setPositionText(pri.position, posText.getTextSilently(true).toString(), true);
        if(m.isError()) {
          posText.setTextKeepSelection(pri.position.getPosTextShort(), true);
          AppUtils.showMessageToast(this, m, 0);
        }
      }
      if(memoText.pendingUserEdit) {
        Message2 m=ReceiptPositionProcedures.setMemoText(pri.position, memoText.getTextSilently(true).toString(), true);
        if(m.isError()) {
          memoText.setTextKeepSelection(pri.position.getMemoText(), true);
          AppUtils.showMessageToast(this, m, 0);
        }
      }
      if(quantityPicker.dirty) {
        // The sign comes from the toggle: a picker value of 5 with warehouse-in checked is stored
        // as -5.
        Message2 m=ReceiptPositionProcedures.changeQuantity(pri.position, warehouseInButton.checked?-1*quantityPicker.getValue(true):quantityPicker.getValue(true), true);
        if(m.isError()) {
          quantityPicker.setValue(pri.position.quantity, true, true);
          AppUtils.showMessageToast(this, m, 0);
        }
      }
    }
  }
  
  /**
   * Die angezeigten Elemente aufbauend auf den Daten des übergebenen Receipts aktualisieren
   */
  public final void updateViews(PosReceiptItem pri) {
    // The same coupon check that blocks acceptPos is shown here as a warning without blocking.
    Message2 couponWarning=ReceiptPositionProcedures.validateCoupon(pri.position);
    if(couponWarning.isWarningOrError()) {
      warningView.setText(couponWarning.text);
      warningView.setVisibility(View.VISIBLE);
    }
    else {
      warningView.setVisibility(View.GONE);
    }

    posText.setTextKeepSelection(pri.position.getPosTextShort(), true);
    memoText.setTextKeepSelection(pri.position.getMemoText(), true);
    
    // Shows the magnitude only; for example, -5 appears as 5, and the toggles set in onCreate hold
    // the direction.
    quantityPicker.setValue(Math.abs(pri.position.quantity), false, true);
    
    balanceSelection.selectEntity(Balance.findById(pri.position.balanceId));

    // An empty detail text hides the info view instead of leaving a blank line.
    String s=ReceiptPositionProcedures.buildDetailText(this, pri);
    if(s.isEmpty()){
      balanceInfoView.setText("");
      balanceInfoView.setVisibility(View.GONE);
    }
    else {
      balanceInfoView.setText(s);
      balanceInfoView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    int key=event.getKeyCode();

    if(event.getAction()==KeyEvent.ACTION_DOWN) {
      // Enter or numpad Enter without Shift accepts an editable position and cancels otherwise;
      // the event is consumed in both cases.
      if(!event.isShiftPressed() && (key==KeyEvent.KEYCODE_ENTER || key==KeyEvent.KEYCODE_NUMPAD_ENTER)){
        if(currentPos.editable) {
          acceptPos(currentPos);
        }
        else {
          cancelPosDetail();        
        }
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public final void onPause() {
    super.onPause();
    // Pending edits are written into the position when the activity pauses, but saveChanges is
    // called only from acceptPos.
    savePosFields(currentPos);
  }
}
