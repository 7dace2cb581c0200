package app.pelsavio;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.SpecialEffectsController;
import androidx.fragment.app.b1_2;
import androidx.fragment.app.f1_2;
import androidx.fragment.app.t0_2;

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
    public final int kind;
    public final Object target;

    /**
     * Passes true to the superclass, unlike the FragmentManager constructor below, which passes
     * false.
     */
    public BackPressCallback(int kind, Object target) {
        super(true);
        this.kind = kind;
        this.target = target;
    }

    /**
     * Runs when back completes. Several kinds first drop local state, such as a search text or a
     * preview, and only close on a later press.
     */
    @Override
    public final void b() {
        switch (kind) {
            case 0: {
                PelsaVioActivity activity = (PelsaVioActivity) target;
                // A non-empty search is cleared and the list refreshed, so the first back press
                // only resets the filter. The next press finishes with RESULT_CANCELED.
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
                activity.showCancelDialog();
            } break;

            case 2: {
                FragmentManager fragmentManager = (FragmentManager) target;
                if (FragmentManager.isLoggable(3)) {
                    Log.d("FragmentManager", "handleOnBackPressed. PREDICTIVE_BACK = true fragment manager " + fragmentManager);
                }
                e.q_2 backCallback = fragmentManager.j;
                ArrayList pendingListeners = fragmentManager.n;
                // The flag i is true only while z(true) runs. Keep the set and reset paired around
                // that call.
                fragmentManager.i = true;
                fragmentManager.z(true);
                fragmentManager.i = false;
                // With h set, the pending op is completed below. Without it, the back stack is
                // popped only when backCallback.b is true; otherwise g.c.a() is called.
                if (fragmentManager.h != null) {
                    if (!pendingListeners.isEmpty()) {
                        Set fragments = new LinkedHashSet<>(FragmentManager.E(fragmentManager.h));
                        for (Object listener : pendingListeners) {
                            if (listener != null) {
                                throw new ClassCastException();
                            }
                            Iterator fragmentIterator = fragments.iterator();
                            if (fragmentIterator.hasNext()) {
                                androidx.fragment.app.b0_2 fragment = (androidx.fragment.app.b0_2) fragmentIterator.next();
                                throw null;
                            }
                        }
                    }

                    // Clears C on every fragment in h.c before any controller completes its
                    // operations.
                    for (b1_2 op : (ArrayList<b1_2>) fragmentManager.h.c) {
                        androidx.fragment.app.b0_2 fragment = op.b;
                        if (fragment != null) {
                            fragment.C = false;
                        }
                    }

                    // For each controller built from the single-entry list, k runs before c on the
                    // same operations list.
                    for (SpecialEffectsController controller : (HashSet<SpecialEffectsController>) fragmentManager.f(
                            new ArrayList<>(Collections.singletonList(fragmentManager.h)), 0, 1)) {
                        ArrayList operations = controller.c;
                        if (FragmentManager.isLoggable(3)) {
                            Log.d("FragmentManager", "SpecialEffectsController: Completing Back ");
                        }
                        controller.k(operations);
                        controller.c(operations);
                    }

                    // Only fragments whose b0 is null get g(fragment).k(). Ops without a fragment
                    // are skipped.
                    for (b1_2 op : (ArrayList<b1_2>) fragmentManager.h.c) {
                        androidx.fragment.app.b0_2 fragment = op.b;
                        if (fragment != null && fragment.b0 == null) {
                            fragmentManager.g(fragment).k();
                        }
                    }

                    // h is cleared only after the three passes above, which all read h.c.
                    fragmentManager.h = null;
                    fragmentManager.f0();
                    if (FragmentManager.isLoggable(3)) {
                        Log.d("FragmentManager", "Op is being set to null");
                        Log.d("FragmentManager", "OnBackPressedCallback enabled=" + backCallback.b + " for  FragmentManager " + fragmentManager);
                    }
                } else if (backCallback.b) {
                    if (FragmentManager.isLoggable(3)) {
                        Log.d("FragmentManager", "Calling popBackStackImmediate via onBackPressed callback");
                    }

                    // Pops the top back stack entry synchronously rather than scheduling it.
                    fragmentManager.popBackStackImmediate();
                } else {
                    if (FragmentManager.isLoggable(3)) {
                        Log.d("FragmentManager", "Calling onBackPressed via onBackPressed callback");
                    }

                    fragmentManager.g.c.a();
                }
            } break;
            case 3: {
                final CustomersActivity activity = (CustomersActivity) target;
                activity.onCloseBtnClick(null);
            } break;

            case 4: {
                TimeRecordOverviewActivity activity = (TimeRecordOverviewActivity) target;
                // Unlike case 0, this branch never finishes the activity. A non-empty search is
                // cleared; otherwise the call is updateSearchBox(3).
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
                // The dialog dismisses with resultCode 1 only while buttonBox is visible.
                // Otherwise the press is consumed with no effect.
                if (activity.buttonBox.getVisibility() == View.VISIBLE) {
                    activity.resultCode = 1;
                    activity.dismiss();
                }
            } break;

            case 9: {
                AttachmentsDialog activity = (AttachmentsDialog) target;
                int defaultFlags = AttachmentsDialog.DEFAULT_FLAGS;
                // An open preview is closed first. Otherwise the close button is clicked, so its
                // own click handling runs.
                if (activity.previewWebView.getVisibility() == View.VISIBLE) {
                    activity.setPreviewVisible(false);
                } else {
                    activity.closeButton.performClick();
                }
            } break;

            case 10: {
                AlertDialog activity = (AlertDialog) target;
                // The dialog is dismissed with result 1 only while busy. Otherwise back only
                // clears the input and the dialog stays open.
                if (activity.busy) {
                    activity.result = 1;
                    activity.dismiss();
                } else {
                    activity.inputField.setText("");
                }
            } break;

            case 11: {
                ToastMsgActivity activity = (ToastMsgActivity) target;
                // The activity closes only when autoCloseDelay is zero or negative. With a
                // positive delay, back is ignored.
                if (activity.autoCloseDelay <= 0) {
                    ToastMsgActivity.closeWithoutView(activity);
                }
            } break;

            case 12: {
                LayoutSettingsDialog activity = (LayoutSettingsDialog) target;
                // The dialog is dismissed only when setLayoutMode(1) returns false.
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
                // Back can only clear the scan input. This branch never leaves the lockscreen.
                if (activity.scanInputEditText.length() > 0) {
                    activity.scanInputEditText.setText("");
                }
            } break;

            case 15: {
                MainActivity activity = (MainActivity) target;
                int receiptWidthMaxPx = MainActivity.receiptWidthMaxPx;
                // Runs on every back press, before the search check.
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
                // The variant is saved before validation, so it stays saved even when the name
                // check fails and the dialog remains open.
                ConfigurableDialog.saveVariant(activity);
                if (ConfigurableDialog.validateUniqueName(activity)) {
                    activity.dismiss();
                }
            } break;

            case 22: {
                AccountingRuleEditDialog activity = (AccountingRuleEditDialog) target;
                // An account number of zero or less keeps the dialog open and shows a toast with
                // duration 900.
                if (activity.accountNumberPicker.getValue(false) <= (double) 0) {
                    AppUtils.showToastWithDuration(activity.getContext(), R.string.txt_accountingEnterAccountNumber, 900);
                } else {
                    activity.dismiss();
                }
            } break;

            case 23: {
                LicenseActivity activity = (LicenseActivity) target;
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
                // The step moves back only while leftButton is enabled. Both navigation buttons
                // are disabled before the step changes and is shown.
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
     * Runs when back is cancelled. Only kind 2 acts; every other kind does nothing.
     */
    @Override
    public void a() {
        switch (this.kind) {
            case 2: {
                FragmentManager fragmentManager = (FragmentManager) target;
                if (FragmentManager.isLoggable(3)) {
                    Log.d("FragmentManager", "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager " + fragmentManager);
                }

                if (FragmentManager.isLoggable(3)) {
                    Log.d("FragmentManager", "cancelBackStackTransition for transition " + fragmentManager.h);
                }

                androidx.fragment.app.a_2 transition = fragmentManager.h;
                if (transition != null) {
                    // Order: t is cleared, then d(), then the task is queued, then e(), and only
                    // after that z(true) and D() run with i set.
                    transition.t = false;
                    transition.d();
                    androidx.fragment.app.a_2 pendingTransition = fragmentManager.h;
                    TaskDispatcher finishTask = new TaskDispatcher(3, fragmentManager);
                    // r is created on first use so the task can always be appended.
                    if (pendingTransition.r == null) {
                        pendingTransition.r = new ArrayList<>();
                    }

                    pendingTransition.r.add(finishTask);
                    fragmentManager.h.e();
                    fragmentManager.i = true;
                    fragmentManager.z(true);
                    fragmentManager.D();
                    fragmentManager.i = false;
                    // h is cleared last, after z(true) and D() have run.
                    fragmentManager.h = null;
                }
            } break;

            default: {

            } break;
        }

    }

    /**
     * Runs on back progress. Every effect of every operation of each controller receives backEvent
     * together with controller.a.
     */
    @Override
    public void c(e.a_2 backEvent) {
        switch (kind) {
            case 2: {
                FragmentManager fragmentManager = (FragmentManager) target;
                if (FragmentManager.isLoggable(2)) {
                    Log.v("FragmentManager", "handleOnBackProgressed. PREDICTIVE_BACK = true fragment manager " + fragmentManager);
                }

                if (fragmentManager.h != null) {
                    for (SpecialEffectsController controller : (HashSet<SpecialEffectsController>) fragmentManager.f(
                            new ArrayList<>(Collections.singletonList(fragmentManager.h)), 0, 1)) {
                        if (FragmentManager.isLoggable(2)) {
                            Log.v("FragmentManager", "SpecialEffectsController: Processing Progress " + backEvent.c);
                        }

                        ArrayList operations = controller.c;
                        ArrayList effects = new ArrayList<>();
                        for (f1_2 operation : (ArrayList<f1_2>) operations) {
                            cb.q_2.p0(effects, operation.k);
                        }

                        List effectList = cb.k_2.A0((Iterable) cb.k_2.D0(effects));

                        int size = effectList.size();
                        for (int i = 0; i < size; i++) {
                            ((androidx.fragment.app.e1_2) effectList.get(i)).c(backEvent, controller.a);
                        }
                    }

                    Iterator listenerIterator = fragmentManager.n.iterator();
                    if (listenerIterator.hasNext()) {
                        listenerIterator.next();
                        throw new ClassCastException();
                    }
                }
            } break;

            default: {

            } break;
        }

    }

    /**
     * Runs when back starts. Case 2 has no break and falls into the empty default, which does
     * nothing.
     */
    @Override
    public void d(e.a_2 backEvent) {
        switch (kind) {
            case 2: {
                FragmentManager fragmentManager = (FragmentManager) target;
                if (FragmentManager.isLoggable(3)) {
                    Log.d("FragmentManager", "handleOnBackStarted. PREDICTIVE_BACK = true fragment manager " + fragmentManager);
                }

                fragmentManager.w();
                fragmentManager.x(new t0_2(fragmentManager), false);
            }

            default: {
            }
        }
    }

    /**
     * Constructor used for a FragmentManager: kind is fixed to 2 and the superclass gets false.
     */
    public BackPressCallback(FragmentManager fragmentManager) {
        super(false);
        this.kind = 2;
        this.target = fragmentManager;
    }
}
