/*
 * Products turnover export restricted to receipt positions that belong to closing runs. format
 * builds the suggested file name. buildWhereClause turns the runs of the interval into ReceiptID
 * range conditions on ReceiptPositions and returns that clause to AbstractTurnoverProductsExport.
 */
package app.exchange;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.async.DateIntervalEnum;
import app.customer.CustomerGroupComparator;
import app.files2.FileHelper;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import text.util.StringUtils;

public final class TurnoverProductsSettledExport extends AbstractTurnoverProductsExport
{
    public final String productsFileName;
    public final String helpText2;


    public TurnoverProductsSettledExport(Context context)
    {
        super(context);

        this.productsFileName = context.getString(R.string.lbl_fileNameTurnoverProductsSettled);
        this.helpText2 = context.getString(R.string.helpTxt_exImportTurnoverProductsSettledExport);
    }

    /**
     * A null interval becomes ALL; type 1 gets .csv, type 2 .xlsx, any other type no extension,
     * and sanitizing comes last.
     */
    @Override
    public String format(int mimeType, DateIntervalEnum dateInterval)
    {
        if (dateInterval == null)
        {
            dateInterval = DateIntervalEnum.ALL;
        }

        StringBuilder nameBuilder = new StringBuilder().append(productsFileName).append(" ").append(dateInterval.getLongLabel()).append(" ");
        String fileNameSuggestion = ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, nameBuilder);

        if (mimeType == 1)
        {
            fileNameSuggestion = StringUtils.addSuffix(fileNameSuggestion, ".csv");
        }
        else if (mimeType == 2)
        {
            fileNameSuggestion = StringUtils.addSuffix(fileNameSuggestion, ".xlsx");
        }

        fileNameSuggestion = FileHelper.sanitizeFileName(fileNameSuggestion);

        return fileNameSuggestion;
    }

    @Override
    public String getHelpText()
    {
        return helpText2;
    }

    @Override
    public String getKey()
    {
        return productsFileName;
    }

    @Override
    public String buildWhereClause(DateIntervalEnum dateInterval)
    {
        // Runs are sorted and then merged into ranges, with each entry's key as the lowest and its
        // value as the highest ReceiptID included.
        ArrayList<DaldaFen> closingRuns = DaldaFen.loadForPeriod(dateInterval);

        closingRuns.sort(new CustomerGroupComparator(7));

        if (!closingRuns.isEmpty())
        {
            // An empty map after grouping also falls through to the always false clause at the
            // end.
            HashMap<Long, Long> receiptIdRanges = DaldaFen.groupContiguous(closingRuns);

            if (!receiptIdRanges.isEmpty())
            {
                StringBuilder whereClause = new StringBuilder(" AND (");
                for (Map.Entry<Long, Long> entry : receiptIdRanges.entrySet())
                {
                    // Comparing with the six characters of " AND (" puts OR before every range but
                    // the first. For example, ranges 5 to 9 and 12 to 15 give " AND
                    // ((ReceiptPositions.ReceiptID >= 5 AND ReceiptPositions.ReceiptID <= 9) OR
                    // (ReceiptPositions.ReceiptID >= 12 AND ReceiptPositions.ReceiptID <= 15))".
                    if (whereClause.length() > 6)
                    {
                        whereClause.append(" OR ");
                    }
                    whereClause.append("(ReceiptPositions.ReceiptID >= ").append(entry.getKey());
                    whereClause.append(" AND ReceiptPositions.ReceiptID <= ").append(entry.getValue()).append(")");
                }
                whereClause.append(")");
                return whereClause.toString();
            }
        }
        return " AND 1 = 2"; // keine Abschlüsse: Bedingung trifft nie zu
    }

}
