/*
 * Lists the receipts that are still unclosed (ClosingStatus=0, status not DELETED) in the
 * configured number range after the last closing run. Once none are left it lets the
 * DaldaFenCreateActivity move on. y reloads the list and registers lockingCallback for
 * sync-finished events, and x removes that registration again. loadLockingReceipts queries the
 * receipt ids, loads the receipts and filters them. It then either shows them and keeps the step
 * open, or calls finishPrerequisites(true), which turns sync off and advances the activity.
 */
package app.daldafen;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.pepperm.cashbox.demo.R;

import androidx.fragment.app.FragmentActivity;
import app.async.ReceiptStatus;
import app.log.AppLogger;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.database.DBManager;
import app.group.FilterPredicate;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import ui.peripherals.DispatchCallback;

import java.util.ArrayList;
import java.util.List;

public class DaldaFenPrerequisitesLockingFragment extends androidx.fragment.app.b0_2 {
    /**
     * A single instance is kept so that the object registered in y is the same one removed in x.
     */
    public final DispatchCallback lockingCallback = new DispatchCallback(20, this);
    public TextView explanationView;
    public ListView receiptsList;

    @Override // androidx.fragment.app.Fragment
    public final View t(LayoutInflater inflater, ViewGroup viewGroup) {
        View viewInflate = inflater.inflate(R.layout.fragment_closing_run_step_prereq_locking, viewGroup, false);
        TextView textView = (TextView) viewInflate.findViewById(R.id.explanationTextView);
        this.explanationView = textView;
        // The $1 placeholder in the title is replaced by a count, which is 0 until the receipts
        // are loaded.
        textView.setText(j(R.string.txt_closingLockingWarningTitle).replace("$1", Integer.toString(0)));
        this.receiptsList = (ListView) viewInflate.findViewById(R.id.receiptsListView);
        return viewInflate;
    }

    @Override // androidx.fragment.app.Fragment
    public final void u() {
        this.a0 = true;
        this.explanationView = null;
        this.receiptsList = null;
    }

    @Override // androidx.fragment.app.Fragment
    public final void y() {
        this.a0 = true;
        loadLockingReceipts();
        ServiceSyncManager.setOnSyncFinishedListener(e(), this.lockingCallback);
    }

    @Override // androidx.fragment.app.Fragment
    public final void x() {
        this.a0 = true;
        ServiceSyncManager.removeOnSyncFinishedListener(e(), this.lockingCallback);
    }

    public final void loadLockingReceipts() {
        ArrayList receipts;
        long receiptIdFrom;
        String[] daldaFenColumns = DaldaFen.CLOSING_RUN_COLUMNS;
        // The final receipt id of the last closing run is the starting point.
        long originLastId = DaldaFen.findById(SettingKey.LAST_CLOSING_RUN_ID.getLongValue()).getReceiptIdTo();
        String[] columns = Receipt.RECEIPT_COLUMNS;
        ArrayList arrayList = new ArrayList();
        DBManager.cleanupCaches();
        // That id is used only if it lies inside the NUMBER_RANGE_MIN_ID to NUMBER_RANGE_MAX_ID
        // range. Otherwise -1 selects the whole range.
        if (originLastId >= SettingKey.NUMBER_RANGE_MIN_ID.getLongValue() && originLastId <= SettingKey.NUMBER_RANGE_MAX_ID.getLongValue()) {
            receiptIdFrom = originLastId;
        } else {
            receiptIdFrom = -1L;
        }
        // For example, with a minimum of 100, a maximum of 500 and a last receipt of 250, the
        // condition becomes ReceiptID>250 AND ReceiptID<=500. With no usable last id it becomes
        // ReceiptID>=100 AND ReceiptID<=500. Both forms are then limited to ClosingStatus=0 and a
        // status other than DELETED.
        String where = receiptIdFrom == -1 ? "ReceiptID>=" + SettingKey.NUMBER_RANGE_MIN_ID.getLongValue() : CommonUtils.concatWithLong(receiptIdFrom, "ReceiptID>");
        where = CommonUtils.concatWithLong(SettingKey.NUMBER_RANGE_MAX_ID.getLongValue(), where + " AND ReceiptID<=") + " AND ClosingStatus=0 AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
        // Ids are read in ReceiptID order, so the list keeps ascending id order after filtering.
        Cursor cursorQuery = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", new String[]{"ReceiptID"}, where, null, null, null, "ReceiptID");
        if (cursorQuery.moveToFirst()) {
            while (!cursorQuery.isAfterLast()) {
                // A null id becomes -1 before the lookup.
                Receipt byId = Receipt.getById(cursorQuery.isNull(0) ? -1L : cursorQuery.getLong(0));

                arrayList.add(byId);
                cursorQuery.moveToNext();
            }
        }
        cursorQuery.close();
        ArrayList arrayList2 = arrayList;

        // This filter runs on the loaded Receipt objects, not in SQL.
        arrayList.removeIf(new FilterPredicate(28));
        receipts = arrayList2;
        // With no receipts left the step completes at once and the list is never shown.
        if (receipts.isEmpty()) {
            finishPrerequisites(true);
            return;
        }
        ListAdapter adapter = new ReceiptLockAdapter(e());
        ((ReceiptLockAdapter) adapter).receipts = receipts;
        ((ReceiptLockAdapter) adapter).notifyDataSetChanged();
        this.receiptsList.setAdapter(adapter);
        this.explanationView.setText(j(R.string.txt_closingLockingWarningTitle).replace("$1", Integer.toString(((ReceiptLockAdapter) adapter).receipts.size())));
        // A non-empty list keeps the step open and leaves the back button enabled.
        finishPrerequisites(false);
    }

    /**
     * The back button stays enabled while receipts remain. On completion it is disabled, sync is
     * turned off and the activity moves to the next step. If e() returns anything but a
     * DaldaFenCreateActivity, the only effect is a log entry.
     */
    public final void finishPrerequisites(boolean isFinished) {
        FragmentActivity host = e();
        if (host instanceof DaldaFenCreateActivity){
            DaldaFenCreateActivity parent = (DaldaFenCreateActivity) host;
            parent.updateBackButton(!isFinished);
            if (isFinished) {
                ServiceSyncManager.disable();
                parent.goToNextStep();
            }
        } else {
            AppLogger.wtfTagged("Speedy", "ClosingPrerequisitesLockingFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
        }
    }

}
