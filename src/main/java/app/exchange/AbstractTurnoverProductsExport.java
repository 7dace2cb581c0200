/*
 * Exports each product's sales turnover for a date interval to a CSV or XLSX file in a given
 * folder. The constructor resolves every column label from a Context once. apply runs
 * queryProducts, builds a header list that depends on the licensed count, writes one spreadsheet
 * row per grouped result row and reports the outcome or any exception through messenger.
 * Subclasses supply only the date filter through buildWhereClause, which is placed inside the
 * receipt join. format derives the target file name that apply writes to. update always reports
 * that import is not supported.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import aavax.xml.stream.a_2;
import androidx.emoji2.text.CsvSpreadsheetWriter;
import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import logging.ExceptionLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses differ only in buildWhereClause; apply and update are final, so the export and import
 * behaviour stays fixed for all of them.
 */
public abstract class AbstractTurnoverProductsExport extends AbstractHolder
{
    /**
     * Held weakly so an export does not keep the context alive; apply returns early once it
     * is gone.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Serves as the key returned by getKey and as the first part of every file name built by
     * format.
     */
    public final String fileNameLabel;
    /**
     * getLabel and getHelpText both return this text.
     */
    public final String helpText;
    public final String productIdLabel;
    public final String productNumberLabel;
    public final String productTextLabel;
    public final String productGroupIdLabel;
    public final String productGroupTextLabel;
    public final String quantityLabel;
    public final String quantityUnitLabel;
    public final String pricePerUnitNetLabel;
    public final String priceTotalNetLabel;
    public final String pricePerUnitGrossLabel;
    public final String priceTotalGrossLabel;
    public final String depositTotalNetLabel;
    public final String depositTotalGrossLabel;
    public final String taxPercentageLabel;
    public final String taxTotalLabel;
    public final String purchasePricePerUnitLabel;
    public final String purchasePriceTotalLabel;
    public final String profitTotalLabel;
    // the holder's state, under the name this class reports through
    public final Message2 messenger = state;

    /**
     * The result is appended directly after the receipt status condition inside the LEFT JOIN's ON
     * clause. It must therefore be empty or begin with a space and AND. Because it filters the
     * join rather than the outer rows, products with no sales in the interval still appear with
     * NULL sales columns.
     */
    public abstract String buildWhereClause(DateIntervalEnum dateInterval);

    /**
     * Every label is read here, so the Context must be non-null at construction. Only apply needs
     * it again, through contextRef.
     */
    public AbstractTurnoverProductsExport(Context context)
    {
        contextRef = new WeakReference<>(context);
        fileNameLabel = context.getString(R.string.lbl_fileNameTurnoverProducts);
        helpText = context.getString(R.string.helpTxt_exImportTurnoverProductsExport);

        productIdLabel = context.getString(R.string.lbl_fieldNameProductID);
        productNumberLabel = context.getString(R.string.lbl_fieldNameProductNumber);
        productTextLabel = context.getString(R.string.lbl_fieldNameProductTextShort);
        productGroupIdLabel = context.getString(R.string.lbl_fieldNameProductGroupID);
        productGroupTextLabel = context.getString(R.string.lbl_fieldNameProductGroupText);
        quantityLabel = context.getString(R.string.lbl_fieldNameQuantity);
        quantityUnitLabel = context.getString(R.string.lbl_fieldNameQuantityUnit);
        // Net and gross labels share a field name and differ only by the suffix. They must stay
        // distinct, because the put calls in apply address columns by these exact strings.
        pricePerUnitNetLabel = context.getString(R.string.lbl_fieldNameSalesPricePerUnit) + context.getString(R.string.lbl_cashNet);
        priceTotalNetLabel = context.getString(R.string.lbl_fieldNameSalesPriceTotal) + context.getString(R.string.lbl_cashNet);
        pricePerUnitGrossLabel = context.getString(R.string.lbl_fieldNameSalesPricePerUnit) + context.getString(R.string.lbl_cashGross);
        priceTotalGrossLabel = context.getString(R.string.lbl_fieldNameSalesPriceTotal) + context.getString(R.string.lbl_cashGross);
        depositTotalNetLabel = context.getString(R.string.lbl_fieldNameDepositPriceTotal) + context.getString(R.string.lbl_cashNet);
        depositTotalGrossLabel = context.getString(R.string.lbl_fieldNameDepositPriceTotal) + context.getString(R.string.lbl_cashGross);
        taxPercentageLabel = context.getString(R.string.lbl_fieldNameProductTaxPercentage);
        taxTotalLabel = context.getString(R.string.lbl_fieldNameTaxTotal);
        purchasePricePerUnitLabel = context.getString(R.string.lbl_fieldNamePurchasePricePerUnit) + context.getString(R.string.lbl_cashNet);
        purchasePriceTotalLabel = context.getString(R.string.lbl_fieldNamePurchasePriceTotal) + context.getString(R.string.lbl_cashNet);
        profitTotalLabel = context.getString(R.string.lbl_fieldNameProfitTotal);
    }

    @Override
    public final void apply(String folderName, int fileType, DateIntervalEnum dateInterval, boolean cancelWithError)
    {
        // The state is reset before any check. An export that returns early because it is inactive
        // or the context is gone therefore reports ok with an empty message.
        Context context = contextRef.get();
        messenger.setOk();
        messenger.setMessage("");

        if (!active || context == null)
        {
            return;
        }

        DBManager.cleanupCaches();

        // A null interval means ALL; format applies the same default, so the file name matches the
        // rows written.
        if (dateInterval == null)
        {
            dateInterval = DateIntervalEnum.ALL;
        }

        try
        {
            // The cursor is opened before the inner try, so the finally block closes it on every
            // later path, including the early returns.
            final Cursor cursor = queryProducts(dateInterval);

            try
            {
                // When cancelWithError is true, no file is written. Only the row count and the
                // file name from format are reported.
                if (!cancelWithError)
                {
                    File targetFile = new File(folderName + File.separator + format(fileType, dateInterval));
                    // false opens the file for overwrite, so an existing export with the same name
                    // is replaced.
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile, false);

                    // 2: xlsx, 1: csv
                    final SpreadsheetWriter spreadsheetWriter;
                    // fileType 2 selects the XLSX writer filled from the raw excel_template
                    // resource. fileType 1 selects the CSV writer. Any other value is logged and
                    // ends the export.
                    if (fileType == 2)
                    {
                        spreadsheetWriter = new ExcelSpreadsheetWriter();
                        ((ExcelSpreadsheetWriter) spreadsheetWriter).openForWriting(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
                    }
                    else if (fileType == 1)
                    {
                        spreadsheetWriter = new CsvSpreadsheetWriter(3);
                        ((CsvSpreadsheetWriter) spreadsheetWriter).M(null, fileOutputStream);
                    }
                    else
                    {
                        AppLogger.wtf("AbstractTurnoverProductsExport.exportData: unsupported file type '" + ExceptionLogger.fileTypeName(fileType) + "'.");
                        return;
                    }

                    // The header set depends on the licensed count: 2 gives all 18 labels, 1 gives
                    // 12 (the 8 base columns plus deposit gross, purchase per unit, purchase total
                    // and profit), and any other value gives the 8 base columns. Rows below still
                    // put every value by label; only this list varies.
                    int licensedCount = LicenseManager.getLicensedCount();
                    ArrayList<String> headers = new ArrayList<>();
                    headers.add(productIdLabel);
                    if (licensedCount == 2)
                    {
                        headers.add(productNumberLabel);
                    }
                    headers.add(productTextLabel);
                    headers.add(productGroupIdLabel);
                    headers.add(productGroupTextLabel);
                    headers.add(quantityLabel);
                    headers.add(quantityUnitLabel);
                    if (licensedCount == 2)
                    {
                        headers.add(pricePerUnitNetLabel);
                    }
                    headers.add(pricePerUnitGrossLabel);
                    if (licensedCount == 2)
                    {
                        headers.add(priceTotalNetLabel);
                    }
                    headers.add(priceTotalGrossLabel);
                    if (licensedCount == 2)
                    {
                        headers.add(depositTotalNetLabel);
                    }
                    if (licensedCount == 2 || licensedCount == 1)
                    {
                        headers.add(depositTotalGrossLabel);
                    }
                    if (licensedCount == 2)
                    {
                        headers.add(taxPercentageLabel);
                    }
                    if (licensedCount == 2)
                    {
                        headers.add(taxTotalLabel);
                    }
                    if (licensedCount == 1 || licensedCount == 2)
                    {
                        headers.add(purchasePricePerUnitLabel);
                        headers.add(purchasePriceTotalLabel);
                        headers.add(profitTotalLabel);
                    }

                    // Headers must be set before the first appendRow, because every later put
                    // names its column by one of these labels.
                    spreadsheetWriter.setHeaders(headers);

                    while (cursor.moveToNext())
                    {
                        // Checked once per row, so a deactivated export stops mid-file. It closes
                        // the writer without writeToOutputStream, the media store update or a
                        // success message.
                        if (!active)
                        {
                            spreadsheetWriter.close();
                            return;
                        }

                        spreadsheetWriter.appendRow();

                        // Missing ids are written as -1 and missing texts as empty strings, so
                        // NULLs from the left joins never reach the writer.
                        spreadsheetWriter.putLong((cursor.isNull(0) ? -1 : cursor.getLong(0)), productIdLabel);

                        spreadsheetWriter.putString(productNumberLabel, (cursor.isNull(12) ? "" : cursor.getString(12)));

                        spreadsheetWriter.putString(productTextLabel, Utility.replaceNewlinesWithSpace(cursor.isNull(1) ? "" : cursor.getString(1)));

                        spreadsheetWriter.putLong((cursor.isNull(2) ? -1 : cursor.getLong(2)), productGroupIdLabel);

                        spreadsheetWriter.putString(productGroupTextLabel, (cursor.isNull(3) ? "" : cursor.getString(3)));

                        // SUM over an unsold product's NULL positions yields NULL, which is
                        // written here as quantity 0.
                        spreadsheetWriter.putNumber(quantityLabel, Utility.round(cursor.isNull(4) ? 0.0 : cursor.getDouble(4), 6));

                        spreadsheetWriter.putString(quantityUnitLabel, (cursor.isNull(11) ? "" : cursor.getString(11)));

                        // Rows with a nonzero summed quantity use the aggregated sales figures.
                        // Rows with a NULL or zero quantity fall to the else branch, which shows
                        // the master sales price from column 13 and zero totals.
                        if (!cursor.isNull(4) && (cursor.isNull(4) ? 0.0 : cursor.getDouble(4)) != 0)
                        {
                            spreadsheetWriter.putCurrency(pricePerUnitNetLabel, Utility.round(cursor.isNull(5) ? 0.0 : cursor.getDouble(5), 6));
                            // Gross values come from ExceptionLogger.addPercentage applied to the
                            // tax rate in column 10 and the matching net value. Per-unit prices
                            // are rounded to 6 places, totals to 3.
                            spreadsheetWriter.putCurrency(pricePerUnitGrossLabel, Utility.round(ExceptionLogger.addPercentage((cursor.isNull(10) ? 0.0 : cursor.getDouble(10)), 100.0, 1.0, (cursor.isNull(5) ? 0.0 : cursor.getDouble(5))), 6));

                            spreadsheetWriter.putCurrency(priceTotalNetLabel, Utility.round(cursor.isNull(6) ? 0.0 : cursor.getDouble(6), 3));
                            spreadsheetWriter.putCurrency(priceTotalGrossLabel, Utility.round(ExceptionLogger.addPercentage((cursor.isNull(10) ? 0.0 : cursor.getDouble(10)), 100.0, 1.0, (cursor.isNull(6) ? 0.0 : cursor.getDouble(6))), 3));

                            // Profit is net sales total minus purchase total. For example, 50.0
                            // minus 30.0 gives 20.0. The deposit is not included.
                            spreadsheetWriter.putCurrency(profitTotalLabel, Utility.round((cursor.isNull(6) ? 0.0 : cursor.getDouble(6)) - (cursor.isNull(8) ? 0.0 : cursor.getDouble(8)), 3));

                            spreadsheetWriter.putCurrency(depositTotalNetLabel, Utility.round(cursor.isNull(9) ? 0.0 : cursor.getDouble(9), 3));
                            spreadsheetWriter.putCurrency(depositTotalGrossLabel, Utility.round(ExceptionLogger.addPercentage((cursor.isNull(10) ? 0.0 : cursor.getDouble(10)), 100.0, 1.0, (cursor.isNull(9) ? 0.0 : cursor.getDouble(9))), 3));

                            spreadsheetWriter.putPercent(taxPercentageLabel, Utility.round(cursor.isNull(10) ? 0.0 : cursor.getDouble(10), 2));

                            // Tax is charged on net sales plus deposit. For example, (50.0 + 10.0)
                            // × 19 / 100 = 11.4.
                            spreadsheetWriter.putCurrency(taxTotalLabel, Utility.round(((cursor.isNull(6) ? 0.0 : cursor.getDouble(6)) + (cursor.isNull(9) ? 0.0 : cursor.getDouble(9))) * (cursor.isNull(10) ? 0.0 : cursor.getDouble(10)) / 100.0, 3));
                        }
                        else
                        {
                            // The tax handling mode decides how the master price in column 13 is
                            // read. In mode 1 it is gross, so net is price / (1 + tax/100); 11.90
                            // at 19 gives 10.0. In mode 2 it is net, and gross is derived. Any
                            // other mode writes the same price in both columns with a 0 tax rate.
                            switch (AppUtils.getTaxHandlingMode())
                            {
                                case 1:
                                {
                                    double priceWithTax = (cursor.isNull(13) ? 0.0 : cursor.getDouble(13));
                                    double taxPercentage = (cursor.isNull(10) ? 0.0 : cursor.getDouble(10));
                                    spreadsheetWriter.putCurrency(pricePerUnitNetLabel, Utility.round(priceWithTax / (taxPercentage / 100.0 + 1.0), 6));
                                    spreadsheetWriter.putCurrency(pricePerUnitGrossLabel, Utility.round(cursor.isNull(13) ? 0.0 : cursor.getDouble(13), 6));
                                    spreadsheetWriter.putPercent(taxPercentageLabel, Utility.round(cursor.isNull(10) ? 0.0 : cursor.getDouble(10), 2));
                                    break;
                                }

                                case 2:
                                {
                                    spreadsheetWriter.putCurrency(pricePerUnitNetLabel, Utility.round(cursor.isNull(13) ? 0.0 : cursor.getDouble(13), 6));
                                    double priceNetPerUnit = (cursor.isNull(13) ? 0.0 : cursor.getDouble(13));
                                    spreadsheetWriter.putCurrency(pricePerUnitGrossLabel, Utility.round(ExceptionLogger.addPercentage((cursor.isNull(10) ? 0.0 : cursor.getDouble(10)), 100.0, 1.0, priceNetPerUnit), 6));
                                    spreadsheetWriter.putPercent(taxPercentageLabel, Utility.round(cursor.isNull(10) ? 0.0 : cursor.getDouble(10), 2));
                                    break;
                                }

                                default:
                                {
                                    spreadsheetWriter.putCurrency(pricePerUnitNetLabel, Utility.round(cursor.isNull(13) ? 0.0 : cursor.getDouble(13), 6));
                                    spreadsheetWriter.putCurrency(pricePerUnitGrossLabel, Utility.round(cursor.isNull(13) ? 0.0 : cursor.getDouble(13), 6));
                                    spreadsheetWriter.putPercent(taxPercentageLabel, Utility.round(0.0, 2));
                                    break;
                                }
                            }

                            // An unsold row has no turnover, so every total is written as 0 rather
                            // than left empty.
                            spreadsheetWriter.putCurrency(priceTotalNetLabel, Utility.round(0.0, 3));
                            spreadsheetWriter.putCurrency(priceTotalGrossLabel, Utility.round(0.0, 3));
                            spreadsheetWriter.putCurrency(profitTotalLabel, Utility.round(0.0, 3));

                            spreadsheetWriter.putCurrency(depositTotalNetLabel, Utility.round(0.0, 3));
                            spreadsheetWriter.putCurrency(depositTotalGrossLabel, Utility.round(0.0, 3));

                            spreadsheetWriter.putCurrency(taxTotalLabel, Utility.round(0.0, 3));
                        }

                        // Written in both branches: per unit from the product master in column 7,
                        // and the total from the summed positions, which is 0 when unsold.
                        spreadsheetWriter.putCurrency(purchasePricePerUnitLabel, Utility.round(cursor.isNull(7) ? 0.0 : cursor.getDouble(7), 6));
                        spreadsheetWriter.putCurrency(purchasePriceTotalLabel, Utility.round(cursor.isNull(8) ? 0.0 : cursor.getDouble(8), 3));
                    }

                    // The content is written out once, after all rows, and the writer is closed
                    // before the media store update sees the file.
                    spreadsheetWriter.writeToOutputStream();

                    spreadsheetWriter.close();

                    FileHelper.updateFileInMediaStore(context, targetFile);

                    // getCount counts grouped result rows, including unsold products and one row
                    // per distinct price, not individual sales. It replaces $1 in the success
                    // text.
                    String count = Integer.toString(cursor.getCount());
                    messenger.setOk();
                    messenger.setMessage(context.getString(R.string.txt_exportSuccess).replace("$1", count));
                }
                else
                {
                    String count = Integer.toString(cursor.getCount());
                    // $1 takes the row count and $2 the file name from format.
                    String message = context.getString(R.string.txt_exportInfo).replace("$1", count).replace("$2", format(fileType, dateInterval));
                    messenger.setOk();
                    messenger.setMessage(message);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // Any exception from the query, the file or the writer ends here. The inner finally
            // has already closed the cursor if one was opened. The messenger becomes an error
            // carrying the exception class and message.
            AppLogger.wtfException("AbstractTurnoverProductsExport.exportData: unexpected error.", e);
            messenger.setError();
            messenger.setMessage(e.getClass().getName() + " " + e.getMessage());
        }
    }

    /**
     * The name is fileNameLabel, a space, the interval's long label, a space, then what
     * ExceptionLogger.appendSetting adds for CASHBOX_NAME. It is passed with ".csv" or ".xlsx" to
     * a_2.h for type 1 or 2, and the result is sanitized.
     */
    @Override
    public String format(int fileType, DateIntervalEnum dateInterval)
    {
        // Same null default as apply, so the name reported and the file written agree.
        if (dateInterval == null)
        {
            dateInterval = DateIntervalEnum.ALL;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(fileNameLabel).append(" ").append(dateInterval.getLongLabel()).append(" ");
        String fileName = ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, sb);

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
        return helpText;
    }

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
    public final void update(String folderName, int fileType, boolean cancelWithError)
    {
        messenger.setError();
        messenger.setMessageRes(R.string.txt_importNotSupported);
    }

    /**
     * Builds one row per product, sales price per unit, tax percentage and quantity unit, so a
     * product sold at two prices yields two rows. apply reads the result by column position
     * (0 id, 1 text, 2 group id, 3 group text, 4 quantity, 5 unit price, 6 net total, 7 master
     * purchase price, 8 purchase total, 9 deposit total, 10 tax, 11 unit, 12 number, 13 master
     * sales price), so the column order must not change.
     */
    public final Cursor queryProducts(DateIntervalEnum dateInterval)
    {
        // Products are the left side of both joins, so every product row survives even without a
        // group or any matching sales.
        StringBuilder tableHelperB = new StringBuilder();
        tableHelperB.append("Products AS p ");
        tableHelperB.append("LEFT JOIN ProductGroups AS pg ON p.ProductGroupID=pg.ProductGroupID ");
        tableHelperB.append("LEFT JOIN (");
        // Only positions of type 0 that are not canceled or deleted, on receipts in PAYED_READONLY
        // status, join in. The subclass date filter is appended to this same ON clause.
        tableHelperB.append("ReceiptPositions INNER JOIN Receipts ON ReceiptPositions.ReceiptID=Receipts.ReceiptID ");
        tableHelperB.append("AND ReceiptPositions.PosType=0");
        tableHelperB.append(" AND ReceiptPositions.Status<>");
        tableHelperB.append(ReceiptStatus.CANCELED);
        tableHelperB.append(" AND ReceiptPositions.Status<>");
        tableHelperB.append(ReceiptStatus.DELETED);
        tableHelperB.append(" AND Receipts.ReceiptStatusID=");
        tableHelperB.append(ReceiptStatus.PAYED_READONLY);
        tableHelperB.append(buildWhereClause(dateInterval));
        tableHelperB.append(") AS rp ON rp.ProductID=p.ProductID");

        // group columns start with MIN(), there is maximum 1 product in each group
        String[] columns = new String[]{"MIN(p.ProductID) as _id", "MIN(IFNULL(p.ProductTextShort,''))", "MIN(p.ProductGroupID)",
                "MIN(IFNULL(pg.ProductGroupText,''))", "SUM(rp.Quantity)", "MIN(rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit) AS SalesPriceNetTotal", "MIN(p.PurchasePrice)",
                "SUM(rp.Quantity * rp.PurchasePriceNetPerUnit) AS PurchasePriceNetTotal",
                "SUM(rp.Quantity * rp.DepositPricePerUnit) AS DepositNetTotal",
                "MIN(IFNULL(rp.TaxPercentage,p.TaxPercentage))", "MIN(IFNULL(rp.QuantityUnit,p.QuantityUnit))",
                "MIN(IFNULL(p.ProductNumber,''))", "MIN(p.SalesPrice)", "MIN(p.Status)"};

        // A group whose product is DELETED is kept only when rp.Quantity is nonzero. A deleted
        // product with no sales has NULL there, so the OR evaluates to NULL and the row is
        // dropped.
        String having = "p.Status<>" + ItemStatus.DELETED + " OR rp.Quantity<>0";

        // Grouping by product, sales price, tax and unit splits rows by distinct price. Ordering
        // follows group SortIndex, then product SortIndex, then short text.
        return CashboxDbHelper.getCheckedDatabase(false).query(tableHelperB.toString(), columns, null, null, "p.ProductID, rp.SalesPricePerUnit, rp.TaxPercentage, rp.QuantityUnit", having, "pg.SortIndex ASC, p.SortIndex ASC, p.ProductTextShort");
    }
}
