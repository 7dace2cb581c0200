/*
 * Builds the open-receipts step of a closing run. t inflates the layout and binds the views. C
 * wires the click handlers, preselects a toggle from the stored default action and starts a
 * ReceiptFilterTask whose result goes to a ResultDispatcher. u drops the view references again. A
 * chosen action is stored through returnResult, and CANCEL always passes through
 * applyDefaultAction, which first opens a cancel-reason dialog when one is required.
 */
package app.daldafen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.b0_2;

import androidx.fragment.app.FragmentActivity;
import app.async.BaseAsyncTask;
import app.cashbox.ui.ReceiptsSelectionAdapter;
import app.camera.ResultDispatcher;
import app.log.AppLogger;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;
import ui.peripherals.DispatchCallback;

/**
 * Closing-run step that lists open receipts and lets the user choose how to settle them. The
 * choice is written into the hosting DaldaFenCreateActivity.
 */
public class OpenReceiptsPrereqFragment extends b0_2 {
    public ButtonWithScaledImage infoButton;
    public TextView explanationView;
    public ToggleButtonWithScaledImage cancelAndReopenToggle;
    public ToggleButtonWithScaledImage setCashPaidToggle;
    public ToggleButtonWithScaledImage cancelToggle;
    public ListView receiptsListView;
    public ProgressBar progressBar;

    /**
     * Inflates without attaching to the parent and caches the views that C and the click listeners
     * use; after u these fields are null until t runs again.
     */
    @Override
    public final View t(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_closing_run_step_prereq_openreceipts, viewGroup, false);
        this.infoButton = view.findViewById(R.id.infoBtn);
        this.explanationView = view.findViewById(R.id.explanationTextView);
        this.receiptsListView = view.findViewById(R.id.receiptsListView);
        this.progressBar = view.findViewById(R.id.progressBar);
        this.cancelAndReopenToggle = view.findViewById(R.id.cancelAndReopenReceiptsToggle);
        this.setCashPaidToggle = view.findViewById(R.id.setReceiptsCashPaidToggle);
        this.cancelToggle = view.findViewById(R.id.cancelReceiptsToggle);
        return view;
    }

    @Override
    public final void C(View view, Bundle bundle) {
        OpenReceiptsAction openReceiptsAction;
        boolean z = true;
        this.infoButton.setOnClickListener(new OpenReceiptsClickListener(this, 0));
        // 4 and 0 are View.INVISIBLE and View.VISIBLE: the list starts hidden and the progress bar
        // shown before ReceiptFilterTask is started.
        this.receiptsListView.setVisibility(4);
        ReceiptsSelectionAdapter receiptsSelectionAdapter = new ReceiptsSelectionAdapter(true, null);
        this.receiptsListView.setAdapter(receiptsSelectionAdapter);
        this.progressBar.setVisibility(0);
        this.cancelAndReopenToggle.setOnClickListener(new OpenReceiptsClickListener(this, 1));
        this.setCashPaidToggle.setOnClickListener(new OpenReceiptsClickListener(this, 2));
        this.cancelToggle.setOnClickListener(new OpenReceiptsClickListener(this, 3));
        // The stored default is looked up by name, and if its mode check fails it becomes CANCEL.
        // For example, a stored SET_CASH_PAID whose check fails ends up preselecting the cancel
        // toggle.
        OpenReceiptsAction fromName = OpenReceiptsAction.fromName(SettingKey.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getString());
        if (!fromName.mode.check()) {
            fromName = OpenReceiptsAction.CANCEL;
        }
        OpenReceiptsAction openReceiptsAction2 = OpenReceiptsAction.CANCEL_AND_REOPEN;
        // The cancel-and-reopen toggle is shown only when the licensed count is exactly 2;
        // otherwise it is set to View.GONE (8).
        if (LicenseManager.getLicensedCount() == 2) {
            this.cancelAndReopenToggle.setVisibility(0);
            this.cancelAndReopenToggle.setChecked(fromName == openReceiptsAction2);
        } else {
            this.cancelAndReopenToggle.setVisibility(8);
        }
        openReceiptsAction = OpenReceiptsAction.SET_CASH_PAID;
        // The cash-paid and cancel toggles are always visible, and each is checked only when it
        // matches the default.
        this.setCashPaidToggle.setVisibility(0);
        this.setCashPaidToggle.setChecked(fromName == openReceiptsAction);
        openReceiptsAction = OpenReceiptsAction.CANCEL;
        this.cancelToggle.setVisibility(0);
        ToggleButtonWithScaledImage toggleButtonWithScaledImage = this.cancelToggle;
        if (fromName != openReceiptsAction) {
            z = false;
        }
        toggleButtonWithScaledImage.setChecked(z);
        // A CANCEL default is applied at once, so the activity receives it without a click,
        // possibly after a cancel-reason dialog.
        if (fromName == openReceiptsAction) {
            applyDefaultAction();
        }
        BaseAsyncTask receiptFilterTask = new ReceiptFilterTask();
        receiptFilterTask.addCallback(new ResultDispatcher(9, this));
        receiptFilterTask.execute();
    }

    /**
     * When a cancel reason is required, the dialog with DispatchCallback code 21 takes over and no
     * toggle changes here; otherwise CANCEL is checked alone and reported with a null reason.
     */
    public final void applyDefaultAction() {
        if (ReceiptPositionProcedures.isCancelReasonRequired()) {
            ReceiptPositionProcedures.showCancelReasonDialog(H(), new DispatchCallback(21, this), false);
            return;
        }
        this.cancelAndReopenToggle.setChecked(false);
        this.setCashPaidToggle.setChecked(false);
        this.cancelToggle.setChecked(true);
        returnResult(OpenReceiptsAction.CANCEL, null);
    }

    /**
     * str is the cancel reason, or null. Both activity fields are overwritten on every call. Any
     * host other than DaldaFenCreateActivity only gets a log entry.
     */
    public final void returnResult(OpenReceiptsAction openReceiptsAction, String str) {
        FragmentActivity e = e();
        if (e instanceof DaldaFenCreateActivity) {
            DaldaFenCreateActivity daldaFenCreateActivity = (DaldaFenCreateActivity) e;
            daldaFenCreateActivity.openReceiptsAction = openReceiptsAction;
            daldaFenCreateActivity.cancelReasonText = str;
            return;
        }
        AppLogger.wtfTagged("Speedy", "ClosingPrerequisitesOpenReceiptsFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
    }

    /**
     * Clears every cached view reference so the fragment holds nothing of the old view hierarchy;
     * handlers that touch these fields rely on t having filled them again.
     */
    @Override
    public final void u() {
        this.a0 = true;
        this.infoButton = null;
        this.explanationView = null;
        this.cancelAndReopenToggle = null;
        this.setCashPaidToggle = null;
        this.cancelToggle = null;
        this.receiptsListView = null;
        this.progressBar = null;
    }
}
