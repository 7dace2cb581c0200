/*
 * Builds one SQL query over receipts, their positions, products and product groups, and writes
 * each result row as a spreadsheet row into a CSV or Excel file through a SpreadsheetWriter. apply
 * drives a run: it queries through queryPositions, writes the headers from labels followed by the
 * subclass headers, then for each row puts the 43 base cells by putValue and lets the subclass add
 * its own cells. COLUMNS, TYPES and labels are parallel arrays indexed by cursor column, so a new
 * base column needs an entry at the same position in all three. The inherited state carries the
 * info, success or error text back to the caller.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import aavax.xml.stream.a_2;
import androidx.emoji2.text.CsvSpreadsheetWriter;
import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.log.AppLogger;
import app.settings3.SettingKey;
import logging.ExceptionLogger;

/**
 * Exports the individual turnover: one row per sold receipt position of the paid receipts in the
 * interval. The query reads 43 columns (see COLUMNS); a subclass may join more tables and read its
 * own columns from index 43 on (extraColumns, extraJoin, readRunValues), narrow the receipts
 * (receiptDateFilter) and add headers (addRunHeaders). There is no import.
 */
public abstract class IndividualTurnoverBase extends AbstractHolder
{
    /**
     * The columns by cursor index. 0 text, 1 whole number, 2 quantity, 3 currency, 4 percent says
     * how TYPES writes each of them.
     */
    public static final String[] COLUMNS = {
            "r.ReceiptID", "r.ReceiptNumber", "r.ReceiptDateTime", "r.CashboxID", "r.CashboxName",
            "r.ChangedUserID", "r.CustomerID", "r.CustomerNumber", "r.PaymentMethod", "r.ReceiptIDExternal",
            "r.AmountSumNet", "r.AmountSumGross", "r.AmountTip", "r.MemoText",
            "rp.ReceiptPosID", "rp.SortIndex", "rp.ProductID", "p.ProductNumber", "rp.PosTextShort",
            "p.ProductTextLong", "rp.ProductGroupID", "pg.ProductGroupText", "rp.ProductType", "rp.Quantity",
            "rp.QuantityUnit", "rp.PriceLevel", "rp.ManualPrice", "rp.BasePriceNetPerUnit",
            "rp.SalesPricePerUnit",
            "rp.SalesPricePerUnit * (100.0 + IFNULL(rp.TaxPercentage,0)) / 100.0",
            "rp.Quantity * rp.SalesPricePerUnit",
            "rp.Quantity * rp.SalesPricePerUnit * (100.0 + IFNULL(rp.TaxPercentage,0)) / 100.0",
            "rp.DepositPricePerUnit",
            "rp.Quantity * rp.DepositPricePerUnit",
            "rp.Quantity * rp.DepositPricePerUnit * (100.0 + IFNULL(rp.TaxPercentage,0)) / 100.0",
            "rp.TaxPercentage",
            "(rp.Quantity * rp.SalesPricePerUnit + rp.Quantity * IFNULL(rp.DepositPricePerUnit,0)) * IFNULL(rp.TaxPercentage,0) / 100.0",
            "rp.PurchasePriceNetPerUnit",
            "rp.Quantity * rp.PurchasePriceNetPerUnit",
            "rp.Quantity * rp.SalesPricePerUnit - rp.Quantity * IFNULL(rp.PurchasePriceNetPerUnit,0)",
            "rp.BalanceID", "rp.MemoText", "r.CreatedDateTimeUTC"
    };

    /**
     * Must hold exactly as many entries as COLUMNS (43), since putValue reads both with the same
     * index. For example, index 23 (rp.Quantity) is 2 and goes out as a number rounded to 6
     * decimals, index 35 (rp.TaxPercentage) is 4 and goes out as a percent with 2 decimals, and
     * index 2, the receipt date and time, is 0 and goes out as text.
     */
    public static final int[] TYPES = {
            1, 0, 0, 1, 0,
            1, 1, 0, 1, 0,
            3, 3, 3, 0,
            1, 1, 1, 0, 0,
            0, 1, 0, 1, 2,
            0, 1, 1, 3,
            3, 3, 3, 3,
            3, 3, 3,
            4, 3,
            3, 3, 3,
            1, 0, 0
    };

    /**
     * Holds the Context weakly: apply does no work once it has been collected, while the labels
     * and file name label were already resolved in the constructor.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Resolved once; it starts every export file name and also serves as the holder's key.
     */
    public final String fileNameLabel;
    /** The header of each column of COLUMNS, by the same index. */
    public final String[] labels;

    /**
     * Resolves all headers once; the net and gross suffixes are appended directly, with no
     * separator added here.
     */
    public IndividualTurnoverBase(Context context)
    {
        contextRef = new WeakReference<>(context);
        fileNameLabel = context.getString(R.string.lbl_fileNameTurnoverIndividual);
        String net = context.getString(R.string.lbl_cashNet);
        String gross = context.getString(R.string.lbl_cashGross);
        labels = new String[]{
                context.getString(R.string.lbl_receipt),
                context.getString(R.string.lbl_receiptNumber),
                context.getString(R.string.lbl_fieldNameReceiptDateTime),
                context.getString(R.string.lbl_cashboxID),
                context.getString(R.string.lbl_cashboxName),
                context.getString(R.string.lbl_fieldNameUserID),
                context.getString(R.string.lbl_fieldNameCustomerID),
                context.getString(R.string.lbl_fieldNameCustomerNumber),
                context.getString(R.string.lbl_paymentMethod),
                context.getString(R.string.lbl_receiptNumberExternal),
                context.getString(R.string.lbl_receiptAmountSum) + net,
                context.getString(R.string.lbl_receiptAmountSum) + gross,
                context.getString(R.string.lbl_tip),
                context.getString(R.string.lbl_receipt) + " " + context.getString(R.string.lbl_fieldNameMemoText),
                context.getString(R.string.lbl_receiptPosShortAbbr),
                context.getString(R.string.lbl_fieldNameSortIndex),
                context.getString(R.string.lbl_fieldNameProductID),
                context.getString(R.string.lbl_fieldNameProductNumber),
                context.getString(R.string.lbl_fieldNameProductTextShort),
                context.getString(R.string.lbl_fieldNameProductTextLong),
                context.getString(R.string.lbl_fieldNameProductGroupID),
                context.getString(R.string.lbl_fieldNameProductGroupText),
                context.getString(R.string.lbl_fieldNameProductType),
                context.getString(R.string.lbl_fieldNameQuantity),
                context.getString(R.string.lbl_fieldNameQuantityUnit),
                context.getString(R.string.lbl_fieldName_pricelevel),
                context.getString(R.string.lbl_fieldNameProductAlterSalesPrice),
                context.getString(R.string.lbl_fieldNameProductSalesPrice) + net,
                context.getString(R.string.lbl_fieldNameSalesPricePerUnit) + net,
                context.getString(R.string.lbl_fieldNameSalesPricePerUnit) + gross,
                context.getString(R.string.lbl_fieldNameSalesPriceTotal) + net,
                context.getString(R.string.lbl_fieldNameSalesPriceTotal) + gross,
                context.getString(R.string.lbl_fieldNameProductDepositPrice) + net,
                context.getString(R.string.lbl_fieldNameDepositPriceTotal) + net,
                context.getString(R.string.lbl_fieldNameDepositPriceTotal) + gross,
                context.getString(R.string.lbl_fieldNameProductTaxPercentage),
                context.getString(R.string.lbl_fieldNameTaxTotal),
                context.getString(R.string.lbl_fieldNamePurchasePricePerUnit) + net,
                context.getString(R.string.lbl_fieldNamePurchasePriceTotal) + net,
                context.getString(R.string.lbl_fieldNameProfitTotal),
                context.getString(R.string.lbl_fieldNameWarehouseID),
                context.getString(R.string.lbl_fieldNameMemoText),
                context.getString(R.string.lbl_fieldNameCreatedDateTime)
        };
    }

    public abstract String getHelpText();

    /** More select columns, each led by ", "; they follow COLUMNS from cursor index 43 on. */
    public abstract String extraColumns();

    /** More joins on the receipts (alias r). */
    public abstract String extraJoin();

    /** The receipt condition for the interval, led by " AND ". */
    public abstract String receiptDateFilter(DateIntervalEnum dateInterval);

    /** Adds the headers of the extra columns. */
    public abstract void addRunHeaders(ArrayList<String> headers);

    /** Writes the extra columns of the current row. */
    public abstract void readRunValues(SpreadsheetWriter spreadsheetWriter, Cursor dbCursor);

    /**
     * Yields one row per receipt position. The derived columns are computed in SQL: with
     * SalesPricePerUnit 10, TaxPercentage 19, Quantity 2 and DepositPricePerUnit 0.25, the gross
     * unit price is 10 * 119 / 100 = 11.9 and the tax total is (20 + 0.5) * 19 / 100 = 3.895. A
     * null tax counts as 0 there, but a product with another null operand, such as Quantity *
     * DepositPricePerUnit with no deposit, is null and becomes an empty cell.
     */
    public final Cursor queryPositions(DateIntervalEnum dateInterval)
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int index = 0; index < COLUMNS.length; index++)
        {
            sql.append(index == 0 ? "" : ", ").append(COLUMNS[index]);
        }
        // Appended as is, which is why extraColumns must begin with ", "; an empty string adds no
        // column.
        sql.append(extraColumns());
        sql.append(" FROM Receipts AS r INNER JOIN ReceiptPositions AS rp ON rp.ReceiptID=r.ReceiptID");
        sql.append(" LEFT JOIN Products AS p ON p.ProductID=rp.ProductID");
        sql.append(" LEFT JOIN ProductGroups AS pg ON pg.ProductGroupID=rp.ProductGroupID");
        sql.append(extraJoin());
        // args binds exactly these three placeholders in this order, so extraJoin and
        // receiptDateFilter have to write their values inline rather than add more ? placeholders.
        sql.append(" WHERE r.ReceiptStatusID=? AND rp.PosType=0 AND rp.Status<>? AND rp.Status<>?");
        sql.append(receiptDateFilter(dateInterval));
        // Sorting by receipt, then sort index and position id, keeps each receipt's positions
        // together and in their order on the receipt.
        sql.append(" ORDER BY r.ReceiptID, rp.SortIndex, rp.ReceiptPosID");
        String[] args = {Integer.toString(ReceiptStatus.PAYED_READONLY.code), Integer.toString(ReceiptStatus.CANCELED.code),
                Integer.toString(ReceiptStatus.DELETED.code)};
        return CashboxDbHelper.getCheckedDatabase(false).rawQuery(sql.toString(), args);
    }

    @Override
    public final void apply(String folderName, int fileType, DateIntervalEnum dateInterval, boolean infoOnly)
    {
        Context context = contextRef.get();
        // The state is reset before the checks, so an inactive holder or a collected Context
        // leaves empty info text rather than the text of an earlier run.
        state.setInfo();
        state.setText("");
        if (!active || context == null)
        {
            return;
        }
        DBManager.cleanupCaches();
        // Null means all receipts, as in format, so the query, the info text and the file name all
        // use the same interval.
        if (dateInterval == null)
        {
            dateInterval = DateIntervalEnum.ALL;
        }
        try
        {
            Cursor cursor = queryPositions(dateInterval);
            try
            {
                // Only counts: $1 becomes the number of rows and $2 the file name a real run would
                // write; no file is created on this path.
                if (infoOnly)
                {
                    state.setInfo();
                    state.setText(context.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(cursor.getCount()))
                            .replace("$2", format(fileType, dateInterval)));
                    return;
                }
                // The name comes from format, so it matches the one shown in the info text; an
                // existing file of that name is overwritten, since the stream does not append.
                File targetFile = new File(folderName + File.separator + format(fileType, dateInterval));
                FileOutputStream outputStream = new FileOutputStream(targetFile, false);
                SpreadsheetWriter writer;
                // File type 2 fills the Excel template from the raw resources and type 1 writes
                // CSV; any other type is logged and ends the run with the state text still empty.
                if (fileType == 2)
                {
                    writer = new ExcelSpreadsheetWriter();
                    ((ExcelSpreadsheetWriter) writer).openForWriting(context.getResources().openRawResource(R.raw.excel_template), outputStream);
                }
                else if (fileType == 1)
                {
                    writer = new CsvSpreadsheetWriter(3);
                    ((CsvSpreadsheetWriter) writer).M(null, outputStream);
                }
                else
                {
                    AppLogger.wtf("IndividualTurnoverBase.exportData: unsupported file type '" + ExceptionLogger.fileTypeName(fileType) + "'.");
                    return;
                }
                // Headers are labels first and then the subclass headers, the same order in which
                // each row's cells are put below.
                ArrayList<String> headers = new ArrayList<>();
                for (String label : labels)
                {
                    headers.add(label);
                }
                addRunHeaders(headers);
                writer.setHeaders(headers);
                while (cursor.moveToNext())
                {
                    // Checked before each row; a stopped run closes the writer without writing it
                    // out and sets no success text.
                    if (!active)
                    {
                        writer.close();
                        return;
                    }
                    writer.appendRow();
                    for (int index = 0; index < COLUMNS.length; index++)
                    {
                        putValue(writer, cursor, index);
                    }
                    readRunValues(writer, cursor);
                }
                // Runs only after every row is put; the file is then registered with the media
                // store and the success text gets the row count as $1.
                writer.writeToOutputStream();
                writer.close();
                FileHelper.updateFileInMediaStore(context, targetFile);
                state.setInfo();
                state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(cursor.getCount())));
            }
            finally
            {
                // Runs on every exit from the inner block, including the info-only and
                // unsupported-type returns.
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, whether in the query, in opening the file or in writing, ends here: it
            // is logged, and the state shows the exception's class name and message.
            AppLogger.wtfException("IndividualTurnoverBase.exportData: unexpected error.", e);
            state.setError();
            state.setText(e.getClass().getName() + " " + e.getMessage());
        }
    }

    /** Writes the column at index by its type; a null cell is written as an empty text. */
    public final void putValue(SpreadsheetWriter writer, Cursor cursor, int index)
    {
        String label = labels[index];
        // Checked first, so a null value never reaches getLong or getDouble and always yields an
        // empty text cell.
        if (cursor.isNull(index))
        {
            writer.putString(label, "");
            return;
        }
        // Type 1 is read as a whole number, 2 is rounded to 6 decimals, 3 to 3 and 4 to 2; type 0
        // and any other value go out as text passed through Utility.replaceNewlinesWithSpace.
        switch (TYPES[index])
        {
            case 1:
                writer.putLong(cursor.getLong(index), label);
                break;
            case 2:
                writer.putNumber(label, Utility.round(cursor.getDouble(index), 6));
                break;
            case 3:
                writer.putCurrency(label, Utility.round(cursor.getDouble(index), 3));
                break;
            case 4:
                writer.putPercent(label, Utility.round(cursor.getDouble(index), 2));
                break;
            default:
                writer.putString(label, Utility.replaceNewlinesWithSpace(cursor.getString(index)));
                break;
        }
    }

    @Override
    public String format(int fileType, DateIntervalEnum dateInterval)
    {
        if (dateInterval == null)
        {
            dateInterval = DateIntervalEnum.ALL;
        }
        // The name is the file name label, a space, the interval's long label and a space, handed
        // with the CASHBOX_NAME setting to ExceptionLogger.appendSetting, whose result is the base
        // name.
        StringBuilder sb = new StringBuilder().append(fileNameLabel).append(" ").append(dateInterval.getLongLabel()).append(" ");
        String fileName = ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, sb);
        // File types 1 and 2 pass the name with ".csv" or ".xlsx" through a_2.h; any other type
        // keeps the name as it is, and every result goes through FileHelper.sanitizeFileName.
        if (fileType == 1)
        {
            fileName = a_2.h(fileName, ".csv");
        }
        else if (fileType == 2)
        {
            fileName = a_2.h(fileName, ".xlsx");
        }
        return FileHelper.sanitizeFileName(fileName);
    }

    @Override
    public String getLabel()
    {
        // The help text doubles as the label shown for this holder.
        return getHelpText();
    }

    @Override
    public String getKey()
    {
        return fileNameLabel;
    }

    @Override
    public final void update(String folderName, int fileType, boolean infoOnly)
    {
        // There is no import of the turnover.
        state.setError();
        // Every import is rejected the same way, whatever the folder, type or infoOnly flag;
        // nothing is read.
        state.setMessageRes(R.string.txt_importNotSupported);
    }
}
