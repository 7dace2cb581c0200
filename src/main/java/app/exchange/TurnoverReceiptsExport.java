/*
 * Products turnover export filtered by receipt date: buildWhereClause restricts
 * Receipts.ReceiptDateTime to the interval, with both bounds formatted by
 * CashboxDbHelper.timestampMillisFormat and included by BETWEEN.
 */
package app.exchange;

import android.content.Context;

import app.async.DateIntervalEnum;
import app.db.CashboxDbHelper;

public final class TurnoverReceiptsExport extends AbstractTurnoverProductsExport
{

    public TurnoverReceiptsExport(Context context)
    {
        super(context);
    }

    @Override
    public String buildWhereClause(DateIntervalEnum dateInterval)
    {
        return " AND Receipts.ReceiptDateTime BETWEEN '"
                + dateInterval.getInterval().getStart().formatWith(CashboxDbHelper.timestampMillisFormat)
                + "' AND '"
                + dateInterval.getInterval().getEnd().formatWith(CashboxDbHelper.timestampMillisFormat) + "'";
    }
}
