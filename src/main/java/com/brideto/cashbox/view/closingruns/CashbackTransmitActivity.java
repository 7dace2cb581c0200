/*
 * Collects MyCard cashback turnovers for one closing run and sends them one at a time through
 * NetworkService, keeping the unsent ones in a persisted queue setting. On creation it reads the
 * provision-rate list and the stored queue, then, when a closing-run id is given, adds receipt
 * turnover grouped by customer and provision percentage. Pressing OK starts TransmitTask, which
 * waits for a connection result and then hands off to transmitNext. Each successful result marks
 * the current entry and triggers the next send. Finishing or cancelling writes the remaining
 * untransmitted entries back to the queue.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import core.shared.commons.util.OperationResult;

import app.async.ReceiptStatus;
import com.brideto.cashbox.model.network.NetworkService;
import app.notification.ThemedActivity;
import com.brideto.commonslib.view.MessageDialogs;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashbackTransmitActivity extends ThemedActivity {
  private ListView turnoverListView;
  private ProgressBar progressBar;
  private TextView progressText;
  private View okButton;

  /**
   * Set from the "daldaFenID" intent extra; the default -1 skips the receipt query in
   * loadTurnoverQueue, so only queued entries appear.
   */
  private long daldaFenId = -1L;
  private List<CashbackTurnover> turnovers;
  private List<ProvisionRate> provisionRates;

  /**
   * Index into turnovers of the entry whose send is in flight, or -1 when none is; a result that
   * arrives with no selection marks nothing.
   */
  private int selectedIndex = -1;

  /**
   * One parsed line of the provision setting, mapping a product group to the percentage applied to
   * its turnover.
   */
  private static class ProvisionRate {
    public long productGroupId = -1;
    public double provisionPercentage = 0.0;
  }

  /**
   * One queued or computed cashback amount per customer and provision percentage; transmitted is
   * set after a successful send and decides what saveTransmissionQueue keeps.
   */
  public static class CashbackTurnover {
    public String customerNumber = "";
    public String customerName = "";
    public double provisionPercentage = 0.0;
    public double amountGross = 0.0;
    public boolean transmitted = false;

    /**
     * Missing keys fall back to empty strings, 0.0 or false through the opt getters, so a partial
     * queue entry still loads instead of throwing.
     */
    public static CashbackTurnover fromJson(JSONObject jsonObject) {
      CashbackTurnover turnover  = new CashbackTurnover();
      turnover.customerNumber = jsonObject.optString("customerNumber");
      turnover.customerName = jsonObject.optString("customerName");
      turnover.amountGross = jsonObject.optDouble("amountGross", 0.0);
      turnover.provisionPercentage = jsonObject.optDouble("provisionPercentage", 0.0);
      turnover.transmitted = jsonObject.optBoolean("transmitted");
      return turnover;
    }

    /**
     * Writes the same five keys that fromJson reads, so entries round-trip through the queue
     * setting; a failing put is logged and the partly filled object is still returned.
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("customerNumber", customerNumber);
        jsonObject.put("customerName", customerName);
        jsonObject.put("amountGross", amountGross);
        jsonObject.put("provisionPercentage", provisionPercentage);
        jsonObject.put("transmitted", transmitted);
      } catch (Exception e) {
        Log.e("Speedy", "Exception during CashbackTurnover.serialize. " + e.getMessage());
      }
      return jsonObject;
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the cashback feature is off, the activity closes at once with RESULT_CANCELED, before
    // any view is bound or any list is loaded.
    if (!SettingKey.CASHBACK_MYCARD_ENABLED.isEnabled()) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    } else {
      setContentView(R.layout.activity_cashback_transmit);
      turnoverListView = (ListView) findViewById(R.id.turnoverListView);
      progressBar = (ProgressBar) findViewById(R.id.progressBar);
      progressText = (TextView) findViewById(R.id.progressTextView);
      okButton = findViewById(R.id.okBtn);
      progressBar.setVisibility(View.GONE);
      progressText.setVisibility(View.GONE);

      daldaFenId = getIntent().getLongExtra("daldaFenID", -1);
      // Provision rates must be loaded before the queue, because loadTurnoverQueue looks up each
      // product group in provisionRates.
      loadProvisionRates();
      loadTurnoverQueue();
    }
  }

  /**
   * Parses the setting as lines of "productGroupId;percentage", so "3;2.5" gives group 3 at 2.5
   * percent. Any line that fails to parse empties the whole list, and then no receipt turnover
   * qualifies.
   */
  private void loadProvisionRates() {
    provisionRates = new ArrayList<>();
    try {
      String[] lines = SettingKey.CASHBACK_MYCARD_PROVISION_PERCENTAGE_LIST.getValue().split("\n");
      for (String line : lines) {
        String[] parts = line.split(";");
        ProvisionRate provisionRate = new ProvisionRate();
        provisionRate.productGroupId = Integer.parseInt(parts[0]);
        provisionRate.provisionPercentage = Double.parseDouble(parts[1]);
        provisionRates.add(provisionRate);
      }
    } catch (Exception e) {
      provisionRates.clear();
      Log.e("Speedy", "Error when reading mycard provision configuration! " + e.getMessage());
    }
  }


  /**
   * Starts from the persisted queue and then merges in receipt turnover of the closing run, so
   * earlier unsent amounts and new ones end up in one list.
   */
  private void loadTurnoverQueue() {
    turnovers = new ArrayList<>();
    if (SettingKey.CASHBACK_MYCARD_TRANSMISSION_QUEUE.getValue().length() > 0) {
      try {
        // The queue is an object whose "data" array holds serialized turnovers; a parse error is
        // logged and keeps only the entries read before it.
        JSONObject turnoverList = new JSONObject(SettingKey.CASHBACK_MYCARD_TRANSMISSION_QUEUE.getValue());
        int cnt = 0;
        JSONArray jsonItemArray = turnoverList.optJSONArray("data");
        if (jsonItemArray != null) {
          for (int i = 0; i < jsonItemArray.length(); i++) {
            CashbackTurnover turnover = CashbackTurnover.fromJson(jsonItemArray.getJSONObject(i));
            turnovers.add(turnover);
            cnt++;
          }
        }
        Log.i("Speedy", "CashbackTransmit: " + cnt + " items read from queue.");
      } catch (Exception e) {
        Log.e("Speedy", "Exception when reading cashback transmission queue. " + e.getMessage()
            + ". Queue content: " + SettingKey.CASHBACK_MYCARD_TRANSMISSION_QUEUE.getValue());
      }
    }

    // daldaFenId is -1 when the intent has no "daldaFenID" extra. In that case only queued
    // entries are shown.
    if (daldaFenId >= 0) {
      DBManager.cleanupCaches();
      DaldaFen daldaFen = DaldaFen.findById(daldaFenId);
      // gross turnover per customer and product group of the closing run
      Cursor c = CashboxDbHelper.getDatabase().query(
          "Receipts AS r"
              + " LEFT JOIN ReceiptPositions AS rp ON r.ReceiptID = rp.ReceiptID"
              + " LEFT JOIN Customers AS c ON c.CustomerID = r.CustomerID",
          new String[]{
              "r.CustomerNumber",
              "IFNULL(c.CustomerName,'') || ' ' || IFNULL(c.CustomerName2,'')",
              "rp.ProductGroupID",
              "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100)) AS amountGrossSum"
          },
          "r.ClosingStatus=1 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
              + " AND r.ReceiptID>=" + daldaFen.getFirstReceiptId()
              + " AND r.ReceiptID<=" + daldaFen.getLastReceiptId()
              + " AND rp.Status<>" + ReceiptStatus.CANCELED
              + " AND rp.Status<>" + ReceiptStatus.DELETED
              + " AND rp.PosType=0"
              + " AND c.Cashback=-1"
              + " AND TRIM(IFNULL(r.CustomerNumber,'')) <> ''",
          null, "r.CustomerNumber, rp.ProductGroupID", null, null);

      // Each row holds customer number, combined name, product group and gross sum. A position's
      // gross is quantity times unit price plus tax: 2 x 10.00 at 19 percent gives 23.80.
      if (c.moveToFirst()) {
        while(!c.isAfterLast()) {
          double provisionPercentage = -1;
          // The loop does not break, so the last matching rate wins. A group with no configured
          // rate keeps -1 and, like a rate of 0, is skipped below.
          for (ProvisionRate provisionRate : provisionRates) {
            if (provisionRate.productGroupId == c.getLong(2)) {
              provisionPercentage = provisionRate.provisionPercentage;
            }
          }
          if (provisionPercentage > 0) {
            boolean entryFound = false;
            // Rows with the same customer and percentage are summed. Groups 3 and 5, both at 2.5
            // percent with 100.00 and 40.00, yield one entry of 140.00. Every matching entry,
            // queued ones included, receives the amount.
            for (CashbackTurnover turnover : turnovers) {
              if (turnover.customerNumber.equals(c.getString(0))  && (turnover.provisionPercentage == provisionPercentage)) {
                turnover.amountGross += c.getDouble(3);
                entryFound = true;
              }
            }

            if (!entryFound) {
              CashbackTurnover turnover = new CashbackTurnover();
              // The number is trimmed and stripped of line breaks before it is stored and sent.
              turnover.customerNumber = c.getString(0).trim().replace("\n","");
              turnover.customerName = c.getString(1);
              turnover.provisionPercentage = provisionPercentage;
              turnover.amountGross = c.getDouble(3);
              turnover.transmitted = false;
              turnovers.add(turnover);
            }
          }
          c.moveToNext();
        }
      }
      c.close();
    }
  }

  /**
   * Writes only untransmitted entries, in the "data" layout loadTurnoverQueue reads. When none
   * remain the setting is set to empty, which loadTurnoverQueue treats as no queue.
   */
  private void saveTransmissionQueue() {
    JSONObject turnoverList = new JSONObject();
    JSONArray jsonItemArray = new JSONArray();
    int cnt = 0;
    try {
      for (CashbackTurnover turnover : turnovers) {
        if (!turnover.transmitted) {
          cnt++;
          jsonItemArray.put(turnover.toJson());
        }
      }
      turnoverList.put("data", jsonItemArray);
    } catch (Exception e) {
      Log.e("Speedy", "Exception during CashbackTransmit.saveTransmissionQueue. " + e.getMessage());
    }

    if (cnt == 0) {
      Log.i("Speedy", "CashbackTransmit: all items transmitted. Clear queue.");
      SettingKey.CASHBACK_MYCARD_TRANSMISSION_QUEUE.setValue("");
    } else {
      Log.i("Speedy", "CashbackTransmit: write " + cnt + " untransmitted items to queue.");
      SettingKey.CASHBACK_MYCARD_TRANSMISSION_QUEUE.setValue(turnoverList.toString());
    }
    DBManager.cleanupCaches();
  }

  /**
   * Receives each transmitCashback result. An error stops the chain and shows the OK button again
   * for a retry; entries already marked transmitted are skipped on that retry.
   */
  private NetworkService.ResultListener resultListener = new NetworkService.ResultListener() {
    @Override
    public void onResult(OperationResult opr) {
      if (opr.isError()) {
        okButton.setVisibility(View.VISIBLE);
        progressText.setText(opr.getMessage());
        MessageDialogs.showResult(CashbackTransmitActivity.this, opr);
        okButton.setVisibility(View.VISIBLE);
      } else {
        // Marks the entry just sent before clearing the selection, so transmitNext moves on to the
        // next unsent one.
        if (selectedIndex >= 0) {
          turnovers.get(selectedIndex).transmitted = true;
        }
        selectedIndex = -1;
        transmitNext();
      }
    }
  };

  /**
   * Sends the first untransmitted entry and returns; the result listener calls back here, so
   * entries go out strictly one at a time. When none is left, the queue is saved and the activity
   * ends with RESULT_OK.
   */
  private void transmitNext() {
    NetworkService networkService = NetworkService.getInstance();
    boolean processed = false;

    for (int i=0; i<turnovers.size(); i++) {
      CashbackTurnover turnover = turnovers.get(i);
      if (turnover.transmitted) {
        continue;
      } else {
        selectedIndex = i;
        // The listener is set again before each send because TransmitTask replaced it with its
        // own.
        networkService.setResultListener(resultListener);
        networkService.transmitCashback(turnover.customerNumber, turnover.amountGross, turnover.provisionPercentage);
        processed = true;
        break;
      }
    }

    if (!processed) {
      progressText.setText(getString(R.string.txt_transmissionSuccess));
      MessageDialogs.showMessage(this, R.string.txt_transmissionSuccess);
      saveTransmissionQueue();
      setResult(RESULT_OK, new Intent());
      finish();
    }
  }


  /**
   * Waits off the UI thread for a connection result, then continues on the UI thread in
   * onPostExecute.
   */
  private class TransmitTask extends AsyncTask<Void, Void, OperationResult> {
    OperationResult result = null;

    @Override
    protected OperationResult doInBackground(Void... voids) {
      NetworkService networkService = NetworkService.getInstance();
      // This listener only stores the result; the polling loop below reads it.
      networkService.setResultListener(new NetworkService.ResultListener() {
        @Override
        public void onResult(OperationResult opr) {
          result = opr;
        }
      });

      networkService.setSyncEnabled(false);

      // wait up to 60 seconds for the connection result
      for (int i=0; i<60; i++) {
        Utility.sleepMillis(1000);
        if (result != null) {
          break;
        }
      }

      // After 60 one-second polls without a result, a result carrying the lbl_services_http_403
      // message is returned instead.
      if (result == null) {
        result = OperationResult.create();
        result.setMessage(R.string.lbl_services_http_403);
      }

      return result;
    }

    @Override
    protected void onPostExecute(OperationResult opr) {
      if (opr.isError()) {
        progressText.setText(opr.getMessage());
        MessageDialogs.showResult(CashbackTransmitActivity.this, opr);
        okButton.setVisibility(View.VISIBLE);
      } else {
        progressText.setText(R.string.lbl_connected);
        // Only a non-error connection result starts the send chain.
        transmitNext();
      }
    }
  }

  private void refreshAdapter() {
    final CashbackTurnoverAdapter adapter = new CashbackTurnoverAdapter(this, turnovers);
    turnoverListView.setAdapter( adapter );
  }


  // Events

  public void onOKBtnClick(View v) {
    progressBar.setVisibility(View.VISIBLE);
    progressText.setVisibility(View.VISIBLE);
    okButton.setVisibility(View.INVISIBLE);

    // The progress maximum is the number of entries still to send; turnovers is null only when
    // onCreate returned early because the feature is off.
    int cnt = 0;
    if (turnovers != null) {
      for (CashbackTurnover turnover : turnovers) {
        if (!turnover.transmitted) {
          cnt++;
        }
      }
    }
    progressBar.setMax(cnt);
    progressBar.setProgress(0);
    progressText.setText(R.string.lbl_connecting);
    // The thread pool executor runs this task alongside other AsyncTasks instead of queueing it
    // behind them on the serial default.
    new TransmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Saves the unsent entries to the queue and warns when any remain, so they are loaded again the
   * next time this activity opens.
   */
  public void onCancelBtnClick(View v) {
    boolean isWarning = false;
    for (CashbackTurnover turnover : turnovers) {
      if (!turnover.transmitted) {
        isWarning = true;
      }
    }
    if (isWarning) {
      MessageDialogs.showMessage(this, R.string.txt_cashbackTransmissionCancel);
    }
    saveTransmissionQueue();
    setResult(RESULT_CANCELED, new Intent());
    finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The list is rebuilt from turnovers on every resume, so it shows the state after loading.
    refreshAdapter();
  }
}
