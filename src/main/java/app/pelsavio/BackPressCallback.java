/*
 * Routes a back press to the screen or dialog that built the callback. b() switches on kind, casts
 * target to the matching activity, dialog or FragmentManager, and calls that screen's own close,
 * clear, validate or step-back logic. Several branches handle the press in stages: the first press
 * clears a non-empty search or input field, and only a press on an empty field finishes the screen
 * or changes mode. Both fields are final, so an instance drives the same target for its whole
 * life. The a, c and d overrides also switch on kind, but every kind falls to an empty default.
 */
package app.pelsavio;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.pelsavio.PelsaVioEditorActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.main.PosDetailTransitItemActivity;
import com.brideto.cashbox.view.main.PosDetailWarehouseActivity;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.commonslib.view.ToastMsgActivity;
import com.pepperm.cashbox.demo.R;

import app.notification.SelectionDialog;
import app.model.tse.AlertDialog;
import app.layout.settings.LayoutSettingsDialog;
import app.cashbox.dialog.ConfigurableDialog;
import app.view.PrintFormEditDialog;
import app.accounting.rules.AccountingRuleEditDialog;
import app.settings4.PaymentMethodEditDialog;
import app.dialogs2.EditDialog;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One callback type serves many screens. kind picks the branch, and target must be the type that
 * branch casts to, or the cast throws ClassCastException. Any kind without its own case, including
 * negative ones, takes the default branch, which casts target to DaldaFenCreateActivity.
 */
public final class BackPressCallback extends e.q_2 {
    /**
     * Selects the branch in b(). The FragmentManager constructor fixes it at 2; the other
     * constructor takes any value from its caller.
     */
    public final int kind;
    /**
     * Held as Object so one field can serve every branch, and it is cast again on each press.
     */
    public final Object target;

    /**
     * Passes true to the superclass constructor, while the FragmentManager constructor passes
     * false. Nothing checks kind against target here, so a mismatched pair only fails on the first
     * back press.
     */
    public BackPressCallback(int kind, Object target) {
        super(true);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void b() {
        switch (kind) {
            case 0: {
                PelsaVioActivity activity = (PelsaVioActivity) target;
                // A non-empty search is undone first: the press clears it and refreshes the list.
                // Only a press on an empty field ends the screen with RESULT_CANCELED.
                if (activity.searchEditText.length() > 0) {
                    activity.searchEditText.setText("");
                    activity.refreshView();
                } else {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            } break;

            case 1: {
                PelsaVioEditorActivity activity = (PelsaVioEditorActivity) target;
                int defaultFlag = PelsaVioEditorActivity.DEFAULT_FLAG;
                // This branch only shows the cancel dialog and never calls finish itself, so
                // leaving the editor is decided from that dialog.
                activity.showCancelDialog();
            } break;

            case 2: {
                // Kind 2 is the fragment library's own back callback, inlined here by the shrinker.
                // The androidx.fragment library on the class path keeps its internals private, so
                // this branch does what its handleOnBackPressed does through the public API.
                FragmentManager fragmentManager = (FragmentManager) target;
                // Level 3 is Log.DEBUG, so the message string is built only when debug logging is
                // on for this tag.
                if (Log.isLoggable("FragmentManager", 3)) {
                    Log.d("FragmentManager", "handleOnBackPressed. fragment manager " + fragmentManager);
                }
                // Queued transactions are executed first, so the pop below works on the current
                // back stack and not on one with commits still pending.
                fragmentManager.executePendingTransactions();
                // The pop happens only while the callback reports itself enabled. When it is
                // disabled, the press only runs the pending transactions.
                if (isEnabled()) {
                    if (Log.isLoggable("FragmentManager", 3)) {
                        Log.d("FragmentManager", "Calling popBackStackImmediate via onBackPressed callback");
                    }

                    // The boolean result is ignored, so on an empty back stack the press pops
                    // nothing and has no other effect.
                    fragmentManager.popBackStackImmediate();
                }
            } break;
            case 3: {
                final CustomersActivity activity = (CustomersActivity) target;
                // A back press takes the same path as the close button, with null in place of the
                // clicked View. Kinds 5 and 6 do the same for their screens.
                activity.onCloseBtnClick(null);
            } break;

            case 4: {
                TimeRecordOverviewActivity activity = (TimeRecordOverviewActivity) target;
                // The first press clears a non-empty search. A press on an empty field calls
                // updateSearchBox(3) and leaves the screen open.
                if (activity.searchEditText.length() > 0) {
                    activity.searchEditText.setText("");
                } else {
                    activity.updateSearchBox(3);
                }
            } break;

            case 5: {
                ExImportActivity activity = (ExImportActivity) target;
                activity.onCloseBtnClick(null);
            } break;

            case 6: {
                UsersActivity activity = (UsersActivity) target;
                activity.onCloseBtnClick(null);
            } break;

            case 7: {
                PasswordActivity activity = (PasswordActivity) target;
                int passwordFlag = PasswordActivity.DEFAULT_FLAG;
                activity.handleBack();
            } break;

            case 8: {
                SelectionDialog activity = (SelectionDialog) target;
                // Back closes the dialog only while its button box is visible, and resultCode is
                // set to 1 before dismiss so the code is already in place when dismissal is
                // handled. While the box is hidden, the press has no effect.
                if (activity.buttonBox.getVisibility() == View.VISIBLE) {
                    activity.resultCode = 1;
                    activity.dismiss();
                }
            } break;

            case 9: {
                AttachmentsDialog activity = (AttachmentsDialog) target;
                int defaultFlags = AttachmentsDialog.DEFAULT_FLAGS;
                // While the preview is showing, back hides it and keeps the dialog open. Otherwise
                // it fires the close button's click, so closing runs the same handler as a tap.
                if (activity.previewWebView.getVisibility() == View.VISIBLE) {
                    activity.setPreviewVisible(false);
                } else {
                    activity.closeButton.performClick();
                }
            } break;

            case 10: {
                AlertDialog activity = (AlertDialog) target;
                // While busy, back records result 1 and dismisses. When the dialog is not busy,
                // back only clears the input field and the dialog stays open.
                if (activity.busy) {
                    activity.result = 1;
                    activity.dismiss();
                } else {
                    activity.inputField.setText("");
                }
            } break;

            case 11: {
                ToastMsgActivity activity = (ToastMsgActivity) target;
                // Only a message whose autoCloseDelay is zero or negative closes on back. With a
                // delay above zero the press is ignored.
                if (activity.autoCloseDelay <= 0) {
                    ToastMsgActivity.closeWithoutView(activity);
                }
            } break;

            case 12: {
                LayoutSettingsDialog activity = (LayoutSettingsDialog) target;
                // setLayoutMode(1) is tried first, and the dialog is dismissed only when that call
                // returns false.
                if (!activity.setLayoutMode(1)) {
                    activity.dismiss();
                }
            } break;

            case 13: {
                CashActivity activity = (CashActivity) target;
                int defaultZero = CashActivity.DEFAULT_ZERO;
                activity.finishCash();
            } break;

            case 14: {
                LockscreenActivity activity = (LockscreenActivity) target;
                // Back never leaves the lock screen. It clears scanned input, and on an empty
                // field the press does nothing.
                if (activity.scanInputEditText.length() > 0) {
                    activity.scanInputEditText.setText("");
                }
            } break;

            case 15: {
                MainActivity activity = (MainActivity) target;
                int receiptWidthMaxPx = MainActivity.receiptWidthMaxPx;
                // The extra command list is hidden on every press before the search check. After
                // that, a non-empty search is cleared; otherwise keyboard mode 3 is set.
                activity.hideCommandListMore();
                if (activity.searchEdit.length() > 0) {
                    activity.searchEdit.setText("");
                } else {
                    activity.setKeyboardMode(3);
                }
            } break;

            case 16: {
                PosDetailPaymentInOutActivity activity = (PosDetailPaymentInOutActivity) target;
                int defaultCode = PosDetailPaymentInOutActivity.DEFAULT_CODE;
                activity.discard();
            } break;

            case 17: {
                PosDetailProductActivity activity = (PosDetailProductActivity) target;
                int resultNone = PosDetailProductActivity.RESULT_NONE;
                activity.discardAndFinish();
            } break;

            case 18: {
                PosDetailTransitItemActivity activity = (PosDetailTransitItemActivity) target;
                int defaultCode = PosDetailTransitItemActivity.DEFAULT_CODE;
                activity.discard();
            } break;

            case 19: {
                PosDetailWarehouseActivity activity = (PosDetailWarehouseActivity) target;
                int resultNone = PosDetailWarehouseActivity.RESULT_NONE;
                activity.cancelPosDetail();
            } break;

            case 20: {
                PrintFormEditDialog activity = (PrintFormEditDialog) target;
                activity.confirmCancel();
            } break;

            case 21: {
                ConfigurableDialog activity = (ConfigurableDialog) target;
                // saveVariant runs before validation, so it is called even when validateUniqueName
                // fails and the dialog stays open.
                ConfigurableDialog.saveVariant(activity);
                if (ConfigurableDialog.validateUniqueName(activity)) {
                    activity.dismiss();
                }
            } break;

            case 22: {
                AccountingRuleEditDialog activity = (AccountingRuleEditDialog) target;
                // The picker value is compared as a double. Zero or a negative value keeps the
                // dialog open and shows a toast with duration 900 asking for an account number;
                // any positive value dismisses it.
                if (activity.accountNumberPicker.getValue(false) <= (double) 0) {
                    AppUtils.showToastWithDuration(activity.getContext(), R.string.txt_accountingEnterAccountNumber, 900);
                } else {
                    activity.dismiss();
                }
            } break;

            case 23: {
                LicenseActivity activity = (LicenseActivity) target;
                // Uses a static helper that takes the activity as its argument, the same pattern
                // as kind 11.
                LicenseActivity.closeWithoutView(activity);
            } break;

            case 24: {
                PaymentMethodEditDialog activity = (PaymentMethodEditDialog) target;
                activity.confirm();
            } break;

            case 25: {
                ((EditDialog)target).closeIfValid();
            } break;

            case 26: {
                SettingsActivity activity = (SettingsActivity) target;
                int defaultValue = SettingsActivity.DEFAULT_VALUE;
                activity.closeWithTransition();
            } break;

            case 27: {
                StatisticsActivity activity = (StatisticsActivity) target;
                int defaultValue = StatisticsActivity.DEFAULT_VALUE;
                activity.finishWithTransition();
            } break;

            default: {
                DaldaFenCreateActivity activity = (DaldaFenCreateActivity) target;
                // A step back happens only while the left button is enabled. Both navigation
                // buttons are updated with false before step moves to getPreviousStepIndex(), and
                // showCurrentStep() runs last so it draws the new index.
                if (activity.leftButton.isEnabled()) {
                    activity.updateForwardButton(false);
                    activity.updateBackButton(false);
                    activity.step = activity.getPreviousStepIndex();
                    activity.showCurrentStep();
                }
            } break;
        }
    }

    /**
     * Runs when back is cancelled. No kind acts.
     */
    @Override
    public void a() {
        switch (this.kind) {
            // case 2 (the fragment library's predictive back steps) has no counterpart in the
            // androidx.fragment library on the class path: it takes the empty default.
            default: {

            } break;
        }

    }

    /**
     * Runs on back progress. No kind acts.
     */
    @Override
    public void c(e.a_2 backEvent) {
        switch (kind) {
            // case 2 (the fragment library's predictive back steps) has no counterpart in the
            // androidx.fragment library on the class path: it takes the empty default.
            default: {

            } break;
        }

    }

    /**
     * Runs when back starts. No kind acts.
     */
    @Override
    public void d(e.a_2 backEvent) {
        switch (kind) {
            // case 2 (the fragment library's predictive back steps) has no counterpart in the
            // androidx.fragment library on the class path: it takes the empty default.
            default: {
            }
        }
    }

    /**
     * Builds the fragment back-stack callback: kind is fixed to 2 so b() pops the given
     * FragmentManager, and false goes to the superclass constructor.
     */
    public BackPressCallback(FragmentManager fragmentManager) {
        super(false);
        this.kind = 2;
        this.target = fragmentManager;
    }
}
