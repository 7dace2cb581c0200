/*
 * Dispatches one click to one of several unrelated UI actions, chosen by an integer action id.
 * Customer tiles, dialogs, color and image pickers, payment buttons, tare lists, price bulk tables
 * and the scale test screen all share this one listener class. The untyped target and argument are
 * cast in each branch, so the caller must pair each id with the exact types that branch expects,
 * or the click throws ClassCastException. Ids 0 to 10 have their own branches, and every other id
 * falls to the scale test branch.
 */
package app.pelsavio;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.t_2;
import androidx.fragment.app.FragmentManager;

import app.cashbox.ui.CashActivityResultListener;
import app.cashbox.ui.PaymentMethodListAdapter;
import app.colorpicker.ColorPickerCallback;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import app.files2.CodeMessage;
import app.files2.Utility;
import app.imagepicker.ImagePickerBuilder;
import app.imagepicker.ImageSelectionDialog;
import app.layout.settings.LayoutSettingsDialog;
import app.misc.TaggedAdapter;
import app.notification.SelectionDialog;
import app.products.view.PriceBulkAdapter;
import app.product.LineItem;
import app.product.Product;
import app.receipt.position.PaymentState;
import app.scale.ScaleServiceHolder;
import app.settings3.PaymentMethod;
import app.timerecord.ScannerDialog;
import app.util.MessageHelper;
import ui.peripherals.PreConfiguredTareAdapter;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.scale.ScaleTestActivity;
import com.brideto.cashbox.view.pelsavio.CustomerInfoActivity;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerFullControl;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.cashbox.view.main.TipActivity;
import com.brideto.cashbox.view.main.TipFlexibleActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.SwitchWithLabel;

import java.util.List;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and selects the branch in onClick.
     */
    private final int actionId;
    /**
     * The object the action works on; its required type depends on actionId.
     */
    private final Object target;
    /**
     * Second input of the action, such as a context, fragment manager or payment method; its type
     * also depends on actionId.
     */
    private final Object argument;

    /**
     * Parameters come as target, extra, then id, which differs from the field order.
     */
    public ActionClickListener(Object target, Object extra, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.argument = extra;
    }

    @Override
    public void onClick(View view) {
        // Used by the branches that start activities.
        Intent intent;

        switch (actionId) {
            case 0:
                // Opens the customer info screen for the id held by the tile's customer context,
                // using the Context passed as argument.
                CustomerGridItemView customerGridItemView = (CustomerGridItemView) target;
                Context context = (Context) argument;
                intent = new Intent(context, CustomerInfoActivity.class);
                intent.putExtra("customerId", customerGridItemView.customerContext.id);
                context.startActivity(intent);
                break;
            case 1:
                TextView textView = (TextView) target;
                ButtonWithScaledImage buttonWithScaledImage = (ButtonWithScaledImage) argument;
                // Lifts the line limit so the full text shows, and reveals the button passed as
                // argument.
                textView.setMaxLines(Integer.MAX_VALUE);
                buttonWithScaledImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                SelectionDialog selectionDialog = (SelectionDialog) target;
                BarcodeScannerDriverCamera barcodeScannerDriverCamera =
                        (BarcodeScannerDriverCamera) argument;
                // Starts a camera scan on the dialog's owner activity, and scan results go to the
                // dialog's own scanListener.
                barcodeScannerDriverCamera.triggerScan(selectionDialog.getOwnerActivity2(),
                        selectionDialog.scanListener);
                break;
            case 3:
                ColorPickerPanelView colorPickerPanelView = (ColorPickerPanelView) target;
                ColorPickerCallback colorPickerCallback = (ColorPickerCallback) argument;
                // The dialog starts on the panel's current color with the alpha slider hidden. The
                // dismiss handler with mode 2 receives the panel, dialog and callback when the
                // dialog closes.
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(colorPickerPanelView.getContext());
                ColorPickerFullControl colorPickerControl = colorPickerDialog.colorControl;
                colorPickerControl.setColor(colorPickerPanelView.color);
                colorPickerControl.colorPickerView.setAlphaSliderVisible(false);
                colorPickerDialog.setOnDismissListener(new DialogDismissHandler(colorPickerPanelView,
                        colorPickerDialog, colorPickerCallback, 2));
                colorPickerDialog.show();
                break;
            case 4:
                SwitchWithLabel switchWithLabel = (SwitchWithLabel) target;
                CharSequence hintText = (CharSequence) argument;
                // Shows the hint text given as argument, using the switch's context.
                MessageHelper.showMessage(switchWithLabel.getContext(), hintText);
                break;
            case 5:
                ImageViewWithLabel imageViewWithLabel = (ImageViewWithLabel) target;
                FragmentManager imageFragmentManager = (FragmentManager) argument;
                // Any dialog the view already holds is passed to L and the field is cleared before
                // a new one is built, so the view refers to one dialog at a time.
                t_2 previousDialog = imageViewWithLabel.imageDialog;
                if (previousDialog != null) {
                    previousDialog.L(false, false);
                    imageViewWithLabel.imageDialog = null;
                }
                ImagePickerBuilder pickerBuilder = imageViewWithLabel.imagePickerBuilder;
                // The picker starts from the image the view currently shows, and the new dialog is
                // stored on the view and reports through its onImageSelectedListener.
                pickerBuilder.initialImagePath = imageViewWithLabel.currentImage;
                ImageSelectionDialog imageSelectionDialog = pickerBuilder.build();
                imageViewWithLabel.imageDialog = imageSelectionDialog;
                imageSelectionDialog.resultListener = imageViewWithLabel.onImageSelectedListener;
                imageSelectionDialog.N(imageFragmentManager,
                        "ImageViewWithLabel.ImageSelectionDialog.Image");
                break;
            case 6:
                LayoutSettingsDialog layoutSettingsDialog = (LayoutSettingsDialog) target;
                FragmentManager fragmentManager = (FragmentManager) argument;
                // Reuses the dialog instance held by the settings dialog, shown under a fixed tag
                // for the background image.
                layoutSettingsDialog.imageSelectionDialog.N(fragmentManager,
                        "LayoutSettingsDialog.ImageSelectionDialog.Background");
                break;
            case 7:
                PaymentMethodListAdapter paymentMethodListAdapter =
                        (PaymentMethodListAdapter) target;
                PaymentMethod paymentMethod = (PaymentMethod) argument;
                TaggedAdapter taggedAdapter = paymentMethodListAdapter.host;
                PaymentState paymentState = paymentMethodListAdapter.payment;
                CashActivity cashActivity = paymentMethodListAdapter.activity;
                // A tip screen is only considered when round-up applies and any tip flag (fixed,
                // percent or flex from config) is set; otherwise the payment is booked at once.
                if (paymentMethodListAdapter.shouldShowRoundUp()
                        && (paymentMethod.isTipEnabled() || paymentMethod.isTipPercentEnabled()
                        || paymentMethod.config.optBoolean("isFlexTipEnabled", false))
                ) {
                    // With flex tip enabled and isTipApplicable false, TipFlexibleActivity opens
                    // with listener mode 0; if isTipApplicable is true, TipActivity opens with
                    // mode 1. Both use request code 0, so the listener set on the activity just
                    // before starting tells the results apart.
                    if (paymentMethod.config.optBoolean("isFlexTipEnabled", false)
                            && !paymentMethod.isTipApplicable(paymentState.receipt.getSumGross())) {
                        intent = new Intent(cashActivity, TipFlexibleActivity.class);
                        intent.putExtra("amountSumGross", paymentState.receipt.getSumGross());
                        intent.putExtra("paymentMethod", paymentMethod.name);
                        intent.putExtra("showToastOnAbort", true);
                        cashActivity.setActivityResultListener(new CashActivityResultListener(paymentMethodListAdapter,
                                view, 0));
                        cashActivity.startActivityForResult(intent, 0);
                    } else if (paymentMethod.isTipApplicable(paymentState.receipt.getSumGross())) {
                        intent = new Intent(cashActivity, TipActivity.class);
                        intent.putExtra("amountSumGross", paymentState.receipt.getSumGross());
                        intent.putExtra("paymentMethod", paymentMethod.name);
                        cashActivity.setActivityResultListener(new CashActivityResultListener(paymentMethodListAdapter,
                                view, 1));
                        cashActivity.startActivityForResult(intent, 0);
                    } else {
                        // No tip screen applies, so the payment is booked under the clicked
                        // button's label; view must be a ButtonWithScaledImage.
                        CharSequence text = ((ButtonWithScaledImage) view).getText();
                        ((CashActivity) taggedAdapter.target).startBooking(text.toString());
                    }
                } else {
                    CharSequence text = ((ButtonWithScaledImage) view).getText();
                    ((CashActivity) taggedAdapter.target).startBooking(text.toString());
                }
                break;
            case 8:
                PreConfiguredTareAdapter preConfiguredTareAdapter =
                        (PreConfiguredTareAdapter) target;
                CodeMessage codeMessage = (CodeMessage) argument;
                // Toggles by identity: clicking the selected entry clears the selection, clicking
                // another entry selects it, and the list is then redrawn.
                if (preConfiguredTareAdapter.selectedEntry != null
                        && preConfiguredTareAdapter.selectedEntry == codeMessage) {
                    preConfiguredTareAdapter.selectedEntry = null;
                } else {
                    preConfiguredTareAdapter.selectedEntry = codeMessage;
                }
                preConfiguredTareAdapter.notifyDataSetChanged();
                break;
            case 9:
                ScannerDialog vBarcodeScannerDialog = (ScannerDialog) target;
                PriceBulkAdapter priceBulkAdapter = (PriceBulkAdapter) argument;
                Product product = (Product) vBarcodeScannerDialog.target;
                List<LineItem> priceBulks = (List<LineItem>) vBarcodeScannerDialog.content;
                // Adds a row priced 0.0. Its quantity is 10 when the list is empty or holds one
                // row of quantity 0; otherwise it is ten times the last row's quantity, so a last
                // quantity of 50 gives 500. The dialog's content must be a mutable list.
                if (priceBulks.isEmpty() || priceBulks.size() == 1 &&
                        Utility.compareDoubles(priceBulks.get(0).quantity, 0.0) == 0) {
                    priceBulks.add(LineItem.create(10.0, 0.0, product));
                } else {
                    priceBulks.add(LineItem.create(priceBulks.get(priceBulks.size() - 1).quantity * 10.0,
                            0.0, product));
                }
                priceBulkAdapter.notifyDataSetChanged();
                break;
            case 10:
                ScannerDialog vBarcodeScannerDialog1 = (ScannerDialog) target;
                ListViewWithoutScrolling view2 = (ListViewWithoutScrolling) argument;
                // Focus moves to the list before the dialog closes.
                view2.requestFocus();
                vBarcodeScannerDialog1.dismiss();
                break;
            default:
                // Both argument and target must be ScaleTestActivity: the scale is disabled for
                // the argument activity, then the target activity finishes.
                ScaleServiceHolder.INSTANCE.disableScale(((ScaleTestActivity) argument), false);
                ((ScaleTestActivity) target).finish();
                break;
        }
    }
}
