/*
 * Routes text edits from many screens through one TextWatcher: the integer kind picks which
 * screen's reaction runs in afterTextChanged, and target is cast to that screen's type. Most kinds
 * either refresh a list at once or debounce, which means they cancel a pending runnable and post
 * it again so only the last edit within the delay window triggers the work. Other kinds act on the
 * text right away, such as the main screen's search input parsing, a color hex value, number
 * format previews, a cash count and a memo. Kind and target must match, or the cast throws
 * ClassCastException. Any kind outside 0 to 20 runs the coupon settings branch.
 */
package app.dialogs;

import android.view.View;

import app.async.InputProcessing;
import app.cashbox.ui.MainActivityTask;
import app.daldafen.DaldaFenCountCashFragment;
import app.daldafen.DaldaFenMemoFragment;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.notification.SelectionDialog;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import app.settings4.ReceiptSettingsFragment;
import app.view.PrintFormEditDialog;

import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerFullControl;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.pepperm.cashbox.demo.R;

public final class ActivityTextWatcher implements android.text.TextWatcher
{
    /**
     * Values 0 to 20 each have their own case in afterTextChanged, and every other value runs the
     * default coupon settings case.
     */
    public final int kind;
    /**
     * The screen or dialog that owns the edited field. Its fields are read and written directly by
     * the chosen case.
     */
    public final Object target;

    public ActivityTextWatcher(final int kind, final Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void afterTextChanged(android.text.Editable s)
    {
        switch (kind)
        {
        case 0:
        {
            final CustomersActivity a = (CustomersActivity) target;
            // Refreshes on every keystroke with no delay, unlike the debounced kinds further down.
            a.refreshList();
            break;
        }
        case 1:
        {
            final TasksActivity a = (TasksActivity) target;
            a.refreshList();
            break;
        }
        case 2:
        {
            final TimeRecordOverviewActivity a = (TimeRecordOverviewActivity) target;
            // The search box is hidden at once, then the clearSearchTask timer is restarted, so
            // the task runs only after typing pauses for 800 ms.
            a.updateSearchBox(android.view.View.INVISIBLE);
            a.searchEditText.removeCallbacks(a.clearSearchTask);
            a.searchEditText.postDelayed(a.clearSearchTask, 800L);
            break;
        }
        case 3:
        {
            final PrinterDriverNetworkPrintServer_AddressFinderDialog a = (PrinterDriverNetworkPrintServer_AddressFinderDialog) target;
            // Passes the full current text on each change, so the selected address follows the
            // field exactly.
            PrinterDriverNetworkPrintServer_AddressFinderDialog.assignSelectedAddress(a, s.toString());
            break;
        }
        case 4:
        {
            final ExImportActivity a = (ExImportActivity) target;
            a.applySelection();
            break;
        }
        case 5:
        {
            final UsersActivity a = (UsersActivity) target;
            a.refreshList();
            break;
        }
        case 6:
        {
            final DeviceDriverSelection a = (DeviceDriverSelection) target;
            // Only stores the text and schedules nothing, so whoever reads inputText later sees
            // the latest value.
            a.inputText = s.toString();
            break;
        }
        case 7:
        {
            final FilterSelectionBox a = (FilterSelectionBox) target;
            // Debounce: cancelling and reposting layoutListener means a burst of edits leads to a
            // single run 1000 ms after the last one.
            a.removeCallbacks(a.layoutListener);
            a.postDelayed(a.layoutListener, 1000L);
            break;
        }
        case 8:
        {
            final SelectionDialog a = (SelectionDialog) target;
            // The pending run is cancelled in both paths, so a queued run never fires after an
            // immediate one.
            a.searchEditText.removeCallbacks(a.taskDispatcher);
            // While hasTextChanged is false, taskDispatcher runs at once. Once it is true, the run
            // waits until 800 ms after the last edit.
            if (a.hasTextChanged)
            {
                a.searchEditText.postDelayed(a.taskDispatcher, 800);
            }
            else
            {
                a.taskDispatcher.run();
            }
            // Set after the branch, so only the first change takes the immediate path, until
            // something sets the flag to false again.
            a.hasTextChanged = true;
            break;
        }
        case 9:
        {
            final WarehouseActivity a = (WarehouseActivity) target;
            a.refreshBalanceList();
            break;
        }
        case 10:
        {
            final ColorPickerFullControl a = (ColorPickerFullControl) target;
            // Marks the color as typed by hand before the panels are updated.
            a.textEdited = true;

            // Reads the hex field itself rather than s, and treats a null text as empty.
            final String text = a.hexInput.getText() == null ? "" : a.hexInput.getText().toString();
            // Color.BLACK is the fallback handed to parseColorOrDefault. Both panels get whatever
            // color results, so they always match each other.
            a.selectedColor = Utility.parseColorOrDefault(android.graphics.Color.BLACK, text);
            a.colorPanel.setColor(a.selectedColor);
            a.previewPanel.setColor(a.selectedColor);
            break;
        }
        case 11:
        {
            final MainActivity a = (MainActivity) target;
            // The search runnable and handler are read here and used only by the debounce at the
            // end of this case.
            final MainActivityTask searchRunnable_ = a.searchRunnable;
            final android.os.Handler uiHandler_ = a.uiHandler;

            a.setKeyboardMode(4);

            // Do realtime parsing of input
            final InputProcessing inpProc = a.productSearchState;
            final String inputString = a.searchEdit.getText().toString();
            // Every result field is cleared first, so nothing from the previous input survives
            // when the new text is empty or matches no rule.
            inpProc.customer = null;
            inpProc.product = null;
            inpProc.quantity = null;
            inpProc.discount = null;
            inpProc.bookingText = null;
            inpProc.price = null;
            inpProc.remainder = null;
            inpProc.error = Message2.NONE;
            inpProc.hasQuantity = false;
            inpProc.hasPrice = false;
            // Empty input skips parsing and leaves all fields cleared, but the search below is
            // still scheduled.
            if (inputString.length() > 0)
            {
                // The three parsers are tried in order and the first that returns true wins. For
                // example, a 13-character input that matches a custom pattern is never read as a
                // barcode.
                try
                {
                    // check for a custom search expression rule first
                    if (inpProc.processCustomPatterns(inputString))
                    {
                        AppLogger.warnTagged("Speedy", "InputProcessing.processCustomPatterns: for input " + inputString +
                            " detected product " + inpProc.product + ", customer " + inpProc.customer +
                            ", quantity " + inpProc.quantity + ", price " + inpProc.price +
                            ", discount " + inpProc.discount + ", bookingText " + inpProc.bookingText + ", miscInput " + inpProc.remainder);
                    }
                    // check for hardcoded EAN13
                    else if (
                        SettingKey.INPUT_PROCESSING.stringValue().contains(
                            "EAN13") && inputString.length() == 13 && inpProc.processBarcode(
                            inputString))
                    {
                        // Reached only when the INPUT_PROCESSING setting contains EAN13, the input
                        // has exactly 13 characters and processBarcode accepts it. A 12-character
                        // input goes on to the delimiter analysis.
                        AppLogger.warnTagged("Speedy", "InputProcessing.processHardcodedEAN13: for input " + inputString +
                            " detected product " + inpProc.product + ", customer " + inpProc.customer +
                            ", quantity " + inpProc.quantity + ", price " + inpProc.price +
                            ", discount " + inpProc.discount + ", bookingText " + inpProc.bookingText + ", miscInput " + inpProc.remainder);
                    }
                    // do a delimiter pattern analysis
                    else if (inpProc.processKeyboardInput(inputString))
                    {
                        AppLogger.warnTagged("Speedy", "InputProcessing.processDelimiterPattern: for input " + inputString +
                            " detected product " + inpProc.product + ", customer " + inpProc.customer +
                            ", quantity " + inpProc.quantity + ", price " + inpProc.price +
                            ", discount " + inpProc.discount + ", bookingText " + inpProc.bookingText + ", miscInput " + inpProc.remainder);
                    }
                    else
                    {
                        // No parser matched, so the whole input is kept as the remainder and all
                        // other fields stay null.
                        inpProc.remainder = inputString;
                    }
                }
                catch (Exception e)
                {
                    // A parser exception is caught here instead of leaving the watcher. The fields
                    // are cleared again, because a parser may have filled some before failing, and
                    // the raw input becomes the remainder.
                    AppLogger.errorTagged("Speedy", "InputProcessing.processInput crashed with " + e.getClass() + " " + e.getMessage() + ". Inputstring was " + inputString);
                    inpProc.product = null;
                    inpProc.customer = null;
                    inpProc.quantity = null;
                    inpProc.price = null;
                    inpProc.discount = null;
                    inpProc.bookingText = null;
                    inpProc.remainder = inputString;
                    // The error shown to the user is the localized error label, a newline, then
                    // the exception class and message.
                    final Message2 msg = Message2.newError();
                    msg.setText(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_error));
                    msg.appendNewline();
                    msg.appendText(e.getClass() + " " + e.getMessage());
                    inpProc.error = msg;
                    inpProc.hasQuantity = false;
                    inpProc.hasPrice = false;
                }
            }

            // Parsing above runs on every keystroke, but the search itself runs only 800 ms after
            // the last edit.
            uiHandler_.removeCallbacks(searchRunnable_);
            uiHandler_.postDelayed(searchRunnable_, 800);
            break;
        }
        case 12:
        {
            final ReceiptsSelectionActivity a = (ReceiptsSelectionActivity) target;
            // Both flags are set before the 1000 ms updateListener timer restarts, so the run that
            // fires sees them.
            a.loadingDone = false;
            a.filterChanged = true;
            a.searchEditText.removeCallbacks(a.updateListener);
            a.searchEditText.postDelayed(a.updateListener, 1000);
            break;
        }
        case 13:
        {
            final PrintFormEditDialog a = (PrintFormEditDialog) target;
            // Debounces through the dialog's own handler instead of the view, with 1000 ms.
            a.handler.removeCallbacks(a.refreshRunnable);
            a.handler.postDelayed(a.refreshRunnable, 1000L);
            break;
        }
        case 14:
        {
            final ProductsActivity a = (ProductsActivity) target;
            a.searchEditText.removeCallbacks(a.updateCallback);
            // A 600 ms delay, shorter than the other debounced kinds.
            a.searchEditText.postDelayed(a.updateCallback, 600);
            break;
        }
        case 15:
        {
            final ProtocolActivity a = (ProtocolActivity) target;
            a.searchEditText.removeCallbacks(a.searchRunnable);
            // Only the last edit within 1000 ms triggers the search.
            a.searchEditText.postDelayed(a.searchRunnable, 1000);
            break;
        }
        case 16:
        {
            // s holds a format pattern, not a number. The preview shows the next receipt number
            // rendered with that pattern.
            final String format = s.toString();

            final ReceiptSettingsFragment a = (ReceiptSettingsFragment) target;
            final int nextNumber = SettingKey.RECEIPT_NUMBER_NEXT.intValue();
            final String nextNumberStr = Utility.formatNumber(
                nextNumber,
                format);
            // When formatting yields an empty string, the plain number is shown instead. For
            // example, a next number of 42 then shows as "42".
            a.receiptNumberPreviewTextView.setText((nextNumberStr.length() > 0 ? nextNumberStr : Integer.toString(
                nextNumber)));
            // The warning is visible only while isLowVariety holds for the format. Otherwise it is
            // GONE, so it takes no layout space.
            if (Utility.isLowVariety(format))
            {
                a.receiptNumberFormatWarningTextView.setVisibility(View.VISIBLE);
                a.receiptNumberFormatWarningTextView.setText(R.string.txt_numberFormattingWarning);
            }
            else
            {
                a.receiptNumberFormatWarningTextView.setVisibility(View.GONE);
            }
            break;
        }
        case 17:
        {
            final LicenseActivity a = (LicenseActivity) target;
            a.updateActionButtons();
            break;
        }
        case 18:
        {
            final DaldaFenCountCashFragment a = (DaldaFenCountCashFragment) target;
            final String text = s.toString();
            // An empty field counts as a counted balance of zero and disables the forward button.
            // Any other text enables it.
            if (text.isEmpty())
            {
                final DaldaFen daldaFen = a.daldaFen;
                daldaFen.balanceSet = 0.0;
                // balanceDiff is always balanceSet plus balanceOffset. For example, an offset of
                // -50.0 and an empty field give a diff of -50.0.
                daldaFen.balanceDiff = 0.0 + daldaFen.balanceOffset;
                daldaFen.notifyChanged();
                // Buttons are updated only when e() returns a DaldaFenCreateActivity. daldaFen is
                // changed and notified in either case.
                final Object activity = a.e();
                if (activity instanceof DaldaFenCreateActivity)
                {
                    final DaldaFenCreateActivity daldaFenCreateActivity = (DaldaFenCreateActivity) activity;
                    daldaFenCreateActivity.updateForwardButton(false);
                    daldaFenCreateActivity.updateBackButton(true);
                }
                else
                {
                    AppLogger.wtfTagged("Speedy", "DaldaFenCountCashFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
                }
            }
            else
            {
                final DaldaFen daldaFen = a.daldaFen;
                // Parsed with the locale, with 0.0 passed as the fallback. The forward button is
                // enabled for any non-empty text, even text that yields the fallback.
                daldaFen.balanceSet = Utility.parseDoubleLocale(text, 0.0);
                // For example, a count of 120.0 with an offset of -100.0 gives a diff of 20.0.
                daldaFen.balanceDiff = daldaFen.balanceSet + daldaFen.balanceOffset;
                daldaFen.notifyChanged();

                final Object activity = a.e();
                if (activity instanceof DaldaFenCreateActivity)
                {
                    final DaldaFenCreateActivity daldaFenCreateActivity = (DaldaFenCreateActivity) activity;
                    daldaFenCreateActivity.updateForwardButton(true);
                    daldaFenCreateActivity.updateBackButton(true);
                }
                else
                {
                    AppLogger.wtfTagged("Speedy", "DaldaFenCountCashFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
                }
            }
            // Runs in both branches, after daldaFen has been updated.
            a.updateDiffField();
            break;
        }
        case 19:
        {
            final DaldaFenMemoFragment a = (DaldaFenMemoFragment) target;
            final String text = s.toString();
            // The memo is stored in the parent activity's daldaFen, and only when that parent is
            // a DaldaFenCreateActivity. Otherwise the text is only logged as unexpected and not
            // stored.
            final Object activity = a.e();
            if (activity instanceof DaldaFenCreateActivity)
            {
                final DaldaFenCreateActivity daldaFenCreateActivity = (DaldaFenCreateActivity) activity;
                final DaldaFen daldaFen = daldaFenCreateActivity.daldaFen;
                // Each change replaces the whole memo, so the stored text always equals the
                // field's full content.
                daldaFen.memoText = text;
                daldaFen.notifyChanged();
            }
            else
            {
                AppLogger.wtfTagged("Speedy", "DaldaFenMemoFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
            }
            break;
        }
        case 20:
        {
            final CouponCreateActivity a = (CouponCreateActivity) target;
            // Checks the full current text on every change.
            a.isNumberUnique(s.toString());
            break;
        }
        default:
        {
            // Also reached by any kind that has no case of its own.
            final CouponSettingsActivity a = (CouponSettingsActivity) target;
            final String format = s.toString();
            // The picker is read on each edit, so the preview uses its current value, cast to
            // long.
            final long nextNumber = (long) a.nextNumberPicker.getNumber(false);
            // Unlike the receipt number case, an empty formatting result is shown as is, with no
            // fallback to the plain number.
            a.numberPreviewEdit.setText(Utility.formatNumber(nextNumber, format));
            // The low-variety warning follows the same show-or-hide rule as in the receipt number
            // case.
            if (Utility.isLowVariety(format))
            {
                a.numberFormatWarning.setVisibility(View.VISIBLE);
                a.numberFormatWarning.setText(R.string.txt_numberFormattingWarning);
            }
            else
            {
                a.numberFormatWarning.setVisibility(View.GONE);
            }
            break;
        }
        }
    }

    /**
     * Both remaining callbacks are empty because every kind reacts only in afterTextChanged, once
     * the edit is already in the Editable.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
