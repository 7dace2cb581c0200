/*
 * Background job that copies its constructor values into a ReceiptQuery, runs loadReceipts on it
 * and returns the filled query as the task result.
 */
package app.cashbox.ui;

import app.async.BaseAsyncTask;
import app.group.User;
import app.report.timerecords.ReceiptQuery;

import java.util.ArrayList;
import java.util.List;

public final class ReceiptsLoaderTask extends BaseAsyncTask {
  public final int kind;
  public final int flags;
  public final int limit;
  public final int offset;
  public final int count;
  public final String title;
  public final app.time.ReceiptFilter filter;
  public final User account;
  public final List items;
  public final boolean isFinal;

  public ReceiptsLoaderTask(
      int kind,
      int flags,
      int limit,
      int offset,
      int count,
      app.time.ReceiptFilter filter,
      String title,
      User user,
      ArrayList arrayList,
      boolean z) {
    this.kind = kind;
    this.flags = flags;
    this.limit = limit;
    this.offset = offset;
    this.count = count;
    this.title = title;
    this.filter = filter;
    this.account = user;
    this.items = arrayList;
    this.isFinal = z;
  }

  @Override
  public final Object doInBackground() {
    ReceiptQuery objBh = new ReceiptQuery();
    // The mapping follows the code, not the field names: kind sets rowLimit, limit sets
    // sortColumn, offset sets sortOrder, count sets dateType and flags sets statusType.
    objBh.rowLimit = this.kind;
    // isFinal is boxed to Boolean and ends up in withPositions.
    Boolean bool = this.isFinal;
    // The receipt id range is switched off for every query this task runs.
    objBh.useReceiptIdRange = false;
    objBh.sortColumn = this.limit;
    objBh.sortOrder = this.offset;
    objBh.dateType = this.count;
    objBh.statusType = this.flags;
    objBh.searchText = this.title;
    objBh.dateRange = this.filter;
    objBh.user = this.account;
    objBh.filterItems = this.items;
    objBh.withPositions = bool;
    objBh.loadReceipts();
    return objBh;
  }
}
