/*
 * Listens to the scale and to the number pad, value field and warehouse selection of the product
 * detail screen, and writes all of them into the activity's current receiptPosState. A scale
 * reading stores its context as JSON on the position and copies the weight into the quantity
 * picker. A final reading also closes the weighing dialog and writes a protocol entry for the
 * receipt. On a final successful reading the scale is released, and a save that was waiting for
 * the weight is completed. Digit and clear input becomes key events dispatched through the
 * activity, so it reaches whichever view holds focus.
 */
package app.cashbox.ui;

import android.view.KeyEvent;
import android.view.View;

import analytics.Sounds;
import app.cashbox.data.ProtocolEntry;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.NumberPadListener;
import app.model.tse.ValueChangeListener;
import app.notification.ListCallback;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.scale.ScaleCallback;
import app.scale.ScaleServiceHolder;
import app.settings3.EntityType;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import app.receipt.Balance;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.pepperm.cashbox.demo.R;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PosDetailScaleListener
    implements ScaleCallback, ListCallback, NumberPadListener, ValueChangeListener {
  public final PosDetailProductActivity activity;

  public PosDetailScaleListener(PosDetailProductActivity posDetailProductActivity) {
    this.activity = posDetailProductActivity;
  }

  @Override // app.scale.ScaleCallback
  public void onScaleData(
      double d,
      double d2,
      double d3,
      int i,
      String str,
      double d4,
      boolean z,
      boolean z2,
      boolean z3) {
    // Logged on every call, before any flag is checked, with z3 and z2 shown under their log
    // labels.
    AppLogger.warnTagged(
        "Speedy",
        "PosDetailProductActivity.scaleListener: called with isFinal=" + Utility
            .yesNoLabel(z3) + ", isError=" + Utility.yesNoLabel(z2));
    PosDetailProductActivity posDetailProductActivity = this.activity;
    PosReceiptItem posDetailState = posDetailProductActivity.receiptPosState;
    // If z or z2 is set, the stored scale context is wiped and the quantity is set to zero instead
    // of the weight.
    if (z || z2) {
      posDetailState.position.setScaleData(null, "scaleData");
      posDetailProductActivity.quantityPicker.setValue(0.0d, true, false);
    } else {
      // The scale context holds gross and tare as strings from Double.toString, so 1.25 is stored
      // as "1.25", plus the tare type and the driver type.
      String strN = SettingKey.SCALE_DRIVER_TYPE.getStringValue();
      JSONObject jSONObject = new JSONObject();
      try {
        jSONObject.put("weightGross", Double.toString(d));
        jSONObject.put("weightTare", Double.toString(d2));
        String tareType;
        // Tare codes 1 to 5 map to the five names below. Any other code reaches throw null, and
        // the resulting NullPointerException is not caught by the JSONException handler, so it
        // leaves onScaleData.
        if (i != 1) {
          if (i != 2) {
            if (i != 3) {
              if (i != 4) {
                if (i != 5) {
                  throw null;
                }
                tareType = "NONE";
              } else {
                tareType = "PRESET_PRODUCT";
              }
            } else {
              tareType = "PRESET_GLOBAL";
            }
          } else {
            tareType = "MANUAL_USER_ENTRY";
          }
        } else {
          tareType = "MANUAL_WEIGHED";
        }
        jSONObject.put("tareType", tareType);
        jSONObject.put("scaleDriverName", strN);
      } catch (JSONException e) {
        // A JSON failure is only logged; the object as filled so far is still stored on the
        // position.
        AppLogger.wtfException(
            "ScaleContextDataKeys.buildContainerObject: could not set values for scaleContext.",
            e);
      }
      posDetailState.position.setScaleData(jSONObject, "scaleData");
      // The current sign of the quantity is kept: with the picker at -1 and a weight of 0.75 the
      // new quantity is -0.75, otherwise 0.75.
      if (posDetailProductActivity.quantityPicker.getValue(false) < 0.0d) {
        posDetailProductActivity.quantityPicker.setValue(-d3, true, false);
      } else {
        posDetailProductActivity.quantityPicker.setValue(d3, true, false);
      }
    }
    // For non-final readings nothing more happens here except the info text refresh at the end.
    if (z3) {
      AlertDialog alertDialog = posDetailProductActivity.weighingDialog;
      if (alertDialog != null) {
        alertDialog.dismiss();
      }
      // Error readings play the error sound and show a toast, then write a protocol entry headed
      // with the receipt number and the position id.
      if (z2) {
        Sounds.soundPlayer.playErrorSound();
        AppUtils.showToastNoIcon(
            posDetailProductActivity,
            posDetailProductActivity.getString(R.string.lbl_error),
            900);
        String str2 =
            posDetailProductActivity.getString(R.string.lbl_receipt)
                + " "
                + posDetailState.receipt.getReceiptNumber()
                + " "
                + posDetailProductActivity.getString(R.string.lbl_receiptPosShortAbbr)
                + " "
                + posDetailState.position.receiptPosId;
        String str3 =
            posDetailProductActivity.getString(R.string.lbl_scale)
                + " "
                + posDetailProductActivity.getString(R.string.lbl_error);
        ProtocolEntry.log(
            posDetailState.position.receiptId,
            str2,
            str3,
            EntityType.RECEIPT);
      } else if (z) {
        // Reported the same way as an error reading, but startWeighing is called again afterwards.
        Sounds.soundPlayer.playErrorSound();
        AppUtils.showToastNoIcon(
            posDetailProductActivity,
            posDetailProductActivity.getString(R.string.lbl_scaleIsNegative),
            900);
        String str4 =
            posDetailProductActivity.getString(R.string.lbl_receipt)
                + " "
                + posDetailState.receipt.getReceiptNumber()
                + " "
                + posDetailProductActivity.getString(R.string.lbl_receiptPosShortAbbr)
                + " "
                + posDetailState.position.receiptPosId;
        String str5 =
            posDetailProductActivity.getString(R.string.lbl_scaleIsNegative);
        ProtocolEntry.log(
            posDetailState.position.receiptId,
            str4,
            str5,
            EntityType.RECEIPT);
        posDetailProductActivity.startWeighing();
      } else {
        String str6 =
            posDetailProductActivity.getString(R.string.lbl_receipt)
                + " "
                + posDetailState.receipt.getReceiptNumber()
                + " "
                + posDetailProductActivity.getString(R.string.lbl_receiptPosShortAbbr)
                + " "
                + posDetailState.position.receiptPosId;
        // Placeholders $1 to $3 get gross, tare and the weight d3, each at three decimals followed
        // by the unit suffix str. $4 gets d4 and $5 gets d3 again, both at two decimals followed
        // by the currency setting.
        String strReplace =
            posDetailProductActivity.getString(R.string.txt_scaleProtocol)
                .replace(
                    "$1",
                    Utility.formatRounded(d, 3, Utility.upToThreeDecimalsFormat)
                        + str)
                .replace(
                    "$2",
                    Utility.formatRounded(
                            d2,
                            3,
                            Utility.upToThreeDecimalsFormat)
                        + str)
                .replace(
                    "$3",
                    Utility.formatRounded(
                            d3,
                            3,
                            Utility.upToThreeDecimalsFormat)
                        + str);
        DecimalFormat decimalFormat = Utility.twoDecimalFormat;
        ProtocolEntry.log(
            posDetailState.position.receiptId,
            str6,
            strReplace
                .replace(
                    "$4",
                    Utility.formatRounded(d4, 2, decimalFormat) + SettingKey.CURRENCY.getStringValue())
                .replace(
                    "$5",
                    Utility.formatRounded(d3, 2, decimalFormat) + SettingKey.CURRENCY.getStringValue()),
            EntityType.RECEIPT);
        // weighingReady is set before the scale is released. Display mode 0 disables the scale and
        // other modes only stop weighing; both calls get the negation of saveInProgress.
        posDetailProductActivity.weighingReady = true;
        if (SettingKey.SCALE_DISPLAY_MODE.getIntValue() == 0) {
          ScaleServiceHolder.INSTANCE.disableScale(
              posDetailProductActivity,
              !posDetailProductActivity.saveInProgress);
        } else {
          ScaleServiceHolder.INSTANCE.stopWeighing(
              posDetailProductActivity,
              !posDetailProductActivity.saveInProgress);
        }
        // A save that was waiting for the weight has its flag cleared first and is then completed
        // with acceptPosition, so it runs once for this reading.
        if (posDetailProductActivity.saveInProgress) {
          posDetailProductActivity.saveInProgress = false;
          posDetailProductActivity.acceptPosition(posDetailState);
        }
      }
    }
    // Runs for every reading, final or not, including error readings.
    posDetailProductActivity.posInfoTextView.setText(posDetailProductActivity
        .buildInfoText(posDetailState));
  }

  @Override // app.model.tse.ValueChangeListener
  public void onClear() {
    // Key code 67 is DEL; dispatch the first two generated events
    KeyEvent[] keyEvents = Utility.createKeyPressEvents(67);
    // Needs at least two events from createKeyPressEvents, otherwise the indexing fails; any
    // further events are not dispatched.
    for (int i = 0; i < 2; i++) {
      KeyEvent keyEvent = keyEvents[i];
      this.activity.dispatchKeyEvent(keyEvent);
    }
  }

  @Override // app.model.tse.ValueChangeListener
  public void onValueChanged(View view, double d) {
    PosDetailProductActivity posDetailProductActivity = this.activity;
    PosReceiptItem posDetailState = posDetailProductActivity.receiptPosState;
    // Edited fields are saved into the state first, so the quantity labels are built from the new
    // value.
    posDetailProductActivity.saveEditedFields(posDetailState);
    posDetailProductActivity.updateQuantityLabels(posDetailState, false);
  }

  @Override // app.model.tse.NumberPadListener
  public void onDigitEntered(String str) {
    // The digits are replayed as key events through the activity, in the order createKeyEvents
    // returns them.
    for (KeyEvent keyEvent :
        Utility.createKeyEvents(str, false)) {
      this.activity.dispatchKeyEvent(keyEvent);
    }
  }

  @Override // app.notification.ListCallback
  public void onItemsChanged(List list) {
    // An empty selection is ignored; when several items are selected, only the first id is used.
    if (list.size() > 0) {
      long id = ((SelectableItem) list.get(0)).getId();
      PosDetailProductActivity posDetailProductActivity = this.activity;
      PosReceiptItem posDetailState = posDetailProductActivity.receiptPosState;
      // The detail text is built and stored before the warehouse changes, so balanceInfoText
      // reflects the position as it was before the change.
      String strBuildDetailText = ReceiptPositionProcedures.buildDetailText(
          DbUtility.requireContext(),
          posDetailState);
      ReceiptPosition receiptPosition = posDetailState.position;
      posDetailProductActivity.balanceInfoText = strBuildDetailText;
      posDetailProductActivity.saveEditedFields(posDetailState);
      ReceiptPositionProcedures.changeWarehouse(receiptPosition, id);
      // Product type ordinal 2, with a positive receipt gross sum and a positive balance total,
      // forces the quantity negative: 3 becomes -3, and -3 stays -3.
      if (receiptPosition.productType.ordinal() == 2
          && posDetailState.receipt.getAmountSumGross() > 0.0d
          && Balance.findById(receiptPosition.balanceId).totalValue()
              > 0.0d) {
        ReceiptPositionProcedures.changeQuantity(
            receiptPosition,
            -Math.abs(receiptPosition.quantity),
            true);
      }
      // After every change above, the price, then the field views, then the weighing product are
      // refreshed.
      posDetailProductActivity.recalculateBalancePrice(posDetailState);
      posDetailProductActivity.refreshFieldViews(posDetailState);
      posDetailProductActivity.updateWeighingProduct(posDetailState);
    }
  }

  @Override // app.model.tse.NumberPadListener
  public void onBackspace() {
    // Backspace only moves focus to contentBox; no key event is sent.
    this.activity.contentBox.requestFocus();
  }
}
