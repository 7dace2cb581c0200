/*
 * Individual turnover export limited to receipts covered by closing runs, adding each run's number
 * and date as extra columns. It fills the hooks of IndividualTurnoverBase. extraColumns and
 * extraJoin attach ClosingRuns by receipt ID range, and receiptDateFilter turns the runs of the
 * interval into ReceiptID range conditions. addRunHeaders inserts the two run headers, and
 * readRunValues copies the run values from the cursor into each row.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.async.DateIntervalEnum;
import app.customer.CustomerGroupComparator;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import text.util.StringUtils;

public final class TurnoverIndividualSettledExport extends IndividualTurnoverBase
{
    public final String helpText;
    public final String fileNameLabel;
    public final String runNumberLabel;
    public final String runDateLabel;

    public TurnoverIndividualSettledExport(Context context)
    {
        super(context);

        this.helpText = context.getString(com.pepperm.cashbox.demo.R.string.helpTxt_exImportTurnoverIndividualSettledExport);
        this.fileNameLabel = context.getString(com.pepperm.cashbox.demo.R.string.lbl_fileNameTurnoverIndividualSettled);

        this.runNumberLabel = context.getString(com.pepperm.cashbox.demo.R.string.lbl_fieldValueDaldaFenNumber);
        this.runDateLabel = context.getString(com.pepperm.cashbox.demo.R.string.lbl_fieldValueDaldaFenDate);
    }

    /**
     * Naming follows the time record export: a null interval becomes ALL, type 1 gets .csv, type 2
     * .xlsx, other types none, and the result is sanitized last.
     */
    @Override
    public String format(int tabsEximpexportFormat, DateIntervalEnum timeWindow)
    {
        if(timeWindow == null)
        {
            timeWindow = DateIntervalEnum.ALL;
        }

        StringBuilder nameBuilder = new StringBuilder().append(fileNameLabel).append(" ").append(timeWindow.getLongLabel()).append(" ");
        String nameSuggestion = ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, nameBuilder);

        if(tabsEximpexportFormat == 1)
        {
            nameSuggestion = StringUtils.addSuffix(nameSuggestion, ".csv");
        }
        else if(tabsEximpexportFormat == 2)
        {
            nameSuggestion = StringUtils.addSuffix(nameSuggestion, ".xlsx");
        }

        nameSuggestion = FileHelper.sanitizeFileName(nameSuggestion);

        return nameSuggestion;
    }

    @Override
    public String getHelpText()
    {
        return helpText;
    }

    @Override
    public String getKey()
    {
        return fileNameLabel;
    }

    @Override
    public String extraColumns()
    {
        return ", c.DaldaFenNumber, c.DaldaFenDateTime";
    }

    @Override
    public String extraJoin()
    {
        // A LEFT JOIN keeps a receipt even when it lies in no closing run, with null run columns;
        // the clause from receiptDateFilter decides which receipts remain.
        return " LEFT JOIN ClosingRuns AS c on (r.ReceiptID>=c.ReceiptIDFrom AND r.ReceiptID <=c.ReceiptIDTo)";
    }

    @Override
    public String receiptDateFilter(DateIntervalEnum dateInterval)
    {
        // Runs of the interval are sorted before groupContiguous merges them into ranges; each map
        // entry is used with its key as the lowest and its value as the highest ReceiptID.
        ArrayList<DaldaFen> closingRuns = DaldaFen.loadForPeriod(dateInterval);

        closingRuns.sort(new CustomerGroupComparator(7));

        if (!closingRuns.isEmpty())
        {
            HashMap<Long, Long> receiptIdRanges = DaldaFen.groupContiguous(closingRuns);

            if (!receiptIdRanges.isEmpty())
            {
                StringBuilder whereClause = new StringBuilder(" AND (");
                for (Map.Entry<Long, Long> entry : receiptIdRanges.entrySet())
                {
                    // Length 6 is exactly the prefix " AND (", so only the first range goes
                    // without OR. Ranges 10 to 20 and 35 to 40 give " AND ((r.ReceiptID >= 10 AND
                    // r.ReceiptID <= 20) OR (r.ReceiptID >= 35 AND r.ReceiptID <= 40))", in
                    // HashMap iteration order, which leaves the result unchanged.
                    if (whereClause.length() > 6)
                    {
                        whereClause.append(" OR ");
                    }
                    whereClause.append("(r.ReceiptID >= ").append(entry.getKey());
                    whereClause.append(" AND r.ReceiptID <= ").append(entry.getValue()).append(")");
                }
                whereClause.append(")");
                return whereClause.toString();
            }
        }
        return " AND 1 = 2"; // keine Abschlüsse: Bedingung trifft nie zu
    }

    @Override
    public void readRunValues(SpreadsheetWriter spreadsheetWriter, Cursor dbCursor)
    {
        // A null run column, as the LEFT JOIN yields for a receipt without a matching run, becomes
        // an empty cell instead of null.
        String daldaFenNumber = (dbCursor.isNull(43)) ? "" : dbCursor.getString(43);
        spreadsheetWriter.putString(runNumberLabel, daldaFenNumber);
        String daldaFenTimestamp = (dbCursor.isNull(44)) ? "" : dbCursor.getString(44);
        spreadsheetWriter.putString(runDateLabel, daldaFenTimestamp);
    }

    @Override
    public void addRunHeaders(ArrayList<String> headers)
    {
        // Inserted at positions 1 and 2, right after the first existing header, so the list must
        // already hold at least one entry or ArrayList.add throws IndexOutOfBoundsException.
        headers.add(1, runNumberLabel);
        headers.add(2, runDateLabel);
    }
}
