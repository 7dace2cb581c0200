/*
 * Edits a single receipt position in a dialog-like screen. onCreate loads the position, its
 * product and the receipt through ReceiptPositionProcedures.loadPositionInfo into receiptPosState.
 * It then shows, hides, limits and labels every view according to the product type and the item's
 * flags. Data moves in two directions: refreshFieldViews and updateQuantityLabels write the
 * position's values into the views, and saveEditedFields writes only the fields the user changed
 * back into the position. Most actions follow the order save, change the position, then refresh.
 * acceptPosition validates and commits the position, and discardAndFinish undoes it. Weighing runs
 * through ScaleServiceHolder.INSTANCE between startWeighing and finishOrStopWeighing, with
 * weighingReady set to false while it runs.
 */
package com.brideto.cashbox.view.main;

import app.group.User;

import app.pelsavio.BackPressCallback;
import app.pelsavio.CallbackDispatcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.p0_2;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.NumberPadView;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.opi.ch.a_2;

import app.notification.ThemedActivity;

import androidx.activity.result.ActivityResultLauncher;

import app.files2.Utility;

import app.model.tse.SimpleAlertDialog;

import java.util.ArrayList;
import java.util.BitSet;

import logging.ExceptionLogger;

import app.helper.DbUtility;

import app.cashbox.ui.PosDetailClickListener;
import app.cashbox.ui.PosDetailRunnable;
import app.cashbox.ui.PosDetailScaleListener;
import app.cashbox.ui.PosDetailDiscountListener;
import app.cashbox.ui.PosDetailFocusListener;
import app.cashbox.ui.PosReceiptItem;
import app.cashbox.ui.ProductVariantAdapter;
import app.cashbox.ui.DiscountListAdapter;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.settings3.EntityType;

import org.json.JSONException;
import org.json.JSONObject;

import app.scale.ScaleDriverProxy;
import app.scale.ScaleServiceHolder;

import time.Clock;

import app.product.Product;
import app.product.ProductVariant;
import app.product.PriceLevel;
import app.product.ProductType;

import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.ReceiptPosition;
import app.receipt.Receipt;
import app.receipt.Balance;

import enums.BarcodeTypes;

import analytics.Sounds;

import app.db.CashboxDbHelper;

import app.log.AppLogger;

import app.model.tse.UIUtility;

import app.ui.helpers.AppUtils;

import app.customer.CustomerGroupComparator;

import app.files2.Message2;

/**
 * Every view field is public and stays null until onCreate binds it from the layout. Any method
 * that touches a view therefore needs onCreate to have run first.
 */
public class PosDetailProductActivity extends ThemedActivity
{
    public static final int RESULT_NONE = 0;

    /**
     * Holds the position, product, receipt and per-item UI flags. onCreate fills it once from the
     * intent's receiptID and receiptPosID extras, and the other methods read it, so none of them
     * can run before that load.
     */
    public PosReceiptItem receiptPosState;

    public ButtonWithScaledImage acceptButton;
    public ButtonWithScaledImage addDiscountButton;
    public ButtonWithScaledImage cancelButton;
    public ButtonWithScaledImage priceLevelButton;
    public ToggleButtonWithScaledImage salesToggleButton;
    public ToggleButtonWithScaledImage returnToggleButton;

    public NumberPadView numberPad;

    public ViewGroup outerContainer;
    public ViewGroup contentBox;
    public View toggleButtonBox;
    public EditTextWithLabel posTextField;
    public EditTextWithLabel memoTextField;
    public TextView posInfoTextView;
    public TextView discountInfoTextView;
    public TextView posWarningTextView;
    public TextView balanceInfoTextView;

    public NumberPickerWithLabel quantityPicker;
    public NumberPickerWithLabel pricePicker;
    public NumberPickerWithLabel priceTotalPicker;
    public SelectionButtonWithLabel balanceSelectionButton;
    public GridView variantsGridView;
    public ListViewWithoutScrolling discountListView;

    /**
     * Created only on the first forced finish of a weighing and reused after that; the branch of
     * finishOrStopWeighing where no weighing is running dismisses it.
     */
    public SimpleAlertDialog weighingDialog;
    /**
     * False only between startWeighing and the moment weighing is over. finishOrStopWeighing
     * touches the scale only while this is false, and onResume sets it to true when it starts no
     * weighing.
     */
    public boolean weighingReady = true;
    /**
     * Set to true by acceptPosition once every validation has passed, just before it asks the
     * scale to finish.
     */
    public boolean saveInProgress = false;
    /**
     * Makes the focus and weighing setup in onResume run on the first resume after onCreate and
     * not on later resumes; onCreate resets it to false.
     */
    public boolean focusRequested = false;



    public final PosDetailRunnable quantityWatcher;
    public final Handler uiHandler;
    /**
     * Cached detail text. Null means it has not been built yet, and the first call of
     * updateQuantityLabels builds it with ReceiptPositionProcedures.buildDetailText. None of the
     * shown code resets it, so it is built once per activity instance.
     */
    public String balanceInfoText;

    public final PosDetailScaleListener weighingListener;
    /**
     * The final fields are assigned here. The activity-result registration also belongs here,
     * because registerForActivityResult has to be called before the activity reaches the created
     * state, which rules out doing it in onCreate.
     */
    public PosDetailProductActivity()
    {
        super();
        quantityWatcher = new PosDetailRunnable(this, 0);
        uiHandler = new Handler(Looper.getMainLooper());
        balanceInfoText = null;
        weighingListener = new PosDetailScaleListener(this);

        p0_2 resultContract = new p0_2(1);
        // Results of this launcher go to the onResult method of a new PosDetailDiscountListener
        // that is bound to this activity.
        this.balanceLauncher = (ActivityResultLauncher) registerForActivityResult(
                resultContract, new PosDetailDiscountListener(this)::onResult
        );
    }

    public final ActivityResultLauncher balanceLauncher;

    /**
     * Builds the text for posInfoTextView. It starts with the last-changed label and the change
     * time, adds the user's name when one applies, and adds a tare line when the position carries
     * scale data. In outline the result is "<label>: <time>, <name>" followed by an optional
     * second line "<tare label>: <weight> (<unit>)".
     */
    public final StringBuilder buildInfoText(PosReceiptItem posItem)
    {
        final ReceiptPosition receiptPosition = posItem.position;
        final Product product = posItem.product;
        final User changedUser = User.findById(receiptPosition.changedUserId);
        final ReceiptPosition position = posItem.position;
        // Despite its name, this variable holds the position's change date formatted in the system
        // time zone with the dotDateTimeMinutes pattern.
        final String changedUserName = position.getChangedDate().withZone(Clock.systemZone()).format(Utility.dotDateTimeMinutes);

        final String lastChangedUserText = changedUser.getName();

        StringBuilder infoText = new StringBuilder();

        final String lblLastChanged = getString(R.string.lbl_lastChanged);
        infoText.append(lblLastChanged);
        infoText.append(": ");
        infoText.append(changedUserName);
        {
            final int lastChangedUserTextLength = lastChangedUserText.length();
            // A user id of -1 counts as no user. The name is appended only when it has at least
            // one non-whitespace code point. The loop steps by Character.charCount, so a surrogate
            // pair is tested as one character. A blank name such as "  " adds nothing, and "Max"
            // adds ", Max".
            if (changedUser.userId != -1L) {
                for (int j = 0; j < lastChangedUserTextLength; j += Character.charCount(Character.codePointAt(lastChangedUserText, j)))
                    if (!Character.isWhitespace(Character.codePointAt(lastChangedUserText, j))) {
                        infoText.append(", ");
                        infoText.append(lastChangedUserText);
                        break;
                    }
            }
            // When the position has no context JSON, or its scaleData entry is missing or null, no
            // tare line is written and only the change line is returned.
            JSONObject contextJson = position.getContextJson();

            if ((contextJson != null) && (!contextJson.isNull("scaleData")))
            {
                try
                {

                    final JSONObject scaleData = contextJson.getJSONObject("scaleData");
                    // If tareType or weightTare is missing, org.json raises a JSONException. That
                    // exception jumps to the catch below, and the text built so far is returned
                    // without a tare line.
                    String tareTypeStr = scaleData.getString("tareType");
                    int tareType;
                    try {
                        if (tareTypeStr != null) {
                            // The value 5 is the fallback both for a null string and for an
                            // IllegalArgumentException from the parse, and the next check treats 5
                            // as "write no tare line".
                            tareType = a_2.v(tareTypeStr);
                        }
                        else
                            tareType = 5;
                    }
                    catch (IllegalArgumentException e) {
                        tareType = 5;
                    }
                    if (tareType != 5) {
                        final double tareWeight = scaleData.getDouble("weightTare");
                        final int tareDecimals = product.getDecimalPlaces(tareWeight);
                        String tareUnit = "";
                        // Ordinals 0 and 1 give the unit "T", and ordinals 2 and 3 give "PT". Any
                        // other ordinal leaves the unit empty, so the line ends in "()".
                        switch (BarcodeTypes.ordinalOf(tareType))
                        {
                            case 0:
                            case 1:
                                tareUnit = "T";
                                break;
                            case 2:
                            case 3:
                                tareUnit = "PT";
                        }
                        // The weight is rounded to the product's decimal places for that weight
                        // and formatted with the product's number format. For example, a
                        // weightTare of 0.125 with 3 decimals and ordinal 1 appends a line like
                        // "<tare label>: 0.125 (T)".
                        String tareWeightHumanReadable = Utility.formatRounded(tareWeight, tareDecimals, product.getNumberFormat());
                        String lblTare = this.getString(R.string.lbl_tare);
                        infoText.append("\n").append(lblTare).append(": ").append(tareWeightHumanReadable).append(" (").append(tareUnit).append(")");
                    }

                }
                catch (JSONException e)
                {
                    AppLogger.errorException("PosDetailProductActivity.updateScreen: error reading scale context data from position.", e);
                }
            }
            return infoText;
        }
    }

    /**
     * Returns whatever confirmClose returns for the same flag and adds no logic of its own.
     */
    public final boolean hasInvalidInput(boolean withResult)
    {
        return confirmClose(withResult);
    }

    /**
     * confirmClose may veto closing. Otherwise weighing is stopped, the position is undone, and
     * the activity closes as cancelled. An undo warning or error is shown but does not keep the
     * activity open.
     */
    public final void discardAndFinish()
    {
        if (confirmClose(true))
            return;

        // Because force is false, this call always returns false and never waits for the scale. A
        // running weighing is disabled or stopped, and the position is then undone in any case.
        finishOrStopWeighing(false, false);
        Message2 result = ReceiptPositionProcedures.undoPosition(this, receiptPosState);
        if (result.isWarningOrError()) {
            AppUtils.showMessageToast(this, result, 0);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Makes the quantity usable after a new warehouse has been chosen: zero becomes 1 and a
     * negative value becomes its absolute value, so -2.5 becomes 2.5 and 0 becomes 1. The balance
     * price is then recalculated from that value.
     */
    public final void resetQuantityToWeight()
    {

        double curValue = quantityPicker.parseValue(false);

        if ( curValue ==0) {
            quantityPicker.setValue(1,true,false);
        }else{
            quantityPicker.setValue( Math.abs(curValue),true,false);
        }

        recalculateBalancePrice(receiptPosState);


    }

    /**
     * liest den Wert aus dem Feld entsprechend aus, berechnet ihn neu und held das Feld dann neu.
     */
    public final void recalculateBalancePrice(final PosReceiptItem posItem)
    {
        // Only coupon and customer-credit positions get a new price. Every other type, and a
        // quantity of exactly zero, just refreshes the views at the end.
        final ReceiptPosition receiptPosition = posItem.position;
        final ProductType itemProductType = receiptPosition.productType;
        final Product product = posItem.product;
        final Receipt receipt = posItem.receipt;
        if (receiptPosition.quantity > 0.0)
        {
            if ((itemProductType == ProductType.COUPON) || (itemProductType == ProductType.CUSTOMER_CREDIT))
            {
                // The picker edits are saved first so that the quantity and price read below are
                // the ones the user typed. Without this step the price would be computed from the
                // quantity stored before the edit.
                saveEditedFields(posItem);

                final int taxMode = receipt.taxMode;
                final double myQuantity = receiptPosition.quantity;
                final PriceLevel myPriceLevel = PriceLevel.getByLevel(posItem.position.priceLevel);
                double newPrice = product.getPrice(myPriceLevel.level, myQuantity, false);

                // A receipt in tax mode 2 uses the product's second tax percentage and every other
                // mode uses the first. onCreate labels tax handling mode 2 as "additionally" VAT.
                final double taxPercentage = (taxMode == 2) ? product.taxPercentage2 :  product.taxPercentage;
                if (AppUtils.getTaxHandlingMode() == 2)
                {
                    // Only in tax handling mode 2 is the list price passed through
                    // ExceptionLogger.applyPercentage with the chosen tax percentage before it is
                    // stored as the gross price.
                    newPrice = ExceptionLogger.applyPercentage(taxPercentage, 100.0, 1.0, newPrice);
                }


                ReceiptPositionProcedures.setGrossPrice(receiptPosition, newPrice);
            }
        } else if (receiptPosition.quantity < 0.0)
        {
            if (itemProductType == ProductType.COUPON)
            {
                saveEditedFields(posItem);
                Balance balance = Balance.findById(receiptPosition.balanceId);
                // A negative coupon quantity takes the smaller of the receipt's gross sum and the
                // coupon balance's total value. With a receipt sum of 30.00 and a balance of 50.00
                // the price is 30.00, and with a sum of 80.00 it is 50.00.
                ReceiptPositionProcedures.setGrossPrice(receiptPosition, Math.min(receipt.getAmountSumGross(), balance.totalValue()));
            } else if (itemProductType == ProductType.CUSTOMER_CREDIT)
            {
                saveEditedFields(posItem);
                Balance balance = Balance.findById(receiptPosition.balanceId);

                // Customer credit is capped the same way, but against the balance's value for this
                // product only, through totalValueFor(productId), not against the balance's whole
                // total.
                ReceiptPositionProcedures.setGrossPrice(receiptPosition, Math.min(receipt.getAmountSumGross(), balance.totalValueFor(product.productId)));

            }
        }
        // This refresh runs on every path, including zero quantity and products of other types, so
        // the views always show the position after the call.
        refreshFieldViews(posItem);
    }

    /**
     * A non-editable position skips everything and closes with RESULT_OK. An editable one is
     * saved, must pass the coupon check and the variant check, and must not be waiting on the
     * scale before it is committed.
     */
    public final void acceptPosition(PosReceiptItem posItem)
    {
        if (posItem.editable)
        {
            saveEditedFields(posItem);
            final ReceiptPosition position = posItem.position;
            // A coupon warning blocks acceptance here just like an error, and the toast uses a
            // duration argument of 900.
            Message2 result = ReceiptPositionProcedures.validateCoupon(position);
            if (result.isWarningOrError())
            {
                AppUtils.showMessageToast(this, result, 900);
                return;
            }
            int license =  LicenseManager.getLicensedCount();

            // prüfe Product Varianten
            if ((license == 2 || license == 3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4))
            {
                Product product = Product.getById(position.productId);
                ArrayList<ProductVariant> variantList = product.getVariantList();

                result = Message2.newInfo();
                for (ProductVariant productVariant : variantList) {
                    if ( productVariant.position != -1) {
                        boolean found = false;
                        StringBuilder pvText = new StringBuilder();
                        for (ProductVariant productVariantInner : variantList) {
                            if (productVariantInner.position != productVariant.position)
                                continue;
                            pvText.append("\n").append(Utility.replaceNewlinesWithSpace(productVariantInner.getName()));
                            found  |= ReceiptPositionProcedures.containsVariant(position, productVariantInner);
                        }
                        if (!found) {
                            result = Message2.newError();
                            result.setText(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_selectPlease).replace("$1", "\n"+pvText.toString()));
                            break;
                        }
                    }
                }
            }  else {
                result = Message2.newInfo();
            }
            // Only an error stops acceptance at this point. The info result built above passes,
            // and warnings were already handled by the coupon check.
            if (result.isError())
            {
                AppUtils.showToastNoIcon(this, result.text, 900);
                return;
            }

            saveInProgress = true;
            // While a weighing is running, the forced finish shows the "scale not stable" dialog,
            // asks the scale to finish and returns true. The method then returns without
            // committing, and saveInProgress stays true.
            if (finishOrStopWeighing(true, false)) {
                return;
            }


            ReceiptPositionProcedures.commitPosition(position);
            Sounds.soundPlayer.play();
        }
        // Non-editable positions also close through here, with RESULT_OK and nothing committed.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Speichert die editierten Felder in der Position.
     */
    public final void saveEditedFields(PosReceiptItem posItem)
    {
        // Only fields the user actually changed (pendingUserEdit or dirty) are written back, in
        // the order text, memo, price, quantity. When a setter reports an error, the field is
        // reset to the value stored in the position and the message is shown, and the remaining
        // fields are still processed.
        if (posItem.editable)
        {
            final ReceiptPosition position = posItem.position;
            if (posTextField.pendingUserEdit)
            {
                final String posText = posTextField.getTextSilently(true).toString();
                final Message2 result = ReceiptPositionProcedures.setPositionText(position, posText, true);
                if (result.isError()) {
                    posTextField.setTextKeepSelection(position.getPosTextShort(), true);
                    AppUtils.showMessageToast(this, result, 0);
                }
            }
            if (memoTextField.pendingUserEdit)
            {
                final String memoText = memoTextField.getTextSilently(true).toString();
                final Message2 result = ReceiptPositionProcedures.setMemoText(position, memoText, true);
                if (result.isError()) {
                    memoTextField.setTextKeepSelection(position.getMemoText(), true);
                    AppUtils.showMessageToast(this, result, 0);
                }
            }
            if (pricePicker.dirty)
            {
                double value = pricePicker.parseValue(true);
                // Price level 2 stores the typed value as a fixed sales price, and every other
                // level stores it as the gross price.
                if (posItem.priceLevel != 2)
                    ReceiptPositionProcedures.setGrossPrice(position, value);
                else
                    ReceiptPositionProcedures.setSalesPriceFixed(position, value);
            }
            if (quantityPicker.dirty)
            {
                double value = quantityPicker.parseValue(true);
                final Message2 result = ReceiptPositionProcedures.changeQuantity(position, value, true);
                if (result.isError()) {
                    // When the quantity change is refused, the picker shows the position's
                    // unchanged quantity again, so the view and the position stay in step.
                    quantityPicker.setValue(position.quantity, true, true);
                    AppUtils.showMessageToast(this, result, 0);
                }
            }
        }
    }

    /**
     * Only weighable items reach the scale. The layout is moved off vertical centre to a 180dp top
     * margin, presumably to make room for the scale UI; finishOrStopWeighing reverses this.
     */
    public final void startWeighing()
    {
        PosReceiptItem posItem = receiptPosState;
        final ReceiptPosition position = posItem.position;
        if (posItem.weighable)
        {

            ViewGroup.LayoutParams params = outerContainer.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.topMargin = UIUtility.dpToPxWithContext(this, 180);
                outerContainer.setLayoutParams(layoutParams);
            }
            weighingReady = false;

            final ScaleDriverProxy scaleDriverProxy = ScaleServiceHolder.INSTANCE;
            final String unit = posItem.unit;
            final String receiptUnit = position.getQuantityUnit();
            final String descText = position.getPosTextShort();
            final double taxPercentage = position.taxPercentage;

            // The scale gets the item's unit, the quantity unit, the short text, the product's
            // scale tare, the unit price, the tax rate and the price level, and it reports back
            // through weighingListener.
            scaleDriverProxy.weighProduct(this, weighingListener, unit, receiptUnit, descText, posItem.product.scaleTare, posItem.getUnitPrice(), taxPercentage, posItem.priceLevel);
        }
    }

    /**
     * Returns true only when the item is weighable, a weighing is running and force is set; in
     * that case the caller must stop. A running weighing that is not forced is disabled (display
     * mode 0) or stopped (any other mode), and false is returned. When no weighing is running, any
     * open weighing dialog is dismissed.
     */
    public final boolean finishOrStopWeighing(boolean force, boolean disconnectTemporary)
    {
        if ((receiptPosState.weighable) && (!weighingReady))
        {
            // The layout change from startWeighing is undone here: the container is centred
            // vertically again with a 10dp top margin.
            ViewGroup.LayoutParams params = outerContainer.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.topMargin = UIUtility.dpToPxWithContext(this, 10);
                outerContainer.setLayoutParams(layoutParams);
            }

            if (force)
            {
                if (weighingDialog == null)
                    weighingDialog = new SimpleAlertDialog(this);
                weighingDialog.setMessageResource(R.string.lbl_scaleIsNotStable);
                weighingDialog.setIndeterminateVisible(true);
                weighingDialog.show();

                ScaleServiceHolder.INSTANCE.finishWeighing(this, disconnectTemporary);

                return true;
            }
            if (SettingKey.SCALE_DISPLAY_MODE.getIntValue() == 0)
            {
                ScaleServiceHolder.INSTANCE.disableScale(this, disconnectTemporary);
            } else
            {
                ScaleServiceHolder.INSTANCE.stopWeighing(this, disconnectTemporary);
            }
        } else
        {
            if (weighingDialog != null)
                weighingDialog.dismiss();
        }
        return false;
    }

    /**
     * Sends the current unit price and the other product data to the scale for weighable items, so
     * a running weighing uses the price shown in the picker. It passes the same arguments as
     * startWeighing except the listener.
     */
    public final void updateWeighingProduct(PosReceiptItem posItem)
    {
        if (posItem.weighable)
        {
            final ReceiptPosition position = posItem.position;

            final ScaleDriverProxy scaleDriverProxy = ScaleServiceHolder.INSTANCE;
            final String unit = posItem.unit;
            final String receiptUnit = position.getQuantityUnit();
            final String descText = position.getPosTextShort();
            final double taxPercentage = position.taxPercentage;
            scaleDriverProxy.updateProductData(this, unit, receiptUnit, descText, posItem.product.scaleTare, posItem.getUnitPrice(), taxPercentage, posItem.priceLevel);
        }
    }

    /**
     * Copies the position into every view and then updates the labels through
     * updateQuantityLabels. Call it after any change to the position, because the views do not
     * follow the position by themselves.
     */
    public final void refreshFieldViews(PosReceiptItem posItem)
    {
        final ReceiptPosition position = posItem.position;
        quantityPicker.setValue(position.quantity, false, true);
        final String posText = position.getPosTextShort();
        final int posTextLength = posText.length();

        boolean textEmpty = true;

        // The text field is hidden only when the text is blank and cannot be edited. An editable
        // field stays visible even when empty so the user can type into it. The memo check below
        // uses the same rule.
        for (int i = 0; i < posTextLength; i += Character.charCount(Character.codePointAt(posText, i)))
            if (!Character.isWhitespace(Character.codePointAt(posText, i)))
            {
                textEmpty = false;
                break;
            }
        if (textEmpty && (!posItem.posTextEditable))
        {
            posTextField.setVisibility(View.GONE);
            posTextField.setText("");
        } else
        {
            posTextField.setVisibility(View.VISIBLE);
            posTextField.setText(posText);
        }
        final String memoText = position.getMemoText();
        final int memoTextLength = memoText.length();
        textEmpty = true;
        for (int i = 0; i < memoTextLength; i += Character.charCount(Character.codePointAt(memoText, i)))
            if (!Character.isWhitespace(Character.codePointAt(memoText, i)))
            {
                textEmpty = false;
                break;
            }
        if (textEmpty && (!posItem.memoEditable))
        {
            memoTextField.setVisibility(View.GONE);
            memoTextField.setText("");
        } else
        {
            memoTextField.setVisibility(View.VISIBLE);
            memoTextField.setText(memoText);
        }
        // The variant adapter exists only when onCreate found the variants visible. The instanceof
        // check skips this block otherwise, and when the adapter exists its selection bits are
        // rebuilt from the position.
        ListAdapter adapter = variantsGridView.getAdapter();
        if (adapter instanceof ProductVariantAdapter)
        {
            final ProductVariantAdapter productVariantAdapter = (ProductVariantAdapter) adapter;
            final ArrayList variants = productVariantAdapter.variants;
            final BitSet selected = productVariantAdapter.selected;
            selected.clear();
            for (int i = 0; i < variants.size(); i++)
                selected.set(i, ReceiptPositionProcedures.containsVariant(position, (ProductVariant) variants.get(i)));
            productVariantAdapter.notifyDataSetChanged();
        }
        balanceSelectionButton.selectEntity(Balance.findById(position.balanceId));
        adapter = discountListView.getAdapter();
        if (adapter instanceof DiscountListAdapter)
        {
            final DiscountListAdapter discountListAdapter = (DiscountListAdapter) adapter;
            discountListAdapter.items = position.getSubPositions();
            // The discount list shows discounts against the net base price, except in mode 1,
            // where it uses the gross base price. The list is hidden when it has no sub-positions.
            if (discountListAdapter.mode != 1)
            {
                discountListAdapter.originalPrice = position.basePriceNet;
            }else{
                discountListAdapter.originalPrice = position.getBasePriceGross(false);
            }
            discountListAdapter.notifyDataSetChanged();


            if (discountListAdapter.getCount() == 0) {
                discountListView.setVisibility(View.GONE);
            }else{
                discountListView.setVisibility(View.VISIBLE);
            }

        }
        // A coupon warning or error is shown inline here. It does not block anything at this
        // point; acceptPosition enforces it.
        Message2 result = ReceiptPositionProcedures.validateCoupon(position);
        if (result.isWarningOrError())
        {
            posWarningTextView.setText(result.text);
            posWarningTextView.setVisibility(View.VISIBLE);
        } else
        {
            posWarningTextView.setVisibility(View.GONE);
        }
        updateQuantityLabels(posItem, true);
    }

    /**
     * Fills the quantity label, the sale/return toggles, the price-level button, the price and
     * total pickers and the balance detail text. The flag updateJustPrice forces the price picker
     * and the scale to be updated even when the price has not changed.
     */
    public final void updateQuantityLabels(PosReceiptItem posItem, boolean updateJustPrice)
    {
        String quantityLabel = "";
        final double quantityValue = quantityPicker.parseValue(false);
        // This is the difference between the quantity in the picker and the quantity already
        // printed on vouchers. It is shown only when the product prints vouchers and something has
        // already been printed: with 2 printed and 5 in the picker the label ends in "(2 + 3
        // <unit>)", and with 1 in the picker it ends in "(2 - 1 <unit>)".
        double vouIncnrement = quantityValue - posItem.position.voucherPrintedQuantity;

        if (isFullscreenLayout())
            quantityLabel = " " + posItem.position.getQuantityUnit();

        if ((vouIncnrement != 0) && (posItem.product.printVoucher)) {
            if (posItem.position.voucherPrintedQuantity >0 ) {
                quantityPicker.setLabel(getString(R.string.lbl_quantity) +
                        quantityLabel + " (" +
                        Utility.formatRounded(posItem.position.voucherPrintedQuantity, 6, Utility.upToSixDecimalsFormat) +
                        ((vouIncnrement >= 0) ? " + " : " - ") +
                        Utility.formatRounded(Math.abs(vouIncnrement), 6,  Utility.upToSixDecimalsFormat) +
                        " " + posItem.position.getQuantityUnit() + ")");
            }else
                quantityPicker.setLabel(getString(R.string.lbl_quantity) + quantityLabel);
        } else
        {
            quantityPicker.setLabel(getString(R.string.lbl_quantity) + quantityLabel);
        }

        // The sign of the picker's value chooses the toggle: a positive value checks sales, a
        // negative value checks return, and zero leaves both unchecked.
        if (quantityPicker.parseValue( false ) < 0) {
            salesToggleButton.setChecked(false);
            returnToggleButton.setChecked(true);
        } else if (quantityPicker.parseValue( false ) > 0) {
            salesToggleButton.setChecked(true);
            returnToggleButton.setChecked(false);
        } else {
            salesToggleButton.setChecked(false);
            returnToggleButton.setChecked(false);
        }

        // A manual price replaces the price-level name with "-" and shows the price in bold.
        if (posItem.position.manualPrice)
        {
            priceLevelButton.setText("-");
            pricePicker.setNumbersBold(true);
        } else
        {
            priceLevelButton.setText(PriceLevel.getByLevel(posItem.position.priceLevel).getName());
            pricePicker.setNumbersBold(false);
        }
        final double priceValue = pricePicker.parseValue(false);
        final double newPosItemPrice = posItem.getUnitPrice();



        // Without the force flag, the picker and the scale are updated only when the unit price
        // really differs. This keeps data from being sent to the scale again when nothing changed.
        if (updateJustPrice || Utility.compareDoubles(priceValue, newPosItemPrice) != 0)
        {
            pricePicker.setValue(newPosItemPrice, false, true);
            updateWeighingProduct(posItem);
        }

        // The total is the unit price times the quantity stored in the position, shown with two
        // decimals; for example, 2.50 × 3 gives 7.50.
        priceTotalPicker.setValue(newPosItemPrice * posItem.position.quantity, false, true);
        if (balanceInfoText == null)
            balanceInfoText = ReceiptPositionProcedures.buildDetailText(this, posItem);
        if (balanceInfoText.isEmpty())
        {
            balanceInfoTextView.setText("");
            balanceInfoTextView.setVisibility(View.GONE);
        } else
        {
            balanceInfoTextView.setText(balanceInfoText);
            balanceInfoTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * On key down without Shift, Enter or key code 160 accepts an editable position or discards a
     * read-only one, and the event is consumed. Every other key, and Shift with Enter, goes
     * through the normal dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event)
    {
        final int keyCode = event.getKeyCode();
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (!event.isShiftPressed()) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == 160)))
        {
            PosReceiptItem posItem = receiptPosState;
            if (posItem.editable)
                acceptPosition(posItem);
            else
                discardAndFinish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only request code 99999123 with RESULT_OK is handled. The balance choices are reloaded,
     * pending edits are saved, the warehouse is changed to the returned balanceID (default -1),
     * the views are refreshed and the quantity is made positive. Because of the save step, edits
     * typed before the other screen opened are kept.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        PosReceiptItem posItem = receiptPosState;
        if (requestCode == 99999123 && resultCode==RESULT_OK) {
            balanceSelectionButton.setupEntities(EntityType.BALANCE, Balance.findByType(2), Balance.findById(-1L));
            saveEditedFields(posItem);
            long balanceId = data.getLongExtra("balanceID", -1L);
            Balance balance = Balance.findById(balanceId);
            ReceiptPositionProcedures.changeWarehouse(posItem.position,balance.id);
            refreshFieldViews(posItem);
            resetQuantityToWeight();
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // useLocalTheme and the zero dim amount are set before super.onCreate so the base class sees
        // them when it sets up the window.
        useLocalTheme = true;
        // A dim amount of zero leaves the screen behind this window undimmed.
        getWindow().setDimAmount(0.0F);
        super.onCreate(savedInstanceState);
        focusRequested = false;
        setContentView(R.layout.activity_receipt_pos_detail_product);

        outerContainer = (ViewGroup) findViewById(R.id.outerContainer);
        contentBox = (ViewGroup) findViewById(R.id.contentBox);
        toggleButtonBox = findViewById(R.id.toggleBtnBox);
        salesToggleButton =  (ToggleButtonWithScaledImage) findViewById(R.id.salesToggleButton);
        returnToggleButton =  (ToggleButtonWithScaledImage) findViewById(R.id.returnToggleButton);

        posWarningTextView = findViewById(R.id.receiptPosWarningTextView);
        quantityPicker = (NumberPickerWithLabel) findViewById(R.id.quantityPicker);
        pricePicker = (NumberPickerWithLabel) findViewById(R.id.pricePicker);
        priceLevelButton = (ButtonWithScaledImage) findViewById(R.id.priceLevelButton);
        priceTotalPicker = (NumberPickerWithLabel) findViewById(R.id.priceTotalPicker);
        posTextField = (EditTextWithLabel) findViewById(R.id.posText);
        memoTextField = (EditTextWithLabel) findViewById(R.id.memoText);
        variantsGridView = (GridView) findViewById(R.id.productVariantsGridView);
        balanceSelectionButton = (SelectionButtonWithLabel) findViewById(R.id.balanceSelectionBtn);
        balanceInfoTextView = (TextView) findViewById(R.id.balanceInfoTextView);
        discountListView = (ListViewWithoutScrolling) findViewById(R.id.discountListView);
        discountInfoTextView = (TextView) findViewById(R.id.discountInfoTextView);
        posInfoTextView = (TextView) findViewById(R.id.posInfoTextView);

        numberPad = (NumberPadView) findViewById(R.id.numberPad);
        acceptButton = (ButtonWithScaledImage) findViewById(R.id.acceptBtn);
        addDiscountButton = (ButtonWithScaledImage) findViewById(R.id.addDiscountBtn);
        cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);
        ButtonWithScaledImage discardButton = (ButtonWithScaledImage) findViewById(R.id.discardBtn);
        // The number pad and soft-input suppression depend on this flag. It is true in any
        // orientation other than landscape and in the fullscreen layout, and false only in
        // landscape without fullscreen. When it is false, the number pad is shown and soft input
        // is suppressed.
        final int orientation = getResources().getConfiguration().orientation;
        final boolean isFullscreenLayout = isFullscreenLayout();
        final boolean hasPhysicalKeyboard = ((orientation != Configuration.ORIENTATION_LANDSCAPE) || (isFullscreenLayout));

        // Each button gets its own PosDetailClickListener, told apart by an index from 0 to 5; the
        // quantity picker and the price-level button use indexes 6 and 7 further down.
        salesToggleButton.setOnClickListener(new PosDetailClickListener(this, 0));
        returnToggleButton.setOnClickListener(new PosDetailClickListener(this, 1));
        acceptButton.setOnClickListener(new PosDetailClickListener(this, 2));
        addDiscountButton.setOnClickListener(new PosDetailClickListener(this, 3));
        cancelButton.setOnClickListener(new PosDetailClickListener(this, 4));
        discardButton.setOnClickListener(new PosDetailClickListener(this, 5));
        if (isFullscreenLayout)
        {
            acceptButton.setText("");
            addDiscountButton.setText("");
            cancelButton.setText("");
            discardButton.setText("");
        }
        // The quantity may range from -9999999 to 9999999 in steps of 1. Negative values are
        // allowed so returns can be entered, and onCreate later raises the minimum to 0 for
        // editable items without toggles.
        quantityPicker.setMaxValue(9999999);
        quantityPicker.setMinValue(-9999999);
        quantityPicker.setStepSize(1);
        quantityPicker.padWithZeros = false;
        quantityPicker.boldNumbers = false;
        quantityPicker.setReverseLogicForNegativeValues(true);
        quantityPicker.setPrefixText("");
        quantityPicker.setOnValueChangedListener(new PosDetailScaleListener(this));
        quantityPicker.setOnFocusChangeListener(new PosDetailFocusListener(this, 2));
        quantityPicker.ignoreTextChange = true;
        quantityPicker.setOnClickListener(new PosDetailClickListener(this, 6));
        quantityPicker.setSoftInputSuppressed(!hasPhysicalKeyboard);
        pricePicker.setMinValue(-9999999);
        pricePicker.setMaxValue(9999999);
        pricePicker.setStepSize(1);
        pricePicker.padWithZeros = false;
        pricePicker.boldNumbers = false;
        pricePicker.setReverseLogicForNegativeValues(false);
        pricePicker.setPrefixText("");
        pricePicker.setOutputFormatter(Utility.trailingZeroFormat);
        pricePicker.setOnFocusChangeListener(new PosDetailFocusListener(this, 1));
        pricePicker.ignoreTextChange = true;
        pricePicker.setOnValueChangedListener(new PosDetailDiscountListener(this));
        pricePicker.setSoftInputSuppressed(!hasPhysicalKeyboard);
        priceLevelButton.setOnClickListener(new PosDetailClickListener(this, 7));
        priceTotalPicker.setEnabled(false);
        // The total is display-only: it is disabled, limited to two decimals and has a practically
        // unlimited integer range.
        priceTotalPicker.setNumberOfAllowedDecimalPlaces(2);
        priceTotalPicker.padWithZeros = false;
        priceTotalPicker.setMaxValue(Integer.MAX_VALUE);
        priceTotalPicker.setMinValue(Integer.MIN_VALUE);
        priceTotalPicker.setPrefixText("");
        priceTotalPicker.setOutputFormatter(Utility.twoDecimalFormat);
        priceTotalPicker.setVisibility(isFullscreenLayout ? View.GONE : View.VISIBLE);
        PosDetailFocusListener myFocusChangeListener = new PosDetailFocusListener(this, 0);
        posTextField.setOnFocusChangeListener(myFocusChangeListener);
        memoTextField.setOnFocusChangeListener(myFocusChangeListener);

        balanceSelectionButton.setMultiselect(false);
        balanceSelectionButton.showFilter = false;
        balanceSelectionButton.setOnSelectionChangedListener(new PosDetailScaleListener(this));

        numberPad.setEnabled(false);

        numberPad.setRippleBackground(true);
        numberPad.setMinusVisible(true);
        numberPad.setCommaVisible(true);
        numberPad.setOnNumberPadClickedListener(new PosDetailScaleListener(this));
        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The theme's control text size in pixels is divided by scaledDensity to get sp and then
        // enlarged by half. For example, 24px at a scaledDensity of 2 gives 12 × 1.5 = 18.
        float dimensionPixelSize = UIUtility.getThemeDimensionPixelSize(this, R.attr.controlTextSize) / displayMetrics.scaledDensity * 1.5F;
        numberPad.setTextSize(dimensionPixelSize);
        numberPad.setVisibility(hasPhysicalKeyboard ? View.GONE : View.VISIBLE);




        // If the intent lacks either extra, -1 is passed for it. Everything configured below
        // depends on the loaded state.
        receiptPosState = ReceiptPositionProcedures.loadPositionInfo(this, getIntent().getLongExtra("receiptID", -1L), getIntent().getLongExtra("receiptPosID", -1L));

        final ProductType myProductType = receiptPosState.product.productType;
        // Coupons and customer credit cannot have a negative price, so the pad's minus key is
        // hidden and the price minimum is set to 0.
        if( myProductType== ProductType.COUPON || myProductType== ProductType.CUSTOMER_CREDIT)
        {
            numberPad.setMinusVisible(false);
            pricePicker.setMinValue(0);
        }


        PosReceiptItem posItem = receiptPosState;
        final View toggleBtnView = toggleButtonBox;
        final boolean toggleVisible = posItem.toggleVisible;
        final String infoText = posItem.infoText;
        final boolean editable = posItem.editable;
        final boolean weighable = posItem.weighable;
        final String unit = posItem.unit;
        final Product product = posItem.product;
        final ReceiptPosition position = posItem.position;

        toggleBtnView.setVisibility(toggleVisible ? View.VISIBLE : View.GONE);

        salesToggleButton.setEnabled(toggleVisible);
        returnToggleButton.setEnabled(toggleVisible);

        switch (product.productType)
        {
            case COUPON:
                salesToggleButton.setText(R.string.lbl_salesCoupon);
                returnToggleButton.setText(R.string.lbl_salesCouponReturn);
                break;
            case CUSTOMER_CREDIT:
                salesToggleButton.setText(R.string.lbl_salesCredit);
                returnToggleButton.setText(R.string.lbl_salesCreditReturn);
                break;
            default:
                salesToggleButton.setText(R.string.lbl_sales);
                returnToggleButton.setText(R.string.lbl_salesReturn);
        }

        // Weighable items keep the quantity enabled but make it read-only without step buttons, so
        // the quantity can come only from the scale.
        quantityPicker.setEnabled(posItem.quantityEnabled || weighable);
        quantityPicker.setReadonly(weighable);
        quantityPicker.setButtonsVisible(!weighable);
        quantityPicker.setOutputFormatter(product.getNumberFormat());
        quantityPicker.setNumberOfAllowedDecimalPlaces(posItem.decimalPlaces);

        // An editable item without sale/return toggles cannot be switched to return, so its
        // quantity is kept at zero or above.
        if( editable && !toggleVisible) {
            quantityPicker.setMinValue(0);
        }


        if (isFullscreenLayout)
            quantityPicker.setSuffixText("");
        else
            quantityPicker.setSuffixText(position.getQuantityUnit());
        pricePicker.setEnabled(posItem.priceEnabled);

        // The assignment inside the condition sets suppressFocus to twoDecimalPrice and then
        // branches on that same value: two decimals when it is true, otherwise up to six.
        if (pricePicker.suppressFocus = posItem.twoDecimalPrice) {
            pricePicker.setNumberOfAllowedDecimalPlaces(2);
        } else {
            pricePicker.setNumberOfAllowedDecimalPlaces(6);
        }


        if (isFullscreenLayout)
            pricePicker.setSuffixText("");
        else
            pricePicker.setSuffixText(aavax.xml.stream.a_2.o(unit, "/").append(position.getQuantityUnit()).toString());
        String taxHandlingInfo = "";
        // Tax handling mode 1 labels prices as inclusive of the position's VAT rate, mode 2 as
        // "additionally" VAT, and any other mode adds no tax note.
        switch (AppUtils.getTaxHandlingMode())
        {
            case 1:
                taxHandlingInfo = " " + getString(R.string.lbl_inclusive) + " " + Utility.formatRounded(position.taxPercentage, 2, Utility.upToTwoDecimalsFormat) + "% " + getString(R.string.lbl_VAT);
                break;
            case 2:
                taxHandlingInfo = " " + getString(R.string.lbl_additionally) + " " + Utility.formatRounded(position.taxPercentage, 2, Utility.upToTwoDecimalsFormat) + "% " + getString(R.string.lbl_VAT);
        }
        pricePicker.setLabel(getString(R.string.lbl_price) + taxHandlingInfo);
        priceTotalPicker.setLabel(getString(R.string.lbl_priceSumShort) + taxHandlingInfo);

        priceTotalPicker.setSuffixText(unit);
        // Counts the visible price levels for which the product has a price at quantity 0. The
        // level button is shown only when there are at least two; with levels 1 and 2 visible but
        // only level 1 priced, it stays hidden.
        int visibleLevelsFound = 0;
        final ArrayList<PriceLevel> priceLevelList = PriceLevel.getVisible();
        for (PriceLevel priceLevel : priceLevelList)
        {
            if (!product.hasPriceFor(0.0, priceLevel.level))
                continue;
            visibleLevelsFound++;
        }
        if (visibleLevelsFound <= 1)
            priceLevelButton.setVisibility(View.GONE);
        else
            priceLevelButton.setVisibility(View.VISIBLE);
        posTextField.setIsReadonly(!posItem.posTextEditable);
        memoTextField.setIsReadonly(!posItem.memoEditable);
        balanceSelectionButton.setIsReadonly(!posItem.balanceEditable);
        // the position's product type decides which fields are shown
        switch (position.productType.ordinal())
        {
            // With ordinal 1, a warehouse is chosen from Balance.listCoupons(false).
            case 1:
                quantityPicker.setVisibility(View.VISIBLE);
                balanceSelectionButton.setVisibility(View.VISIBLE);
                balanceSelectionButton.setLabel(getString(R.string.lbl_warehouse));

                balanceSelectionButton.setDrawable(UIUtility.getDrawableSafe(this, R.drawable.warehouse));

                balanceSelectionButton.setLabelSelectionDialog(getString(R.string.lbl_selectSomething).replace("$1", getString(R.string.lbl_warehouse)));
                balanceSelectionButton.setupEntities(EntityType.BALANCE, Balance.listCoupons(false), Balance.findById(-1L));
                break;
            // With ordinal 2, only the price and a coupon number chooser remain. The choices come
            // from the database query below, sorted with CustomerGroupComparator(5).
            case 2:
                quantityPicker.setVisibility(View.GONE);
                priceTotalPicker.setVisibility(View.GONE);
                posTextField.setVisibility(View.GONE);
                memoTextField.setVisibility(View.GONE);
                addDiscountButton.setVisibility(View.INVISIBLE);
                balanceSelectionButton.setVisibility(View.VISIBLE);
                balanceSelectionButton.setLabel(getString(R.string.lbl_couponNumber));
                balanceSelectionButton.setDrawable(UIUtility.getDrawableSafe(this, R.drawable.coupon));
                balanceSelectionButton.setLabelSelectionDialog(getString(R.string.lbl_selectSomething).replace("$1", getString(R.string.lbl_coupon)));
                final int myTaxMode = posItem.receipt.taxMode;
                AppLogger.info("Balance.getList started");
                ArrayList<Balance> balances = new ArrayList<>();
                try {
                    // Selects balances of type 1 whose status is not 3 and whose positions either
                    // have no product or a product with the receipt's tax rate, using
                    // TaxPercentage2 in tax mode 2. Grouping by BalanceID gives one row per
                    // balance. For example, tax mode 0 with a rate of 19.0 adds "AND
                    // (p.TaxPercentage=19.0 OR p.ProductID is null)".
                    String selection = "b.BalanceType=1 AND b.Status<>3"
                            + (myTaxMode != 2 ? " AND (p.TaxPercentage=" + product.taxPercentage : " AND (p.TaxPercentage2=" + product.taxPercentage2)
                            + " OR p.ProductID is null)";
                    String[] columns = {"b.BalanceID"};
                    Cursor cursor = CashboxDbHelper.getDatabase(false)
                            .query("Balances AS b LEFT OUTER JOIN BalancePositions AS bp ON bp.BalanceID=b.BalanceID LEFT OUTER JOIN Products AS p ON bp.ProductID=p.ProductID",
                            columns, selection, null, "b.BalanceID", null, null);
                    while (cursor.moveToNext()) {
                        // A null BalanceID is looked up as -1. Any failure in the query is logged,
                        // and the list keeps the balances read up to that point.
                        balances.add(Balance.findById(cursor.isNull(0) ? -1L : cursor.getLong(0)));
                    }
                    cursor.close();
                } catch (Exception e) {
                    AppLogger.errorException("Balance.getList failed with: ", e);
                }
                AppLogger.info("Balance.getList finished");
                balances.sort(new CustomerGroupComparator(5));
                balanceSelectionButton.setupEntities(EntityType.BALANCE, balances, Balance.findById(-1L));
                // selectAllAtStart is the inverse of the item's selectAllDisabled flag. The extra
                // "create coupon" button is added only when the item asks for it.
                balanceSelectionButton.selectAllAtStart = !posItem.selectAllDisabled;
                if (posItem.showAdditionalButton)
                {
                    balanceSelectionButton.setAdditionalButtonLabel(getString(R.string.lbl_couponCreate));
                    balanceSelectionButton.setAdditionalButtonDrawable(UIUtility.getDrawableSafe(this, R.drawable.add));
                    balanceSelectionButton.setOnAdditionalButtonClickListener(new PosDetailDiscountListener(this));
                }
                break;
            case 3:
                quantityPicker.setVisibility(View.GONE);
                priceTotalPicker.setVisibility(View.GONE);
                addDiscountButton.setVisibility(View.INVISIBLE);
                memoTextField.setVisibility(View.GONE);
                balanceSelectionButton.setVisibility(View.GONE);
                break;
            // With ordinal 4, only the text and memo fields are left, each at least five lines
            // high.
            case 4:
                salesToggleButton.setVisibility(View.GONE);
                returnToggleButton.setVisibility(View.GONE);
                quantityPicker.setVisibility(View.GONE);
                pricePicker.setVisibility(View.GONE);
                priceLevelButton.setVisibility(View.GONE);
                priceTotalPicker.setVisibility(View.GONE);
                posTextField.setMinLines(5);
                memoTextField.setMinLines(5);
                balanceSelectionButton.setVisibility(View.GONE);
                addDiscountButton.setVisibility(View.INVISIBLE);
                discountListView.setVisibility(View.GONE);
                break;
            default:
                quantityPicker.setVisibility(View.VISIBLE);
                balanceSelectionButton.setVisibility(View.GONE);
        }
        // The variant adapter is created only here. refreshFieldViews relies on the grid having no
        // ProductVariantAdapter when variants are hidden.
        if (posItem.variantsVisible)
        {
            final ProductVariantAdapter productVariantAdapter = new ProductVariantAdapter(position, unit, editable, new PosDetailDiscountListener(this));
            variantsGridView.setAdapter(productVariantAdapter);
            variantsGridView.setVisibility(View.VISIBLE);
            variantsGridView.setColumnWidth(SettingKey.PRODUCT_VARIANT_BUTTON_WIDTH.getIntValue());
        } else
        {
            variantsGridView.setVisibility(View.GONE);
        }
        final DiscountListAdapter discountListAdapter = new DiscountListAdapter(this, unit, posItem.priceLevel);
        discountListView.setAdapter(discountListAdapter);
        discountListView.setOnItemClickListener(new CallbackDispatcher(26, this));
        discountInfoTextView.setVisibility(infoText.isEmpty() ? View.GONE: View.VISIBLE);
        discountInfoTextView.setText(infoText);
        posInfoTextView.setText(buildInfoText(receiptPosState));
        acceptButton.setVisibility(editable ? View.VISIBLE : View.GONE);

        addDiscountButton.setVisibility(posItem.addDiscountVisible ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(posItem.cancelAllowed ? View.VISIBLE : View.GONE);

        // This first refresh has to come after both adapters are set, so that the variant
        // selection and the discount list are filled from the position.
        refreshFieldViews(receiptPosState);

        final double curPrice = pricePicker.parseValue(false);
        // A price of exactly zero triggers a balance recalculation, which changes the price only
        // for coupon and customer-credit positions.
        if (  curPrice == 0) {
            recalculateBalancePrice(receiptPosState);
        }

        // The default result is cancelled, so any exit other than acceptPosition reports
        // RESULT_CANCELED.
        setResult( Activity.RESULT_CANCELED);

        h().a(
                new BackPressCallback(17, this));
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // Focus target 1 focuses the quantity unless the product is sold by weight. Targets 2 and
        // 5 focus the text or memo field with the caret at the end. Target 3 focuses the text
        // field. Target 4 focuses the price after 500 ms through a PosDetailRunnable in mode 1.
        // Any other target focuses the content box.
        if (!focusRequested)
        {
            focusRequested = true;
            PosReceiptItem posItem = receiptPosState;
            final int focusTarget = posItem.focusTarget;
            final Product product = posItem.product;
            switch (focusTarget)
            {
                case 1:
                    if (!product.isWeightUnit())
                    {
                        quantityPicker.requestFocus();
                    }
                    break;
                case 2:
                    posTextField.requestFocus();
                    posTextField.setSelection(posTextField.getText().length(), posTextField.getText().length());
                    break;
                case 3:
                    posTextField.requestFocus();
                    break;
                case 4:
                    pricePicker.postDelayed(new PosDetailRunnable(this, 1), 500L);
                    break;
                case 5:
                    memoTextField.requestFocus();
                    memoTextField.setSelection(memoTextField.getText().length(), memoTextField.getText().length());
                    break;
                default:
                    contentBox.requestFocus();
            }
            // Weighing starts by itself only for focus target 1 or 4, a product sold by weight and
            // a quantity of exactly zero. Otherwise weighingReady is set to true so
            // finishOrStopWeighing leaves the scale alone.
            if (((focusTarget == 1) || (focusTarget == 4)) && (product.isWeightUnit()) && (posItem.position.quantity == 0))
                startWeighing();
            else
                weighingReady = true;
            // With a licensed count of 2, a license version of at least 3.6 and no balance set
            // yet, positions of product-type ordinal 1 or 2 open the balance selection dialog
            // right away.
            if ((LicenseManager.getLicensedCount() == 2) && (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)))
                if (receiptPosState.position.balanceId == -1L) {
                    final int productTypeOrdinal = receiptPosState.position.productType.ordinal();
                    if (productTypeOrdinal == 1 || productTypeOrdinal == 2)
                    {
                        balanceSelectionButton.showSelectionDialog();
                    }
                }
        }
    }
}
