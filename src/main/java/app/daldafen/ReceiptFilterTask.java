/*
 * Loads receipts with a fixed query and returns the query itself, whose results list has been
 * filtered in place. Among items with status 2, those with no positions or with a receipt type
 * from 10 to 13 are removed; items with any other status stay.
 */
package app.daldafen;

import app.async.BaseAsyncTask;
import app.report.timerecords.ReceiptListItem;
import app.report.timerecords.ReceiptQuery;

import java.util.ListIterator;

public final class ReceiptFilterTask extends BaseAsyncTask
{

	@Override
	public final Object doInBackground()
	{
		ReceiptQuery receiptQuery = new ReceiptQuery();
		receiptQuery.useReceiptIdRange = true;
		receiptQuery.sortColumn = 1;
		receiptQuery.sortOrder = 1;
		receiptQuery.dateType = 1;
		receiptQuery.statusType = 2;
		receiptQuery.searchText = "";
		receiptQuery.dateRange = null;
		receiptQuery.user = null;
		receiptQuery.filterItems = null;
		receiptQuery.withPositions = null;
		
		receiptQuery.loadReceipts();
		ListIterator<ReceiptListItem> listIterator = receiptQuery.results.listIterator();
		while (listIterator.hasNext())
		{
			ReceiptListItem listItem = listIterator.next();
			if (listItem.status == 2)
			{
				// receipts without positions and order receipts (types 10 to 13) are left out
				boolean relevantReceipt = true;
				if (listItem.posCount == 0
						|| (listItem.receiptType == 10 
						|| listItem.receiptType == 11 
						|| listItem.receiptType == 12 
						|| listItem.receiptType == 13))
				{
					relevantReceipt = false;
				}

				if(!relevantReceipt)
				{
					// Removing through the iterator keeps the ongoing iteration valid while the
					// list shrinks.
					listIterator.remove();
				}
			}
		}
		return receiptQuery;
	}
}
