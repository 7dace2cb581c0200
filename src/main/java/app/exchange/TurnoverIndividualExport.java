/*
 * Individual turnover export over every receipt of a date interval, leaving the optional hooks of
 * IndividualTurnoverBase empty: no extra columns or join, and no run headers or values.
 */
package app.exchange;

import android.database.Cursor;

import com.brideto.cashbox.view.eximport.ExImportActivity;

import java.util.ArrayList;

import app.async.DateIntervalEnum;
import app.db.CashboxDbHelper;
import app.files.SpreadsheetWriter;

public final class TurnoverIndividualExport extends IndividualTurnoverBase
{
    public final String helpText;

    public TurnoverIndividualExport(ExImportActivity activity)
    {
        super(activity);

        this.helpText = activity.getString(com.pepperm.cashbox.demo.R.string.helpTxt_exImportTurnoverIndividualExport);
    }

    @Override
    public String getHelpText()
    {
        return helpText;
    }

    @Override
    public String extraColumns()
    {
        return "";
    }

    @Override
    public String extraJoin()
    {
        return "";
    }

    @Override
    public String receiptDateFilter(DateIntervalEnum dateInterval)
    {
        // Both interval ends are formatted with timestampMillisFormat and inserted as quoted
        // literals; BETWEEN includes both ends. dateInterval must not be null, since getInterval
        // is called on it.
        return " AND r.ReceiptDateTime BETWEEN '"
                + dateInterval.getInterval().getStart().formatWith(CashboxDbHelper.timestampMillisFormat)
                + "' AND '"
                + dateInterval.getInterval().getEnd().formatWith(CashboxDbHelper.timestampMillisFormat) + "'";
    }

    @Override
    public void addRunHeaders(ArrayList<String> headers)
    {

    }

    @Override
    public void readRunValues(SpreadsheetWriter spreadsheetWriter, Cursor dbCursor)
    {

    }
}
