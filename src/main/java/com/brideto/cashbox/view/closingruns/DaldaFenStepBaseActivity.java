/*
 * Drives a closing run as a chain of step activities, each started with startActivityForResult
 * under its own request code and answered in onActivityResult. onCreate opens a database
 * transaction, locks the open receipts and starts the locking step, followed by the open-receipts
 * step. A DaldaFen is then created, and its id is passed as an extra to every later step. Result
 * 1001 moves forward, 1002 moves back where a previous step exists, and other codes cancel the
 * run. After the details step, finalizeDaldaFen closes the run, and the cashback transmit screen
 * ends the chain with RESULT_OK.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import core.shared.cashbox.model.AccessControl;
import core.shared.cashbox.model.AccessLevel;
import core.shared.cashbox.model.AccessRight;
import core.shared.cashbox.model.AppEnvironment;
import core.shared.cashbox.model.AppStateManager;
import app.cashbox.data.Printer2;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import app.db.CashboxDbHelper;
import core.shared.cashbox.model.sync.SyncScheduler;
import core.shared.commons.util.OperationResult;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import app.async.ReceiptStatus;
import com.brideto.cashbox.model.printforms.PrintForm_Multipurpose;
import app.notification.ThemedActivity;
import com.brideto.commonslib.view.MessageDialogs;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.util.List;

public class DaldaFenStepBaseActivity extends ThemedActivity {

  /**
   * The run being built. It is null until the open-receipts step reports 1001, and it is restored
   * by id from the saved instance state.
   */
  private DaldaFen daldaFen;

  /*
   * Activity result codes of the steps:
   * 1001 - do next step
   * 1002 - do previous step
   */

  private void startLockingStep() {
    Intent intent = new Intent(this, ClosingPrerequisitesLockingActivity.class);
    startActivityForResult(intent, 1);
  }

  private void startOpenReceiptsStep() {
    Intent intent = new Intent(this, ClosingPrerequisitesOpenReceiptsActivity.class);
    startActivityForResult(intent, 2);
  }

  private void startSimulationStep() {
    // Only users with the CLOSING_RUN_SIM right see the simulation details screen; others go
    // straight to counting cash. The same check decides where going back from counting leads.
    if(AccessControl.getCurrentUser().hasAccess(AccessRight.CLOSING_RUN_SIM, AccessLevel.ALLOWED)) {
      Intent intent = new Intent(this, ClosingDetailsActivityHtml.class);
      intent.putExtra("closingID", daldaFen.getId());
      intent.putExtra("mode", 2);
      startActivityForResult(intent, 3);
    }
    else
      startCountCashStep();
  }

  private void startCountCashStep() {
    // Before the counting screen appears, opens the drawer of each active printer that has one
    // enabled. This happens every time the step starts, including when returning from the payment
    // step.
    for(Printer2 cashRegister: (java.util.List<Printer2>) Printer2.listActivePrinters()) {
      if(cashRegister.isDrawerEnabled())
        cashRegister.getPrinterDriver().kickoutDrawer(cashRegister);
    }

    Intent intent = new Intent(this, DaldaFenStepCountCashActivity.class);
    intent.putExtra("closingID", daldaFen.getId());
    startActivityForResult(intent, 4);
  }

  private void startPaymentStep() {
    Intent intent = new Intent(this, DaldaFenStepPaymentActivity.class);
    intent.putExtra("closingID", daldaFen.getId());
    startActivityForResult(intent, 5);
  }

  private void startMemoStep() {
    Intent intent = new Intent(this, DaldaFenStepMemoTextActivity.class);
    intent.putExtra("closingID", daldaFen.getId());
    startActivityForResult(intent, 6);
  }

  private void startDetailsHtmlStep() {
    Intent intent = new Intent(this, ClosingDetailsActivityHtml.class);
    intent.putExtra("closingID", daldaFen.getId());
    intent.putExtra("mode", 3);
    startActivityForResult(intent, 7);
  }

  private void startCashbackTransmit() {
    Intent intent = new Intent(this, CashbackTransmitActivity.class);
    intent.putExtra("daldaFenID", daldaFen.getId());
    startActivityForResult(intent, 100);
  }

  private void createDaldaFen() {
    // The new run is saved at once so that later steps can load it by the id passed in their
    // intents.
    daldaFen = DaldaFen.create(-1, false);
    daldaFen.save();
  }

  private boolean finalizeDaldaFen() {
    Log.d("Speedy", "DaldaFenStepBaseActivity.finalizeDaldaFen...");

    // When the licensing check returns false, the run's receipt is paid in full and made
    // PAYED_READONLY, the memo is extended and the run is finalized. Otherwise the run is only
    // closed and committed after a message.
    if(!AppEnvironment.isLicensed(AppEnvironment.Edition.CASHBOX)) {
      Receipt closingReceiptLocal = daldaFen.getReceipt();
      closingReceiptLocal.setPaidAmount(closingReceiptLocal.getTotal());
      OperationResult result = closingReceiptLocal.getResult(ReceiptStatus.PAYED_READONLY);
      if (result.isError()) {
        MessageDialogs.showError(this, result.getMessage());
        return false;
      }
      else if (result.hasWarning())
        MessageDialogs.showError(this, result.getMessage());

      // A current user id other than -1 adds a created-by line ahead of the existing memo.
      if (AccessControl.getCurrentUser().getId() != -1) {
        String newMemo = getString(R.string.lbl_createdBy).replace("$1", AccessControl.getCurrentUser().getName()) + "\n" + daldaFen.getMemo();
        daldaFen.setMemo(newMemo);
      }

      SettingKey closingTextAppendixSetting = SettingKey.DALDAFEN_MEMOTEXT_APPENDIX;
      // A non-empty appendix setting is rendered as a print form, with the run as its data, and
      // appended to the memo on a new line.
      if (closingTextAppendixSetting.getString().length() > 0) {
        Printer2 cashRegister = Printer2.findById(-1);
        ByteArrayMap params = new ByteArrayMap();
        params.put(PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);
        String closingTextAppendix = new PrintForm_Multipurpose().print(cashRegister, params, closingTextAppendixSetting.getString());
        daldaFen.setMemo(daldaFen.getMemo() + "\n" + closingTextAppendix);
      }

      result = daldaFen.finalizeRun();
      if (result.isError()) {
        MessageDialogs.showResult(this, result);
        return false;
      }
      else if (result.hasWarning())
        MessageDialogs.showResult(this, result);

      // The success message shows for 2500 ms. finishClosing runs 1000 ms later on this thread's
      // looper, after onActivityResult has already called startCashbackTransmit.
      MessageDialogs.showTimed(this, getString(R.string.txt_closingSuccess).replace("$1", daldaFen.getName()), 2500);
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          finishClosing();
        }
      }, 1000);
    }
    else {
      MessageDialogs.showError(this, getString(R.string.txt_closingSuccess).replace("$1", daldaFen.getName()) + ". " + getString(R.string.txt_closingDemoInfo));
      daldaFen.close();
      CashboxDbHelper.commitTransaction(false);
    }

    // A new transaction is opened on both branches; in the first branch the delayed finishClosing
    // commits it.
    CashboxDbHelper.openTransaction();
    return true;
  }

  private void cancelClosing() {
    // Closes the run if one exists, then cancels the receipts still open, so the run is abandoned
    // without being finalized.
    if(daldaFen!=null) {
      daldaFen.close();
      daldaFen = null;
    }

    List<Receipt> openClosingReceipts = Receipt.loadOpen(false);
    for(Receipt openReceipt: openClosingReceipts)
      openReceipt.cancel();
    MessageDialogs.showMessage(this, R.string.txt_closingCanceled, 900);
    this.setResult(RESULT_CANCELED);
    DaldaFenStepBaseActivity.this.finish();
  }

  protected void finishClosing() {
    // Print errors are shown but do not stop the rest of the method, and the invoice is printed
    // only when the receipt total is non-zero.
    PrintManager2.printDaldaFen(daldaFen);
    if(PrintManager2.lastStatus.isError())
      MessageDialogs.showError(this, PrintManager2.lastStatus.text);

    if(daldaFen.getReceipt().getTotal()!=0.0) {
      PrintManager2.printInvoice(daldaFen.getReceipt(), "DaldaFen", false, false, PrintManager2.getInvoicePrinters(daldaFen.getReceipt().getPaymentMethod(false)), false);
      if (PrintManager2.lastStatus.isError())
        MessageDialogs.showError(this, PrintManager2.lastStatus.text);
    }

    List<Receipt> openClosingReceipts = daldaFen.getReceipts();
    // The run's own receipts are cancelled after printing.
    for(Receipt openReceipt: openClosingReceipts)
      openReceipt.cancel();

    AppStateManager.getInstance().refresh(false, false);

    // Automatic sending needs edition 2, a configured address and the auto-send flag. A success
    // stays on screen until dismissed, while a failure shows as a 900 ms timed message.
    if (AppEnvironment.getEdition(AppEnvironment.Edition.CASHBOX) == 2 && SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getString().length() > 0 && SettingKey.DALDAFEN_AUTO_SEND.getBoolean()) {
      OperationResult result = daldaFen.send();
      if (result.isSuccess())
        MessageDialogs.showResult(this, result);
      else
        MessageDialogs.showResultTimed(this, result, 900);
    }

    // Sync is requested before the commit ends the transaction that finalizeDaldaFen opened at its
    // end.
    SyncScheduler.requestSync();
    CashboxDbHelper.commitTransaction(false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode==1) {
      // ClosingPrerequisitesLockingActivity
      if(resultCode==1001) {
        startOpenReceiptsStep();
      }
      else {
        cancelClosing();
      }
    }
    else if(requestCode==2) {
      // ClosingPrerequisitesOpenReceiptsActivity
      if(resultCode==1001) {
        // The run is created only now, so both prerequisite steps have been passed before it
        // exists.
        createDaldaFen();
        startSimulationStep();
      }
      else {
        cancelClosing();
      }
    }
    else if(requestCode==3) {
      // ClosingDetailsActivityHtml (nur bei Simulation)
      if(resultCode==1001) {
        startCountCashStep();
      }
      else {
        cancelClosing();
      }
    }
    else if(requestCode==4) {
      // DaldaFenStepCountCashActivity
      if(resultCode==1001) {
        // weiter
        startPaymentStep();
      }
      else if(resultCode==1002) {
        // zurück
        if(AccessControl.getCurrentUser().hasAccess(AccessRight.CLOSING_RUN_SIM, AccessLevel.ALLOWED))
          startSimulationStep();
        else
          cancelClosing();
      }
      else {
        cancelClosing();
      }
    }
    else if(requestCode==5) {
      // DaldaFenStepPaymentActivity
      if(resultCode==1001) {
        // weiter
        startMemoStep();
      }
      else if(resultCode==1002) {
        // zurück
        startCountCashStep();
      }
      else {
        cancelClosing();
      }
    }
    else if(requestCode==6) {
      // DaldaFenStepMemoTextActivity
      if(resultCode==1001) {
        // weiter
        startDetailsHtmlStep();
      }
      else if(resultCode==1002) {
        // zurück
        startPaymentStep();
      }
      else {
        cancelClosing();
      }
    }
    else if(requestCode==7) {
      // ClosingDetailsActivityHtml
      if(resultCode==1001) {
        // A failed finalization cancels the run; on success the cashback transmit screen follows.
        if(finalizeDaldaFen())
          startCashbackTransmit();
        else
          cancelClosing();
      }
      else if(resultCode==1002) {
        // zurück
        startMemoStep();
      }
      else if(resultCode==1003) {
        // no action
      }
      else {
        cancelClosing();
      }
    }
    else if(requestCode==100) {
      // Cashback-Versand beendet
      setResult(RESULT_OK);
      // Whatever result the cashback screen returns, the closing ends with RESULT_OK.
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_closing_run_step_base);

    // This transaction spans the step activities; the steps, finalizeDaldaFen and finishClosing
    // commit it along the way.
    CashboxDbHelper.openTransaction();
    if(savedInstanceState!=null && savedInstanceState.getLong("daldaFenID", -1)!=-1)
      daldaFen = DaldaFen.findById(savedInstanceState.getLong("daldaFenID"));

    // Open receipts are locked before the first step starts.
    List<Receipt> openReceiptList = Receipt.loadOpen(false);
    for(Receipt receipt: openReceiptList)
      receipt.setLocked(true);

    startLockingStep();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // -1 marks that no run exists yet, which matches the default onCreate checks before restoring.
    outState.putLong("daldaFenID", daldaFen!=null?daldaFen.getId():-1);
    super.onSaveInstanceState(outState);
  }

}
