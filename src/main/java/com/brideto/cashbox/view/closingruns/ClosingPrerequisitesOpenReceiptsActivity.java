/*
 * Shows the receipts that are still open when a closing run starts, and lets the user resolve them
 * before the run can continue. reloadReceipts runs on every resume. It queries the receipts, and
 * on the first load only it tries to move qualifying open receipts to PAYED_READONLY. It then
 * fills the list and, once the list is empty, advances by itself through onRightBtnClick. The
 * cancel and cash buttons change all loaded receipts inside the current database transaction,
 * commit it and reload. The step finishes with 1001 to go on or 1002 to go back, and
 * DaldaFenStepBaseActivity reads that code.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import core.shared.cashbox.model.query.ReceiptQuery;
import core.shared.cashbox.model.AppEnvironment;
import app.cashbox.data.ProtocolEntry;
import app.settings3.EntityType;
import app.receipt.Receipt;
import core.shared.cashbox.model.ReceiptLine;
import app.settings3.SettingKey;
import app.db.CashboxDbHelper;
import core.shared.commons.util.OperationResult;

import com.brideto.cashbox.model.general.ReceiptKind;
import app.async.ReceiptStatus;
import app.notification.ThemedActivity;
import app.notification.SelectionDialog;
import com.brideto.cashbox.view.main.ItemSelectionListener;
import com.brideto.cashbox.view.main.ReceiptListAdapter;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ConfirmDialog;
import com.brideto.commonslib.view.MessageDialogs;
import com.pepperm.cashbox.demo.R;

import java.util.List;

public class ClosingPrerequisitesOpenReceiptsActivity extends ThemedActivity {
  private ButtonWithScaledImage rightButton;
  private ButtonWithScaledImage forwardReceiptsButton;
  private TextView explanationTextView;
  private ListView receiptsListView;
  /**
   * Stays true until the first reloadReceipts call, so the automatic PAYED_READONLY pass runs once
   * per activity instance rather than on each onResume.
   */
  private boolean initialLoad = true;

  /**
   * Cancels every receipt that Receipt.loadAll() returns. With a non-empty reason, the reason goes
   * on its own line before the receipt note and before the description of each OPEN line, so a
   * note "Table 4" with reason "Damaged" becomes "Damaged\nTable 4".
   */
  private void cancelOpenReceipts(String reason) {
    ProtocolEntry.log(-1, "", getString(R.string.lbl_closing) + ": " + getString(R.string.lbl_closingOpenReceiptsCancel) + "...", EntityType.NONE);

    List<Receipt> openReceipts = Receipt.loadAll();
    for (Receipt openReceipt: openReceipts) {
      if(reason!=null && reason.length()>0) {
        openReceipt.setNote(reason + "\n" + openReceipt.getNote());
        for(ReceiptLine line: openReceipt.getLines()) {
          if(line.getState()== ReceiptStatus.OPEN) line.setDescription(reason + "\n" + line.getDescription());
        }
      }
      // getResult applies the status change. The first error stops the loop, shows the message and
      // hides the forward button, so later receipts stay unchanged.
      OperationResult result = openReceipt.getResult(ReceiptStatus.CANCELED);
      if (result != null && result.isError()) {
        hideKeyboard(true);
        MessageDialogs.showResult(this, result);
        rightButton.setVisibility(View.INVISIBLE);
        break;
      }
    }

    // Commits whatever changed before a possible error; the reload then shows the receipts that
    // are still left.
    CashboxDbHelper.commitTransaction(false);
    ProtocolEntry.log(-1, "", getString(R.string.lbl_closing) + ": " + getString(R.string.lbl_closingOpenReceiptsCancel) + ". " + getString(R.string.lbl_finished), EntityType.NONE);
    reloadReceipts();
  }

  private void reloadReceipts() {
    final ReceiptQuery query = new ReceiptQuery();
    // The list adapter displays this query's rows, and their count drives both the explanation
    // text and whether the step may advance.
    query.setFilter(true, false, false, false, false, ReceiptKind.ALL, null, true, false, null);
    query.execute();

    if(initialLoad) {
      initialLoad = false;
      rightButton.setVisibility(View.VISIBLE);
      final List<ReceiptQuery.ReceiptRow> queryRows = query.getRows();
      for (ReceiptQuery.ReceiptRow row: queryRows) {
        // Only rows in OPEN state are considered, and the next test also skips rows with a
        // non-zero flag unless their type is 10, 11, 12 or 13.
        if(row.state!=ReceiptStatus.OPEN.getCode())
          continue;

        if(row.flag!=0 && row.type!=10 && row.type!=11 && row.type!=12 && row.type!=13)
          continue;

        Receipt receipt = Receipt.forId(row.receiptId);
        // Each remaining receipt is loaded by the row's id and moved to PAYED_READONLY; the first
        // error ends the pass and hides the forward button.
        OperationResult result = receipt.getResult(ReceiptStatus.PAYED_READONLY);
        if (result != null && result.isError()) {
          MessageDialogs.showResult(this, result);
          rightButton.setVisibility(View.INVISIBLE);
          break;
        }
      }

      // Reload the query after the open receipts were updated
      if(queryRows.size()>0) {
        // Committing first lets the re-executed query see the status changes made in the loop.
        CashboxDbHelper.commitTransaction(false);
        query.execute();
      }
    }

    ReceiptListAdapter adapter = new ReceiptListAdapter(this);
    adapter.setQuery(query);
    receiptsListView.setAdapter(adapter);

    // The count comes from the adapter, so it reflects the re-executed query; "$1" in the title
    // text is replaced by it, so 3 remaining receipts put "3" into the warning.
    int rowCount = adapter.getCount();
    explanationTextView.setText(getString(R.string.txt_closingOpenReceiptsWarningTitle).replace("$1", Integer.toString(rowCount)));
    if(rowCount==0) {
      rightButton.setVisibility(View.VISIBLE);
      // With nothing open the step advances on its own: the forward handler finds an empty list
      // and finishes with 1001 without showing a dialog.
      onRightBtnClick(null);
    }
    else {
      // While receipts are left the forward button stays hidden, even if the first pass had just
      // shown it.
      rightButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_closing_run_step_prereq_openreceipts);

    rightButton = (ButtonWithScaledImage) findViewById(R.id.rightButton);
    forwardReceiptsButton = (ButtonWithScaledImage) findViewById(R.id.forwardReceiptsBtn);
    explanationTextView = (TextView) findViewById(R.id.explanationTextView);
    receiptsListView = (ListView) findViewById(R.id.receiptsListView);

    // The forward-receipts button appears only when the edition check returns 2.
    if(AppEnvironment.getEdition(AppEnvironment.Edition.CASHBOX)==2)
      forwardReceiptsButton.setVisibility(View.VISIBLE);
    else
      forwardReceiptsButton.setVisibility(View.GONE);
  }

  @Override
  public void onResume() {
    super.onResume();
    reloadReceipts();
  }

  public void onLeftBtnClick(View view) {
    Intent intent = new Intent();
    // DaldaFenStepBaseActivity treats any code other than 1001 from this step as a cancel, so
    // going back here abandons the whole closing run.
    this.setResult(1002, intent);
    finish();
  }

  public void onRightBtnClick(View view) {
    onOpenReceiptsForwardBtnClick(view);
  }

  public void onOpenReceiptsCancelBtnClick(View view) {
    // The reason-selection dialog is used only when reason texts are configured, the edition is 2
    // and the version is at least 3.4. Otherwise a plain confirmation cancels the receipts without
    // a reason.
    if(SettingKey.CANCEL_REASON_TEXTS.getString().length()>0 && (AppEnvironment.getEdition(AppEnvironment.Edition.CASHBOX)==2 && AppEnvironment.getVersion().isAtLeast(AppEnvironment.Version.VERSION_3_4))) {
      final SelectionDialog dialog = new SelectionDialog(this);
      dialog.setCancelableByUser(false);
      dialog.setTitle(R.string.lbl_closingOpenReceiptsCancel);
      dialog.setMessage(getString(R.string.txt_closingOpenReceiptsCancelWarning) + " " + getString(R.string.txt_receiptCancelSelectReason));
      dialog.setSearchable(false);
      dialog.setFilterVisible(true);
      dialog.closeButton.setText(R.string.lbl_cancel);
      dialog.setSelectionListener(new ItemSelectionListener(this));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          // Result 2 from the selection dialog counts as a choice; an empty or null selected text
          // leaves the receipts untouched.
          if(dialog.getResult()==2) {
            String reason =  (String) dialog.getAdapter().getItem(dialog.getSelectedIndex());
            if(reason!=null && reason.length()>0)
              cancelOpenReceipts(reason);
          }
        }
      });
      dialog.show();
    }
    else {
      final ConfirmDialog dialog = new ConfirmDialog(this);
      dialog.setTitle(R.string.lbl_closingOpenReceiptsCancel);
      dialog.setCancelableByUser(false);
      dialog.setNegativeButton(R.string.lbl_cancel);
      dialog.setPositiveButton(R.string.lbl_receiptCancelling);
      dialog.setMessage(R.string.txt_closingOpenReceiptsCancelWarning);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          // Only result 3 from the confirmation runs the cancellation; any other result does
          // nothing.
          if(dialog.getResult()==3)
            cancelOpenReceipts(null);
        }
      });
      dialog.show();
    }
  }

  public void onOpenReceiptsCashBtnClick(View view) {
    final ConfirmDialog dialog;

    hideKeyboard(true);
    dialog = new ConfirmDialog(this);
    dialog.setPositiveButton(R.string.lbl_continue);
    dialog.setNegativeButton(R.string.lbl_cancel);
    dialog.setMessage(R.string.txt_closingOpenReceiptsCashWarning);
    dialog.show();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if(dialog.getResult()==3) {
          ProtocolEntry.log(-1, "", getString(R.string.lbl_closing) + ": " + getString(R.string.lbl_closingOpenReceiptsCash) + "...", EntityType.NONE);

          // Each loaded receipt is settled in cash: the memo is cleared, the paid amount is set to
          // the total and the change to zero. The payment then exactly covers the receipt before
          // it moves to PAYED_READONLY.
          List<Receipt> openReceipts = Receipt.loadAll();
          for (Receipt openReceipt : openReceipts) {
            openReceipt.setMemo("");
            openReceipt.setPaidAmount(openReceipt.getTotal());
            openReceipt.setChange(0.0);
            OperationResult result = openReceipt.getResult(ReceiptStatus.PAYED_READONLY);
            if (result != null && result.isError()) {
              hideKeyboard(true);
              MessageDialogs.showResult(ClosingPrerequisitesOpenReceiptsActivity.this, result);
              rightButton.setVisibility(View.INVISIBLE);
              break;
            }
          }
          // Commits the changes made before any error; reloadReceipts then refreshes the list and
          // may advance the step.
          CashboxDbHelper.commitTransaction(false);
          ProtocolEntry.log(-1, "", getString(R.string.lbl_closing) + ": " + getString(R.string.lbl_closingOpenReceiptsCash) + ". " + getString(R.string.lbl_finished), EntityType.NONE);
          reloadReceipts();
        }
      }
    });
  }

  public void onOpenReceiptsForwardBtnClick(View view) {
    final ConfirmDialog dialog;
    // Counts the list rows. If receipts are left, the user must confirm a warning that shows the
    // count, and only result 3 finishes with 1001; otherwise the activity stays open.
    int rowCount = receiptsListView.getCount();
    if(rowCount>0) {
      dialog = new ConfirmDialog(this);
      dialog.setTitleText(getString(R.string.txt_closingOpenReceiptsWarningTitle).replace("$1", Integer.toString(rowCount)));
      dialog.setIcon(R.drawable.warning);
      dialog.setMessage(R.string.txt_closingOpenReceiptsForwardWarning);
      dialog.setNegativeButton(R.string.lbl_cancel);
      dialog.setPositiveButton(R.string.lbl_continue);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          if(dialog.getResult()==3) {
            Intent intent = new Intent();
            ClosingPrerequisitesOpenReceiptsActivity.this.setResult(1001, intent);
            finish();
          }
        }
      });
      dialog.show();
    }
    else {
      // With an empty list the step finishes with 1001 at once, and reloadReceipts relies on this
      // path to advance automatically.
      Intent intent = new Intent();
      this.setResult(1001, intent);
      finish();
    }
  }

}
