/*
 * Loads closing runs whose date falls in the selected interval, that are not deleted and, when
 * cashboxes are picked, that belong to one of them. Each row is matched by id against the shared
 * DaldaFen.cachedRuns list: a cached object is reused, otherwise one is built from the cursor and
 * added to that cache. The sorted list of runs is the task's result.
 */
package app.daldafen;

import android.database.Cursor;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.customer.CustomerGroupComparator;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.receipt.DaldaFen;
import app.settings3.EntityType;
import app.settings3.SelectableItem;
import app.database.DBManager;
import text.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DaldaFenQueryTask extends BaseAsyncTask
{

    /**
     * Supplies the date interval whose two ends bound the query.
     */
    public final DateIntervalEnum dayProvider;
    /**
     * May be null or hold items of any kind; only CASHBOX items narrow the query.
     */
    public final Collection cashboxFilter;

    public DaldaFenQueryTask(DateIntervalEnum dayProvider, List cashboxFilter)
    {
        this.dayProvider = dayProvider;
        this.cashboxFilter = cashboxFilter;
    }

    @Override
    public final Object doInBackground()
    {
        // This is the shared cache list itself, not a copy, so runs created here stay cached for
        // later queries.
        ArrayList currentCacheSet = DaldaFen.cachedRuns;
        ArrayList displayedRuns = new ArrayList();
        app.time.ReceiptFilter query = dayProvider.getInterval();
        DBManager.cleanupCaches();

        StringBuilder cashboxes;
        cashboxes = new StringBuilder();
        if (cashboxFilter != null)
         {
            Iterator cashboxIt = cashboxFilter.iterator();
            while (cashboxIt.hasNext())
             {
                SelectableItem nextItem = (SelectableItem) cashboxIt.next();
                // Cashbox labels are escaped and joined with commas: two cashbox items give their
                // two escaped labels separated by one comma. With none, or with a null filter, the
                // IN clause is left out.
                if (nextItem.getKind() == EntityType.CASHBOX)
                 {
                    if (cashboxes.length() > 0)
                     {
                        cashboxes.append(",");
                     }
                    cashboxes.append(Utility.sqlEscape(nextItem.getLabel()));
                 }
             }
         }

        // Both interval bounds are formatted with the timestamp-millis format: DaldaFenDateTime
        // BETWEEN '<from>' AND '<to>' AND Status != DELETED, plus the optional cashbox filter.
        StringBuilder receiptQueryBuilder = new StringBuilder("DaldaFenDateTime BETWEEN '");
        receiptQueryBuilder.append(query.b().j(CashboxDbHelper.timestampMillisFormat));
        receiptQueryBuilder.append("' AND '");
        StringHelper.appendFormatted(query.a(), CashboxDbHelper.timestampMillisFormat, receiptQueryBuilder, "' AND Status != ");
        String receiptQuery = receiptQueryBuilder
                .append(ReceiptStatus.DELETED)
                .append(cashboxes.length() > 0 ? " AND CashboxName IN (" + cashboxes + ")" : "")
                .toString();

        // Only the selection is passed; no ordering, grouping or limit is applied in SQL.
        Cursor selectionCursor = CashboxDbHelper._getCheckedDatabase(false).query("ClosingRuns", DaldaFen.columnNames, receiptQuery, null, null, null, null);

        if (selectionCursor.moveToFirst())
         {
            while (!selectionCursor.isAfterLast())
             {
                // Column 0 is taken as the run id, with SQL NULL mapped to -1. The cache is
                // scanned linearly and stops at the first run with that id.
                long currentId = selectionCursor.isNull(0) ? -1L : selectionCursor.getLong(0);
                Iterator cacheSetIterator = currentCacheSet.iterator();
                boolean itemInCache = false;
                while (true)
                 {
                    if (cacheSetIterator.hasNext())
                     {
                        DaldaFen currentCacheItem = (DaldaFen) cacheSetIterator.next();
                        if (currentCacheItem.id == currentId)
                         {
                            itemInCache = true;
                            displayedRuns.add(currentCacheItem);
                            break;
                         }
                     }
                    else
                     {
                        break;
                     }
                 }

                // A miss builds the run from the current cursor row and adds it to both the result
                // and the shared cache, so the next query reuses it.
                if (!itemInCache)
                 {
                    DaldaFen newRun = DaldaFen.fromCursor(selectionCursor);
                    displayedRuns.add(newRun);
                    currentCacheSet.add(newRun);
                 }

                selectionCursor.moveToNext();
             }
         }

        // The cursor is closed before sorting. The returned list holds the cached instances
        // themselves, so changes to them are also seen through the cache.
        selectionCursor.close();
        Collections.sort(displayedRuns, new CustomerGroupComparator(7));
        return displayedRuns;
    }

}
