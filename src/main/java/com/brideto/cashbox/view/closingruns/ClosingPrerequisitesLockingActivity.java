/*
 * Holds the closing run at this step while LockingReceiptAdapter lists any receipts, and moves on
 * by itself once that list is empty. Each resume refreshes the list and registers a sync listener
 * that refreshes again after every successful sync; onPause removes it. Finishing returns 1001 to
 * continue or 1002 to go back.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.SyncManager;
import app.notification.ThemedActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class ClosingPrerequisitesLockingActivity extends ThemedActivity {
  private TextView explanationView;
  private ListView receiptsListView;
  private ButtonWithScaledImage rightButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_closing_run_step_prereq_locking);
    rightButton = findViewById(R.id.rightButton);
    explanationView = findViewById(R.id.explanationTextView);
    receiptsListView = findViewById(R.id.receiptsListView);
  }


  private SyncManager.SyncListener syncListener = new SyncManager.SyncListener() {
    @Override
    public void onSyncEvent(SyncManager.SyncEvent syncEvent) {
      if (syncEvent == SyncManager.SyncEvent.E_SYNC_FINISHED_SUCCESS) {
        refreshReceipts();
      }
    }
  };

  /**
   * With no receipts the step finishes at once with 1001. Otherwise the right button is hidden, so
   * the user can only go back or wait for a successful sync to empty the list. The count replaces
   * "$1" in the warning text.
   */
  private void refreshReceipts() {
    final LockingReceiptAdapter adapter = new LockingReceiptAdapter(this);
    receiptsListView.setAdapter(adapter);
    int receiptCnt = adapter.getCount();
    explanationView.setText(getString(R.string.txt_closingLockingWarningTitle).replace("$1", Integer.toString(receiptCnt)));
    if (receiptCnt == 0) {
      onRightBtnClick(null);
    } else {
      rightButton.setVisibility(View.INVISIBLE);
    }
  }


  @Override
  public void onPause() {
    super.onPause();
    SyncManager.unregisterListener(this, syncListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshReceipts();
    SyncManager.registerListener(this, syncListener);
  }

  public void onLeftBtnClick(View view) {
    setResult(1002, new Intent());
    finish();
  }

  public void onRightBtnClick(View view) {
    setResult(1001, new Intent());
    finish();
  }
}
