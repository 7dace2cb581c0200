/*
 * Runs a step-by-step wizard that takes a DaldaFen closing run from locking receipts through cash
 * count, payment, memo and finalization to a closing message. The int field step holds the current
 * step. showCurrentStep builds the screen or starts a background task for that step, and
 * goToNextStep, getNextStepIndex and getPreviousStepIndex move between steps, skipping those whose
 * show flags are off. Background tasks report back through listener objects created with this
 * activity, and one progressDialog is reused for the wait and progress displays. The step, run id,
 * open-receipt choices and finalization flag are saved in onSaveInstanceState and restored in
 * onCreate.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import aavax.xml.stream.a_2;

import app.async.BaseAsyncTask;
import enums.BarcodeTypes;
import app.camera.ResultDispatcher;
import app.daldafen.ChainedDismissListener;
import app.daldafen.DaldaFenCountCashFragment;
import app.daldafen.DaldaFenCreateClickListener;
import app.daldafen.DaldaFenDismissListener;
import app.daldafen.DaldaFenFinalizationTask;
import app.daldafen.DaldaFenLoadTask;
import app.daldafen.DaldaFenLoadTask2;
import app.daldafen.DaldaFenMemoFragment;
import app.daldafen.DaldaFenOpenTask;
import app.daldafen.DaldaFenPaymentFragment;
import app.daldafen.DaldaFenProgressListener;
import app.daldafen.DaldaFenResultListener;
import app.daldafen.DaldaFenStepRunnable;
import app.daldafen.CloseOpenReceiptsTask;
import app.daldafen.KickoutDrawersTask;
import app.daldafen.OpenReceiptsAction;
import app.daldafen.PaymentStrategy;
import app.daldafen.ReceiptFilterTask;
import app.daldafen.SetReceiptsStatusTask;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;
import app.core.TypedHolder;
import app.pelsavio.BackPressCallback;
import app.db.CommonUtils;
import app.cashbox.dialog.DialogValueSetter;
import app.files2.Message2;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.notification.ThemedActivity;
import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.settings4.DialogDismissListener2;
import app.sync.ServiceSyncManager;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;

/**
 * Eine Activity zum Durchführen eines Tagesabschlusses
 * 
 */
public class DaldaFenCreateActivity extends ThemedActivity {


  /**
   * Static holder handed to each DaldaFenPaymentFragment as its resultListener in showCurrentStep;
   * because it is static, every instance of this activity shares the same holder.
   */
  public static TypedHolder sharedFlags;

  public TextView titleView;
  public ButtonWithScaledImage leftButton;
  public ButtonWithScaledImage forwardButton;
  public SimpleAlertDialog progressDialog;
  /**
   * Blank fragment put into the container at the start of showCurrentStep, so the previous step's
   * screen is removed while a task runs; the step screens are local fragments that shadow this
   * name.
   */
  public final Fragment stepFragment = new Fragment();
  public DaldaFen daldaFen;
  // steps: 1 lock receipts, 2 open receipts, 3 preview, 4 count cash, 5 payment, 6 memo, 7 final check, 8 finish, 9 close
  public int step = 1;
  /**
   * Cleared each time the open-receipts step starts, and kept across recreation in the saved
   * state.
   */
  public boolean openReceiptsHandled = false;
  /**
   * Starts from the default setting; onCreate replaces it with the saved name when one exists, and
   * goToNextStep passes it to CloseOpenReceiptsTask.
   */
  public OpenReceiptsAction openReceiptsAction = OpenReceiptsAction.fromName(SettingKey.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getValue());
  /**
   * Null until set; goToNextStep fills it from the default cancel-reason setting before it closes
   * open receipts.
   */
  public String cancelReasonText = null;

  /**
   * Which optional steps are shown. onCreate overwrites these defaults from settings, and preview
   * and settlement preview also need the CLOSING_RUN permission.
   */
  public boolean showOpenReceipts = true;
  public boolean showPreview = true;
  public boolean showCashCount = true;
  public boolean showPayment = true;
  public boolean showMemo = true;
  public boolean showSettlementPreview = true;
  /**
   * Set when the finalization task starts, so the final-check step does not start a second one; it
   * is saved and restored with the instance state.
   */
  public boolean terminalCutRunning = false;



  /**
   * With showDialog false it advances at once; otherwise it shows a wait dialog and loads the
   * preview with DaldaFenLoadTask2, whose result goes to a DaldaFenResultListener on this
   * activity.
   */
  public final void startPreview(boolean showDialog) {
    if (!showDialog) {
      goToNextStep();
      return;
    }
    showWaitDialog(R.string.txt_generatePreview, false);
    final BaseAsyncTask task = new DaldaFenLoadTask2(daldaFen.id);
    task.addCallback(new DaldaFenResultListener(this, 7));
    task.execute();
  }

  /**
   * Returns the payment position of the run's payment-out receipt, creating the receipt when the
   * run has none or its old one is empty. Each time the receipt changes, balanceNew is rebuilt as
   * balanceSet plus sumFinalPaymentOut and the run is recalculated; for example, balanceSet 500.00
   * and a receipt gross sum of 300.00 give balanceNew 800.00. daldaFen must be set.
   */
  public final ReceiptPosition getOrCreatePaymentDocument() {
    // check, if existing payment receipt is empty
    if (daldaFen.finalPaymentOutReceiptId != -1L) {
      final Receipt receipt = Receipt.getById(daldaFen.finalPaymentOutReceiptId);
      if (receipt.getPositions().isEmpty()) {
        // remove closing run receipt id
        daldaFen.finalPaymentOutReceiptId = -1L;
        daldaFen.sumFinalPaymentOut = Receipt.getById(-1L).getAmountSumGross();
        daldaFen.balanceNew = daldaFen.balanceSet + daldaFen.sumFinalPaymentOut;
        daldaFen.recalculate();
      }
    }
    // create/initialize receipt for payment out, if necessary
    PaymentStrategy paymentStrategy = PaymentStrategy.create(SettingKey.DALDAFEN_PAYMENT_STRATEGY.getValue(), SettingKey.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.getValue());
    ReceiptPosition paymentOutPosition;
    // A new receipt gets one position, whose text is the strategy's label or, when that label is
    // empty, the bank payment-out label.
    if (daldaFen.finalPaymentOutReceiptId == -1L) {
      Receipt receipt = Receipt.create(2, "req_ui");
      receipt.setCustomerId(-1L);
      paymentOutPosition = receipt.createPosition(this, User.currentUser(),
          2, -1L, 1.0, null, false);
      if (!paymentStrategy.getLabel().isEmpty()) {
        ReceiptPositionProcedures.setPositionText(paymentOutPosition, paymentStrategy.getLabel(), false);
      } else {
        ReceiptPositionProcedures.setPositionText(paymentOutPosition, getString(R.string.lbl_paymentOutBank), false);
      }
      double payment = paymentStrategy.computePayment(daldaFen.balanceSet);
      // The price is payment when the payment step is shown or payment is a number; 0.0 is used
      // only when the step is hidden and the result is NaN.
      ReceiptPositionProcedures.setSalesPriceFixed(paymentOutPosition, showPayment || !Double.isNaN(payment) ? payment : 0.0d);
      daldaFen.finalPaymentOutReceiptId = receipt.receiptId;
      daldaFen.sumFinalPaymentOut = Receipt.getById(daldaFen.finalPaymentOutReceiptId).getAmountSumGross();
      daldaFen.balanceNew = daldaFen.balanceSet + daldaFen.sumFinalPaymentOut;
      daldaFen.recalculate();
    } else {
      Receipt receipt = Receipt.getById(daldaFen.finalPaymentOutReceiptId);
      // An existing receipt is expected to hold the payment as its first position.
      paymentOutPosition = receipt.getPositions().get(0);
    }

    // payment step hidden: set the computed payment
    if (!showPayment) {
      // With showPayment false the condition reduces to the NaN check, so a NaN payment becomes
      // 0.0; this also overwrites any price left on a reused receipt.
      double payment = paymentStrategy.computePayment(daldaFen.balanceSet);
      ReceiptPositionProcedures.setSalesPriceFixed(paymentOutPosition, showPayment || !Double.isNaN(payment) ? payment : 0.0d);
    }

    return paymentOutPosition;
  }

  /**
   * Maps the current step to the step that follows it, using the ordinal that
   * BarcodeTypes.stepOrdinal returns for step. Ordinals 6 and 7 both lead to 8, and any ordinal
   * outside 0 to 8 starts over at 1. Hidden steps are skipped by the step handlers in
   * showCurrentStep, which call goToNextStep again.
   */
  public final int getNextStepIndex() {
    switch (BarcodeTypes.stepOrdinal(step)) {
      case 0:
        return 2;
      case 1:
        return 3;
      case 2:
        return 4;
      case 3:
        return 5;
      case 4:
        return 6;
      case 5:
        return 7;
      case 6:
      case 7:
        return 8;
      case 8:
        return 9;
      default:
        return 1;
    }
  }

  /**
   * Finds the step that Back leads to by falling through the cases. From the current ordinal it
   * returns the first shown step among memo, payment, cash count and preview, or 9 when none of
   * them is shown. For example, at ordinal 6 with showMemo false and showPayment true it falls
   * into case 5 and returns 5. A result of 9 makes updateBackButton show Cancel.
   */
  public final int getPreviousStepIndex() {
    switch (BarcodeTypes.stepOrdinal(step)) {
      case 6:
        if (showMemo) {
          return 6;
        }
      case 5:
        if (showPayment) {
          return 5;
        }
      case 4:
        if (showCashCount) {
          return 4;
        }
      case 3:
        if (showPreview) {
          return 3;
        }
        return 9;
      // Ordinal 7 always goes back to 8, and any ordinal not listed gives 9.
      case 7:
        return 8;
      default:
        return 9;
    }
  }

  /**
   * Shows the current step or starts its work. Screen steps put their fragment into the container,
   * hide the wait dialog and enable Back. Task steps show a wait dialog and pass the task result
   * to a listener on this activity. A hidden step applies its default values and calls
   * goToNextStep, which can call back into this method for the following step.
   */
  public final void showCurrentStep() {
    // Both buttons are disabled and the blank fragment is shown first, so nothing from the
    // previous step can be used while this one is prepared.
    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragmentContainer, stepFragment, null);
    transaction.commit();
    updateForwardButton(false);
    updateBackButton(false);

    switch (BarcodeTypes.stepOrdinal(step)) {
      case 0: { // lock receipts
        lockReceipts(true, new DaldaFenStepRunnable(this, 2));
        break;
      }
      case 1: { // open receipts
        openReceiptsHandled = false;
        final BaseAsyncTask task = new ReceiptFilterTask();
        showWaitDialog(R.string.txt_generateDaldaFen, false);
        task.addCallback(new DaldaFenResultListener(this, 5));
        task.execute();
        break;
      }
      case 2: { // create/get running daldaFen
        showWaitDialog(R.string.txt_generateDaldaFen, false);
        // A missing run is passed to DaldaFenOpenTask as -1.
        final long currentDaldaFenId = daldaFen == null ? -1L : daldaFen.id;
        final BaseAsyncTask task = new DaldaFenOpenTask(currentDaldaFenId);
        task.addCallback(new DaldaFenResultListener(this, 4));
        task.execute();
        break;
      }
      case 3: {
        // The drawer task runs whether or not the count screen is shown.
        new KickoutDrawersTask().execute();

        if (showCashCount) {
          // show cash count
          final long currentDaldaFenId = daldaFen.id;
          final Fragment stepFragment = new DaldaFenCountCashFragment();
          final Bundle args = new Bundle();
          args.putLong("DaldaFenStepCountCashFragment.closingID", currentDaldaFenId);
          stepFragment.setArguments(args);
          final FragmentTransaction stepTransaction = getSupportFragmentManager().beginTransaction();
          stepTransaction.replace(R.id.fragmentContainer, stepFragment, null);
          stepTransaction.commit();
          hideProgressDialog();
          updateForwardButton(false);
          updateBackButton(true);
        } else {
          // step disabled -> go to next step
          daldaFen.balanceSet = daldaFen.balanceCalc;
          daldaFen.balanceNew = daldaFen.balanceSet + daldaFen.sumFinalPaymentOut;
          daldaFen.recalculate();
          goToNextStep();
        }
        break;
      }
      case 4: { // payment
        // Called even when the payment screen is hidden, so the computed payment is stored on the
        // receipt before the wizard moves on.
        getOrCreatePaymentDocument();
        if (showPayment) {
          final long currentDaldaFenId = daldaFen.id;
          final DaldaFenPaymentFragment stepFragment = new DaldaFenPaymentFragment();
          stepFragment.resultListener = sharedFlags;
          final Bundle args = new Bundle();
          args.putLong("DaldaFenPaymentFragment.closingID", currentDaldaFenId);
          stepFragment.setArguments(args);
          final FragmentTransaction stepTransaction = getSupportFragmentManager().beginTransaction();
          stepTransaction.replace(R.id.fragmentContainer, stepFragment, null);
          stepTransaction.commit();
          hideProgressDialog();
          updateForwardButton(false);
          updateBackButton(true);
        } else {
          goToNextStep();
        }
        break;
      }
      case 5: { // memo
        // A null or empty memo falls back to the default memo setting; when the memo screen is
        // hidden, that text is stored on the run directly.
        String reminderText = daldaFen.getMemoText();
        if (reminderText == null || reminderText.isEmpty()) {
          reminderText = SettingKey.DALDAFEN_DEFAULT_MEMO.getValue();
        }
        if (showMemo) {
          final DaldaFenMemoFragment stepFragment = new DaldaFenMemoFragment();
          final Bundle args = new Bundle();
          args.putString("DaldaFenMemoFragment.displayText", reminderText);
          stepFragment.setArguments(args);
          final FragmentTransaction stepTransaction = getSupportFragmentManager().beginTransaction();
          stepTransaction.replace(R.id.fragmentContainer, stepFragment, null);
          stepTransaction.commit();
          hideProgressDialog();
          updateForwardButton(true);
          updateBackButton(true);
        } else {
          daldaFen.memoText = reminderText;
          daldaFen.recalculate();
          goToNextStep();
        }
        break;
      }
      case 6: {
        startPreview(showSettlementPreview);
        break;
      }
      case 7: {// final check
        // The flag stops a second finalization task from starting when this step is shown again,
        // for example after the activity is recreated with the flag restored.
        if (!terminalCutRunning) {
          showWaitDialog(R.string.txt_finalizeDaldaFen, false);
          final BaseAsyncTask task =
              new DaldaFenFinalizationTask(this, daldaFen.id);
          terminalCutRunning = true;
          task.addListener(new DaldaFenProgressListener(this, 2));
          task.addCallback(new DaldaFenResultListener(this, 6));
          task.execute();
        }

        break;
      }
      case 8: { // finish
        // ServiceSyncManager.enable is called with false before receipts are unlocked with the
        // runnable as the finish action.
        ServiceSyncManager.enable(false);
        lockReceipts(false, new DaldaFenStepRunnable(this, 1));
        break;
      }
    }
  }

  /**
   * Shows a wait dialog with a progress bar and runs SetReceiptsStatusTask for the run. A
   * DialogValueSetter writes progress into progressDialog, and the result goes to a
   * ResultDispatcher that holds onFinish. daldaFen must be set, because its id is read.
   */
  public final void lockReceipts(boolean lock, Runnable onFinish) {
    showWaitDialog(lock ? R.string.txt_lockingReceipts : R.string.txt_unlockingReceipts, true);
    final BaseAsyncTask task = new SetReceiptsStatusTask(daldaFen.id, lock);
    task.addListener(new DialogValueSetter(progressDialog, 1));
    task.addCallback(new ResultDispatcher(6, onFinish));
    task.execute();
  }

  /**
   * Errors from dismissing are logged, not thrown; the dismiss listener is cleared afterwards so
   * it is not left on the reused dialog.
   */
  public final void hideProgressDialog() {
    try {
      progressDialog.dismiss();
      progressDialog.setOnDismissListener(null);
    } catch (Exception e) {
      AppLogger.wtfException("DaldaFenCreateActivity.hideProgressDialog: Failed ", e);
    }
  }

  /** The fragment manager of this activity, under the name the wizard's listeners use. */
  public final FragmentManager l() {
    return getSupportFragmentManager();
  }

  /** The end of the wizard: the success message of the closing run. */
  public final void showCompletion() {
    showClosingSuccess();
  }

  /**
   * Anzeige einer Meldung über die Erfolgreiche Zahlung
   */
  public final void showClosingSuccess() {
    // The message closes itself after 3000 ms when the settlement preview is shown; with 0 it
    // stays open until its close button is used.
    final int delay = showSettlementPreview ? 3000 : 0;
    final boolean demoLicense = LicenseManager.hasFeatureType(1);
    // The payment sum is shown without its sign and rounded to two decimal places.
    final String sum = Utility.formatRounded(Math.abs(daldaFen.sumFinalPaymentOut), 2, Utility.twoDecimalFormat);

    Message2 message2 = Message2.newInfo();
    // $1 in the success text becomes the run number; in the payment text, $1 becomes the sum and
    // $2 the currency.
    message2.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_closingSuccess).replace("$1", daldaFen.number));
    message2.appendText("\n");
    message2.appendText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_closingPaymentInfo).replace("$1", sum).replace("$2", daldaFen.currency));
    // The extra line is added only when LicenseManager.hasFeatureType(1) returns true.
    if (demoLicense) {
      message2.appendText("\n");
      message2.appendText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_closingDemoInfo));
    }

    showMessageDialog(message2, delay, new DaldaFenDismissListener(this, 3));
  }

  /**
   * Advances from the current step. Two steps do work first and leave step unchanged here: the
   * open-receipts step handles open receipts behind a closeable progress dialog, and the payment
   * step settles the payment receipt and reopens the run with DaldaFenOpenTask. Any other step
   * moves to getNextStepIndex and is shown.
   */
  public final void goToNextStep() {
    updateForwardButton(false);
    updateBackButton(false);
    switch (BarcodeTypes.stepOrdinal(step)) {
      case 1: { // open receipts
        if (cancelReasonText == null) {
          cancelReasonText = SettingKey.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.getValue();
        }
        final BaseAsyncTask task = new CloseOpenReceiptsTask(openReceiptsAction, cancelReasonText);
        showProgressDialog(R.string.txt_processingReceipts, true, true, new DialogDismissListener2(this, task, 9));
        task.addListener(new DaldaFenProgressListener(this, 0));
        task.addCallback(new DaldaFenResultListener(this, 0));
        task.execute();
        break;
      }
      case 4: { // payment
        final ReceiptPosition finalPaymentPosition = getOrCreatePaymentDocument();
        // Drawers are opened only when the payment price is not zero.
        if (finalPaymentPosition.salesPricePerUnit != 0.0) {
          new KickoutDrawersTask().execute();
        }
        showWaitDialog(R.string.txt_generateDaldaFen, false);
        final BaseAsyncTask task1 = new DaldaFenOpenTask(daldaFen.id);
        task1.addCallback(new DaldaFenResultListener(this, 1));
        task1.execute();
        break;
      }

      default:
        step = getNextStepIndex();
        showCurrentStep();
    }

  }

  /**
   * Stores the run and sets the title to the closing label, followed by a space and the run number
   * when the number is not empty. titleView must already be found, as onCreate does before it
   * restores state.
   */
  public final void setDaldaFen(DaldaFen daldaFen) {
    this.daldaFen = daldaFen;
    String title = getString(R.string.lbl_closing);
    if (!daldaFen.number.isEmpty()) {
      title = a_2.o(title, " ").append(daldaFen.number).toString();
    }
    titleView.setText(title);
  }

  /**
   * Shows message in a new dialog, with a title and icon for warnings and errors and neither for
   * plain messages. A positive delay dismisses the dialog after that many milliseconds and hides
   * its close button; a delay of 0 shows the close button. Whether progressDialog was showing is
   * read before it is hidden, and that value is passed with onDismissListener to a
   * ChainedDismissListener.
   */
  public final void showMessageDialog(Message2 message, int delay, DialogInterface.OnDismissListener onDismissListener) {
    final AlertDialog dialog = new AlertDialog(this);
    if (message.isWarning()) {
      dialog.setTitle(R.string.lbl_warning);
      dialog.setTitleIcon(R.drawable.warning);
    } else if (message.isError()) {
      dialog.setTitle(R.string.lbl_error);
      dialog.setTitleIcon(R.drawable.stop);
    }
    dialog.setMessage(message.text);
    dialog.setCloseButtonVisible(delay == 0);
    if (delay > 0) {
      dialog.dismissAfter(delay);
    }
    boolean restore = progressDialog.isShowing();
    dialog.setOnDismissListener(new ChainedDismissListener(this, restore, onDismissListener));
    progressDialog.hide();
    dialog.show();
  }

  public final void showWaitDialog(int waitTextRessourceId, boolean showProgressBar) {
    showProgressDialog(waitTextRessourceId, showProgressBar, false, null);
  }

  /**
   * Reconfigures the shared progressDialog: title, spinner, optional bar, close button and
   * closeable flag, message and dismiss listener. It is shown only if it is not already visible,
   * so repeated calls just change its content.
   */
  public final void showProgressDialog(int waitTextResourceId,
                                 boolean showProgressBar,
                                 boolean showCloseButton,
                                 DialogDismissListener2 onDismissListener) {
    progressDialog.setTitle(R.string.lbl_wait);
    progressDialog.setIndeterminateVisible(true);
    progressDialog.setProgressVisible(showProgressBar);
    progressDialog.setCloseButtonVisible(showCloseButton);
    progressDialog.closeable = showCloseButton;
    progressDialog.setMessageResource(waitTextResourceId);
    progressDialog.setOnDismissListener(onDismissListener);
    if (!progressDialog.isShowing()) {
      progressDialog.show2();
    }
  }

  /**
   * Enables the forward button and picks its label by falling through from the current ordinal. If
   * a later optional step in the chain is shown, the label is Next; otherwise it is the finish
   * label with a check icon. For example, at ordinal 4 with showMemo and showSettlementPreview
   * both false, it falls to case 5, breaks and shows the finish label. Ordinals 6 and 7 always
   * show the finish label; 8 and unknown ordinals show Next.
   */
  public final void updateForwardButton(boolean enabled) {
    forwardButton.setEnabled(enabled);
    switch (BarcodeTypes.stepOrdinal(step)) {
      case 0:
        if (showOpenReceipts) {
          forwardButton.setText(R.string.lbl_next);
          forwardButton.setDrawablesFromResources(0, 0, R.drawable.right);
          return;
        }
      case 1:
        if (showPreview) {
          forwardButton.setText(R.string.lbl_next);
          forwardButton.setDrawablesFromResources(0, 0, R.drawable.right);
          return;
        }
      case 2:
        if (showCashCount) {
          forwardButton.setText(R.string.lbl_next);
          forwardButton.setDrawablesFromResources(0, 0, R.drawable.right);
          return;
        }
      case 3:
        if (showPayment) {
          forwardButton.setText(R.string.lbl_next);
          forwardButton.setDrawablesFromResources(0, 0, R.drawable.right);
          return;
        }
      case 4:
        if (showMemo) {
          forwardButton.setText(R.string.lbl_next);
          forwardButton.setDrawablesFromResources(0, 0, R.drawable.right);
          return;
        }
      case 5:
        if (showSettlementPreview) {
          forwardButton.setText(R.string.lbl_next);
          forwardButton.setDrawablesFromResources(0, 0, R.drawable.right);
          return;
        }
        break;
      case 6:
      case 7:
        break;
      case 8:
      default:
        forwardButton.setText(R.string.lbl_next);
        forwardButton.setDrawablesFromResources(0, 0, R.drawable.right);
        return;
    }
    // last step
    forwardButton.setText(R.string.lbl_closingPerformFinish);
    forwardButton.setDrawablesFromResources(0, 0, R.drawable.check);
  }

  /**
   * Shows Cancel with a close icon when Back would lead to step 9, and Back with a left arrow
   * otherwise.
   */
  public final void updateBackButton(boolean enabled) {
    leftButton.setEnabled(enabled);
    if (getPreviousStepIndex() == 9) {
      leftButton.setText(R.string.lbl_cancel);
      leftButton.setDrawablesFromResources(R.drawable.close, 0, 0);
    } else {
      leftButton.setText(R.string.lbl_back);
      leftButton.setDrawablesFromResources(R.drawable.left, 0, 0);
    }
  }

  /**
   * Builds the views and buttons, reads the show flags from settings and restores any saved wizard
   * state before the first step is shown or the run is loaded.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_closing_run_create);

    progressDialog = new SimpleAlertDialog(this);
    titleView = findViewById(R.id.titleTextView);

    leftButton = findViewById(R.id.leftButton);
    leftButton.setOnClickListener(new DaldaFenCreateClickListener(this, 0));

    forwardButton = findViewById(R.id.closeButton);
    forwardButton.setOnClickListener(new DaldaFenCreateClickListener(this, 1));

    // These calls run before the show flags are read below, so the first labels use the field
    // defaults, which are all true.
    updateForwardButton(false);
    updateBackButton(false);

    showOpenReceipts = SettingKey.DALDAFEN_SHOW_OPEN_RECEIPTS.isEnabled();
    showPreview = SettingKey.DALDAFEN_SHOW_PREVIEW.isEnabled() && User.currentUser().hasPermission(PermissionKey.CLOSING_RUN, PermissionAction.ALLOWED);
    showCashCount = SettingKey.DALDAFEN_SHOW_CASH_COUNT.isEnabled();
    showPayment = SettingKey.DALDAFEN_SHOW_PAYMENT.isEnabled();
    showMemo = SettingKey.DALDAFEN_SHOW_MEMO.isEnabled();
    showSettlementPreview = SettingKey.DALDAFEN_SHOW_SETTLEMENT_PREVIEW.isEnabled() && User.currentUser().hasPermission(PermissionKey.CLOSING_RUN, PermissionAction.ALLOWED);


    // Restores a recreated wizard: an unparseable step falls back to 1, and the run is loaded
    // again by its id when one was saved.
    if (savedInstanceState != null) {
      final String stepCodeString = savedInstanceState.getString("DaldaFenStepBaseActivity.daldaFenStep", "");
      try {
        step = CommonUtils.parseStep(stepCodeString);
      } catch (Exception e) {
        step = 1;
      }
      final long daldaFenId = savedInstanceState.getLong("DaldaFenStepBaseActivity.daldaFenId", -1L);
      if (daldaFenId != -1L) {
        setDaldaFen(DaldaFen.findById(savedInstanceState.getLong("DaldaFenStepBaseActivity.daldaFenId")));
      }
      openReceiptsHandled = savedInstanceState.getBoolean("DaldaFenStepBaseActivity.openReceiptsHandled", false);
      if (savedInstanceState.containsKey("DaldaFenStepBaseActivity.openReceiptsAction")) {
        openReceiptsAction = OpenReceiptsAction.fromName(savedInstanceState.getString("DaldaFenStepBaseActivity.openReceiptsAction"));
      }
      cancelReasonText = savedInstanceState.getString("DaldaFenStepBaseActivity.cancelReasonText", null);
      terminalCutRunning = savedInstanceState.getBoolean("terminalcutRunning", false);
    }

    // Without a run, DaldaFenLoadTask fetches one and passes the result to a
    // DaldaFenResultListener; with a restored run, the saved step is shown directly.
    if (daldaFen == null) {
      showWaitDialog(R.string.txt_generateDaldaFen, false);
      final BaseAsyncTask task = new DaldaFenLoadTask();
      task.addCallback(new DaldaFenResultListener(this, 3));
      task.execute();
    } else {
      showCurrentStep();
    }
    BackPressCallback callback = new BackPressCallback(28, this);
    h().a(callback);
  }


  /**
   * Saves step as a name for CommonUtils.parseStep to read back in onCreate, along with the run id
   * (-1 when there is none), the open-receipt choices and the finalization flag. A step outside 1
   * to 9 reaches throw null, which raises a NullPointerException.
   */
  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putLong("DaldaFenStepBaseActivity.daldaFenId", daldaFen != null ? daldaFen.id : -1L);
    final String steps;
    switch (step) {
      case 1:
        steps = "LOCK_RECEIPTS";
        break;
      case 2:
        steps = "OPEN_RECEIPTS";
        break;
      case 3:
        steps = "PREVIEW";
        break;
      case 4:
        steps = "COUNT_CASH";
        break;
      case 5:
        steps = "PAYMENT";
        break;
      case 6:
        steps = "MEMO";
        break;
      case 7:
        steps = "FINAL_CHECK";
        break;
      case 8:
        steps = "FINISH";
        break;
      case 9:
        steps = "CLOSE";
        break;
      default:
        throw null;
    }
    savedInstanceState.putString("DaldaFenStepBaseActivity.daldaFenStep", steps);
    savedInstanceState.putBoolean("DaldaFenStepBaseActivity.openReceiptsHandled", openReceiptsHandled);
    savedInstanceState.putString("DaldaFenStepBaseActivity.openReceiptsAction", openReceiptsAction.name());
    savedInstanceState.putString("DaldaFenStepBaseActivity.cancelReasonText", cancelReasonText);
    savedInstanceState.putBoolean("terminalcutRunning", terminalCutRunning);
    super.onSaveInstanceState(savedInstanceState);
  }

}
