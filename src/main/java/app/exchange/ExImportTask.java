/*
 * Exports cashbox data to a CSV or xlsx file and, in one of its two modes, imports it back. The
 * constructor fixes the mode: mode 0 exports protocol rows from the Protocol table for a date
 * interval and refuses import, and mode 1 exports current stock per product and warehouse and
 * imports stock files. In mode 1, differences from the booked stock are booked on a correction
 * receipt. Each mode fills the same string fields with different labels, which act both as column
 * headers and as the keys passed to the writer's put and get calls. apply writes a file, or only
 * reports a count when z is true; update opens the file named by format and hands a reader to
 * importInternal. Every outcome is reported through message, and the active flag is checked inside
 * the loops so a run stops early once it is cleared.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import androidx.emoji2.text.CsvSpreadsheetWriter;
import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.cashbox.data.ProtocolEntry;
import app.customer.SortComparator;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import aavax.xml.stream.a_2;
import lombok.SneakyThrows;

public final class ExImportTask extends AbstractHolder {
    /**
     * Set to 0 or 1 by the constructors; every switch here treats any value other than 0 like mode
     * 1.
     */
    public final int mode;
    // the holder's state, under the name this class reports through
    public final Message2 message = state;
    /**
     * Held weakly so the task does not keep the activity alive; apply and update do nothing once
     * get() returns null.
     */
    public final WeakReference<ExImportActivity> activityRef;
    /**
     * Mode 0 holds the overall protocol label and mode 1 the current stock label; getKey returns
     * it, it starts mode 1 file names, and it ends the memo of import receipts.
     */
    public final String title;
    /**
     * Mode 0 holds the import-not-supported text that update reports; mode 1 holds the export help
     * text that getLabel returns.
     */
    public final String warningText;
    /**
     * Mode 0 holds the help text returned by getLabel; mode 1 holds the warehouse ID column name,
     * which importInternal reads the warehouse id from.
     */
    public final String helpText;
    /**
     * Mode 0 uses it as the file name prefix in format; mode 1 uses it as the warehouse number
     * column.
     */
    public final String fileNameLabel;
    /**
     * This and the next five fields hold column names; in mode 1 they are assigned stock columns
     * (here the warehouse text, product ID for userIdField, stock for entityIdField), so the field
     * names match their content only in mode 0.
     */
    public final String timestampField;
    public final String userIdField;
    public final String entityTypeField;
    public final String entityIdField;
    public final String entityTextField;
    public final String protocolTextField;
    /**
     * Mode 0 holds the version column name as a String, cast in apply; mode 1 holds the User that
     * importInternal books with; update returns before the User cast in mode 0.
     */
    public final Object payload;

    @Override // app.exchange.AbstractHolder
    public String getKey() {
        return title;
    }

    @Override // app.exchange.AbstractHolder
    public String getLabel() {
        // In mode 1 warningText holds help text, so both branches return the mode's help text.
        switch (mode) {
            case 0:
                return helpText;
            default:
                return warningText;
        }
    }

    /**
     * Builds a mode 0 (protocol) task; all labels are read once from the activity's string
     * resources.
     */
    public ExImportTask(ExImportActivity exImportActivity) {
        this.mode = 0;
        this.activityRef = new WeakReference<>(exImportActivity);
        this.title = exImportActivity.getString(R.string.lbl_protocolOverall);
        this.warningText = exImportActivity.getString(R.string.txt_importNotSupported);
        this.helpText = exImportActivity.getString(R.string.helpTxt_exImportProtocolExport);
        this.fileNameLabel = exImportActivity.getString(R.string.lbl_fileNameProtocol);
        this.timestampField = exImportActivity.getString(R.string.lbl_fieldNameTimestamp);
        this.userIdField = exImportActivity.getString(R.string.lbl_fieldNameUserID);
        this.entityTypeField = exImportActivity.getString(R.string.lbl_fieldNameEntityType);
        this.entityIdField = exImportActivity.getString(R.string.lbl_fieldNameEntityID);
        this.entityTextField = exImportActivity.getString(R.string.lbl_fieldNameEntityText);
        this.protocolTextField = exImportActivity.getString(R.string.lbl_fieldNameProtocolText);
        this.payload = exImportActivity.getString(R.string.lbl_version);
    }

    /**
     * Writes the export to directory str with file type i (1 is CSV, 2 is xlsx), or with z true
     * only reports how many rows would be written and under which file name.
     */
    @Override // app.exchange.AbstractHolder
    public void apply(String str, int i, DateIntervalEnum dateIntervalEnum, boolean z) {
        switch (mode) {
            case 0: {
                Cursor cursor;
                String string = (String) this.payload;
                String string2 = protocolTextField;
                String string3 = entityTextField;
                String string4 = entityIdField;
                String string5 = entityTypeField;
                String string6 = userIdField;
                String string7 = timestampField;
                Context context = this.activityRef.get();
                // The message is reset first, so an early return leaves an empty info message
                // rather than a previous result.
                message.setInfo();
                message.setText("");

                if (active && context != null) {
                    // Runs for both the real export and the z count.
                    DBManager.cleanupCaches();

                    // format applies the same ALL default, so the counted and written file names
                    // agree.
                    if (dateIntervalEnum == null) {
                        dateIntervalEnum = DateIntervalEnum.ALL;
                    }
                    // Start and end of the interval, formatted with timestampMillisFormat, bind
                    // the two placeholders; BETWEEN includes both ends, and rows come back ordered
                    // by ChangedDateTimeUTC.
                    String[] strArr = {dateIntervalEnum.getInterval().getStart().format(CashboxDbHelper.timestampMillisFormat), dateIntervalEnum.getInterval().getEnd().format(CashboxDbHelper.timestampMillisFormat)};
                    String[] strArr2 = ProtocolEntry.COLUMN_NAMES;
                    try {
                        // The index reads below (0 and 2 to 7) rely on the order of
                        // ProtocolEntry.COLUMN_NAMES; index 1 is not exported.
                        cursor = CashboxDbHelper.getCheckedDatabase(false).query("Protocol", strArr2, "ChangedDateTimeUTC BETWEEN ? AND ?", strArr, null, null, "ChangedDateTimeUTC");
                        try {
                            if (!z) {
                                File file = new File(str + File.separator + format(i, dateIntervalEnum));
                                // false opens the file for overwriting, so a previous export of
                                // the same name is replaced.
                                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                                SpreadsheetWriter excelSpreadsheetWriter;

                                // Type 2 fills a template from a raw resource, type 1 writes CSV,
                                // and any other type logs and returns with the empty info message.
                                if (i == 2) {
                                    ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                                    excelSpreadsheetWriter = excelWriter;
                                    excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
                                } else if (i == 1) {
                                    CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                                    excelSpreadsheetWriter = csvWriter;
                                    csvWriter.M(null, fileOutputStream);
                                } else {
                                    AppLogger.wtf("ProtocolExport.exportData: unsupported file type "
                                            + ExceptionLogger.fileTypeName(i) + ".");
                                    if (cursor != null) {
                                        cursor.close();
                                        return;
                                    }
                                    return;
                                }

                                // Header order of the protocol file; each put call below names its
                                // cell by one of these same strings.
                                ArrayList arrayList = new ArrayList();
                                arrayList.add(timestampField);
                                arrayList.add(userIdField);
                                arrayList.add(entityTypeField);
                                arrayList.add(entityIdField);
                                arrayList.add(entityTextField);
                                arrayList.add(protocolTextField);
                                arrayList.add(string);
                                excelSpreadsheetWriter.setHeaders(arrayList);

                                // active is checked before every row; on clearing, the writer and
                                // cursor close without writeToOutputStream, and the message stays
                                // empty info.
                                while (cursor.moveToNext()) {
                                    if (!active) {
                                        excelSpreadsheetWriter.close();
                                        cursor.close();
                                        return;
                                    }
                                    excelSpreadsheetWriter.appendRow();
                                    // putString takes the column key first, while putLong, putInt
                                    // and putNumber take the value first.
                                    excelSpreadsheetWriter.putString(string7, cursor.isNull(0) ? "" : cursor.getString(0));
                                    excelSpreadsheetWriter.putLong(cursor.isNull(2) ? 0L : cursor.getLong(2), string6);

                                    // A null entity type reads as code 0 and, like every code, is
                                    // written as the label resource of EntityType.fromCode.
                                    int i2 = cursor.isNull(3) ? 0 : cursor.getInt(3);
                                    excelSpreadsheetWriter.putString(string5, DbUtility.resolveResourceString(DbUtility.resources, EntityType.fromCode(i2).labelResId));

                                    // -1 marks a null entity id, and that cell is then left empty;
                                    // an id of 42 is written as 42.
                                    long j = cursor.isNull(4) ? -1L : cursor.getLong(4);
                                    if (j != -1) {
                                        excelSpreadsheetWriter.putLong(cursor.isNull(4) ? -1L : cursor.getLong(4), string4);
                                    }

                                    excelSpreadsheetWriter.putString(string3, cursor.isNull(5) ? "" : cursor.getString(5));
                                    excelSpreadsheetWriter.putString(string2, cursor.isNull(6) ? "" : cursor.getString(6));
                                    // Column 7 goes under the version header, with null written as
                                    // 0.
                                    excelSpreadsheetWriter.putInt(cursor.isNull(7) ? 0 : cursor.getInt(7), string);
                                }

                                // Data is flushed before close, and only then is the file passed
                                // to updateFileInMediaStore.
                                excelSpreadsheetWriter.writeToOutputStream();
                                excelSpreadsheetWriter.close();
                                FileHelper.updateFileInMediaStore(context, file);

                                message.setInfo();
                                // The count is the cursor's total matched rows; 120 rows put 120
                                // in place of $1.
                                message.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(cursor.getCount())));
                            } else {
                                message.setInfo();
                                message.setText(context.getString(R.string.txt_exportInfo)
                                        .replace("$1", Integer.toString(cursor.getCount()))
                                        .replace("$2", format(i, dateIntervalEnum)));
                            }
                            if (cursor != null) {
                                cursor.close();
                                return;
                            }
                            return;
                        } catch (Throwable th) {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                            throw th;
                        }
                    } catch (Exception e) {
                        // An exception without a message text is handed to a_2.s together with
                        // message.
                        message.setError();
                        if (e.getMessage() != null) {
                            message.setText(e.getMessage());
                        } else {
                            a_2.s(e, message);
                        }
                    }
                }
                return;
            }
            // Mode 1 export: one file of current stock for every product of type
            // PRODUCT_WITH_WAREHOUSE in every balance of type 1.
            default: {
                Context context = this.activityRef.get();
                message.setInfo();
                message.setText("");

                if (active && context != null) {
                    DBManager.cleanupCaches();
                    try {
                        ArrayList products = Product.getList(ProductType.PRODUCT_WITH_WAREHOUSE);
                        ArrayList warehouses = Balance.findByType(1);
                        if (!z) {
                            // Mode 1 file names ignore the interval, so null is passed.
                            File file = new File(str + File.separator + format(i, null));
                            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                            SpreadsheetWriter spreadsheetWriter;

                            if (i == 2) {
                                ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                                spreadsheetWriter = excelWriter;
                                excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
                            } else if (i == 1) {
                                CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                                spreadsheetWriter = csvWriter;
                                csvWriter.M(null, fileOutputStream);
                            } else {
                                AppLogger.warnTagged("Speedy", "Export: unsupported file type ".concat(ExceptionLogger.fileTypeName(i)));
                                return;
                            }

                            // Header order: product ID, product number, short text, warehouse ID,
                            // warehouse number, warehouse text, current stock, quantity unit.
                            ArrayList arrayList = new ArrayList();
                            arrayList.add(userIdField);
                            arrayList.add(entityTypeField);
                            arrayList.add(entityTextField);
                            arrayList.add(helpText);
                            arrayList.add(fileNameLabel);
                            arrayList.add(timestampField);
                            arrayList.add(entityIdField);
                            arrayList.add(protocolTextField);
                            spreadsheetWriter.setHeaders(arrayList);

                            // Warehouses are sorted once with SortComparator(6); products keep the
                            // order getList returns.
                            Collections.sort(warehouses, new SortComparator(6));
                            Iterator productIterator = products.iterator();
                            int rowCount = 0;
                            // Each product and warehouse pair yields one row per stock position,
                            // or one zero row without positions; 3 products, 2 warehouses and one
                            // pair with 2 positions give 7 rows.
                            while (productIterator.hasNext()) {
                                Product product = (Product) productIterator.next();
                                for (Balance warehouse : (ArrayList<Balance>) warehouses) {
                                    // Checked once per pair; on clearing, the writer closes
                                    // without flushing and the message stays empty info.
                                    if (!active) {
                                        spreadsheetWriter.close();
                                        return;
                                    }
                                    long warehouseId = warehouse.id;
                                    long productId = product.id;
                                    Iterator stockIterator = BalancePosition.findByBalanceAndProduct(warehouseId, productId).iterator();
                                    boolean hasStock = false;
                                    while (stockIterator.hasNext()) {
                                        BalancePosition stock = (BalancePosition) stockIterator.next();
                                        spreadsheetWriter.appendRow();
                                        spreadsheetWriter.putLong(productId, userIdField);
                                        spreadsheetWriter.putString(entityTypeField, product.getNumber());
                                        spreadsheetWriter.putString(entityTextField, product.textShort);
                                        spreadsheetWriter.putLong(warehouseId, helpText);
                                        spreadsheetWriter.putString(fileNameLabel, warehouse.number);
                                        spreadsheetWriter.putString(timestampField, warehouse.text);
                                        // The stock is rounded to the decimals the product gives
                                        // for that quantity.
                                        spreadsheetWriter.putNumber(entityIdField, Utility.round(stock.getTotalQuantity(), product.getQuantityDecimals(stock.getTotalQuantity())));
                                        spreadsheetWriter.putString(protocolTextField, product.getQuantityUnit());
                                        rowCount++;
                                        hasStock = true;
                                    }
                                    // products without stock entries are exported with a stock of zero
                                    if (!hasStock) {
                                        spreadsheetWriter.appendRow();
                                        spreadsheetWriter.putLong(productId, userIdField);
                                        spreadsheetWriter.putString(entityTypeField, product.getNumber());
                                        spreadsheetWriter.putString(entityTextField, product.textShort);
                                        spreadsheetWriter.putLong(warehouseId, helpText);
                                        spreadsheetWriter.putString(fileNameLabel, warehouse.number);
                                        spreadsheetWriter.putString(timestampField, warehouse.text);
                                        spreadsheetWriter.putNumber(entityIdField, 0.0);
                                        spreadsheetWriter.putString(protocolTextField, product.getQuantityUnit());
                                        rowCount++;
                                    }
                                }
                            }

                            spreadsheetWriter.writeToOutputStream();
                            spreadsheetWriter.close();
                            FileHelper.updateFileInMediaStore(context, file);

                            message.setInfo();
                            // rowCount counts the rows actually written, including zero rows.
                            message.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(rowCount)));
                            return;
                        }
                        // The count estimate assumes one row per pair, so pairs with several
                        // positions make it lower than the written count (6 rather than 7 in the
                        // example above).
                        int rowCount = products.size() * warehouses.size();
                        message.setInfo();
                        message.setText(context.getString(R.string.txt_exportInfo)
                                .replace("$1", Integer.toString(rowCount))
                                .replace("$2", format(i, null)));
                    } catch (Exception e) {
                        message.setError();
                        if (e.getMessage() != null) {
                            message.setText(e.getMessage());
                        } else {
                            a_2.s(e, message);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds the file name shared by export and import: mode 0 gives fileNameLabel, the interval's
     * long label and a space; mode 1 gives title and a space.
     */
    @Override // app.exchange.AbstractHolder
    public String format(int i, DateIntervalEnum dateIntervalEnum) {
        String str;
        StringBuilder sb = new StringBuilder();
        switch (mode) {
            case 0:
                if (dateIntervalEnum == null) {
                    dateIntervalEnum = DateIntervalEnum.ALL;
                }
                sb.append(this.fileNameLabel);
                sb.append(" ");
                sb.append(dateIntervalEnum.getLongLabel());
                sb.append(" ");
                break;
            default:
                sb.append(this.title);
                sb.append(" ");
                break;
        }
        // The CASHBOX_NAME setting is added via appendSetting; types 1 and 2 then pass through
        // a_2.h with their extension, other types get none, and the result is sanitized.
        str = ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, sb);
        if (i == 1) {
            str = a_2.h(str, ".csv");
        } else if (i == 2) {
            str = a_2.h(str, ".xlsx");
        }
        return FileHelper.sanitizeFileName(str);
    }

    /**
     * Builds a mode 1 (warehouse stock) task; the user becomes payload and books the correction
     * positions on import.
     */
    public ExImportTask(ExImportActivity exImportActivity, User user) {
        this.mode = 1;
        this.activityRef = new WeakReference<>(exImportActivity);
        this.payload = user;
        this.title = exImportActivity.getString(R.string.lbl_warehouseCurrentStock);
        this.warningText = exImportActivity.getString(R.string.helpTxt_exImportWarehouseExport);
        this.helpText = exImportActivity.getString(R.string.lbl_fieldNameWarehouseID);
        this.fileNameLabel = exImportActivity.getString(R.string.lbl_warehouseNumber);
        this.timestampField = exImportActivity.getString(R.string.lbl_fieldNameWarehouse);
        this.userIdField = exImportActivity.getString(R.string.lbl_fieldNameProductID);
        this.entityTypeField = exImportActivity.getString(R.string.lbl_fieldNameProductNumber);
        this.entityTextField = exImportActivity.getString(R.string.lbl_fieldNameProductTextShort);
        this.entityIdField = exImportActivity.getString(R.string.lbl_fieldNameWarehouseCurrentStock);
        this.protocolTextField = exImportActivity.getString(R.string.lbl_fieldNameQuantityUnit);
    }

    // Compares the imported stock with the booked stock and books each difference on a correction receipt.
    @SneakyThrows
    public void importInternal(Context context, User user, SpreadsheetWriter reader, int i, boolean z) {
        try {
            // changedCount counts rows whose stock differs, also when z only counts;
            // missingIdCount counts skipped rows.
            int changedCount = 0;
            int missingIdCount = 0;
            // All rows are processed inside one transaction under dbLock, so concurrent database
            // work waits until the import ends.
            synchronized (CashboxDbHelper.dbLock) {
                CashboxDbHelper.beginTransaction();
                Receipt receipt = null;
                while (reader.nextRow()) {
                    // Stops at the next row once active is cleared; the reader is closed and the
                    // message stays empty info.
                    if (!active) {
                        reader.close();
                        return;
                    }
                    long warehouseId;
                    long productId;
                    double quantity;
                    try {
                        // Missing ids default to -1, and any read failure counts the row as
                        // missing instead of aborting the import.
                        warehouseId = reader.getLong(-1L, helpText);
                        productId = reader.getLong(-1L, userIdField);
                        // Both the file value and the booked sum are rounded to 6 decimals before
                        // Utility.compare.
                        quantity = Utility.round(reader.getDouble(entityIdField), 6);
                    } catch (Exception e) {
                        missingIdCount++;
                        continue;
                    }
                    Balance warehouse = Balance.findById(warehouseId);
                    // An unknown warehouse, or one with id -1, skips the row.
                    if (warehouse == null || warehouse.id == -1L) {
                        missingIdCount++;
                        continue;
                    }
                    Product product = Product.get(productId);
                    long id = product.id;
                    // A product id of -1 is treated as not found.
                    if (id == -1L) {
                        missingIdCount++;
                        continue;
                    }
                    // The booked stock is the sum over all positions of this warehouse and
                    // product; each position is saved while summing.
                    Iterator iterator = BalancePosition.findByBalanceAndProduct(warehouseId, id).iterator();
                    double stockSum = 0.0;
                    while (iterator.hasNext()) {
                        BalancePosition stock = (BalancePosition) iterator.next();
                        stockSum = stock.getTotalQuantity() + stockSum;
                        stock.save();
                    }
                    double currentStock = Utility.round(stockSum, 6);
                    if (Utility.compare(currentStock, quantity) != 0) {
                        if (!z) {
                            if (receipt == null) {
                                // Created lazily, so one receipt (type 13) collects all
                                // differences of an import, and an import without differences
                                // creates none.
                                receipt = Receipt.create(13, "req_ui");
                                receipt.setMemoText(context.getString(R.string.lbl_import) + " " + title);
                            }
                            // The quantity is booked minus file value: stock 10 with file 7 books
                            // 3, and file 12 books -2, both at price 0.0.
                            ReceiptPosition position = receipt.addPosition(context, user, 10, productId, currentStock - quantity, 0.0, false);
                            ReceiptPositionProcedures.setWarehouse(position, warehouseId);
                            String label = context.getString(R.string.lbl_warehouseCurrentStock);
                            DecimalFormat decimalFormat = Utility.decimalFormat;
                            String currentText = Utility.formatNumber(currentStock, product.getQuantityDecimals(currentStock), decimalFormat);
                            // The position text reads as the stock label, the old value, an arrow
                            // and the new value with its unit, such as "10 -> 7 pcs".
                            ReceiptPositionProcedures.setPositionText(position,
                                    label + " " + currentText + " -> "
                                    + Utility.formatNumber(quantity, product.getQuantityDecimals(quantity), decimalFormat) + " " + product.getQuantityUnit(), true);
                        }
                        changedCount++;
                    }
                }
                // The receipt is saved, as PAYED_READONLY, only for a real import with at least
                // one difference.
                if (!z && receipt != null) {
                    receipt.setStatus(ReceiptStatus.PAYED_READONLY);
                    receipt.save();
                }
                CashboxDbHelper.endTransaction(false);
            }
            reader.close();
            message.setInfo();
            // With z, only the difference count and the file name are reported.
            if (z) {
                message.setText(context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(changedCount))
                        .replace("$2", format(i, null)));
            } else {
                message.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(changedCount)));
            }
            // Skipped rows turn the result into an error and append their count after the success
            // text.
            if (missingIdCount > 0) {
                message.setError();
                message.appendText(context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(missingIdCount)));
            }
        } catch (Exception e) {
            // On failure the reader is closed and the transaction ended here too before the error
            // is reported.
            AppLogger.errorException("WarehouseExImport.importInternal: error.", e);
            reader.close();
            CashboxDbHelper.endTransaction(false);
            message.setError();
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                a_2.s(e, message);
            }
        }
    }

    /**
     * Imports the file that format names in directory path; mode 0 only reports its not-supported
     * text as an error, and aktiv is passed on as the count-only flag z.
     */
    @Override // app.exchange.AbstractHolder
    public void update(final String path, final int format, final boolean aktiv) {
        if (mode == 0) {
            this.message.setError();
            this.message.setText(this.warningText);
            return;
        }
        final Context context = activityRef.get();
        this.message.setInfo();
        this.message.setText("");
        if (!this.active || context == null) {
            return;
        }
        SpreadsheetWriter spreadsheetReader;
        try {
            final FileInputStream fileInputStream = new FileInputStream(path + File.separator + this.format(format, (DateIntervalEnum)null));
            // ExcelSpreadsheetWriter and CsvSpreadsheetWriter(3) also read; any type other than 1
            // or 2 returns before reading, leaving the empty info message.
            if (format == 2) {
                spreadsheetReader = new ExcelSpreadsheetWriter();
            }
            else {
                if (format != 1) {
                    return;
                }
                spreadsheetReader = new CsvSpreadsheetWriter(3);
            }
            spreadsheetReader.openForReading(fileInputStream);
            this.importInternal(context, (User) this.payload, spreadsheetReader, format, aktiv);
        }
        catch (FileNotFoundException ex) {
            this.message.setError();
            this.message.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", this.format(format, null)));
        }
        catch (Exception ex2) {
            // Failures opening the file or reader land here; importInternal reports its own
            // exceptions through its catch.
            this.message.setError();
            final StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.txt_importFileReadError).replace("$1", this.format(format, null)));
            sb.append(" ");
            a_2.z(ex2, sb, " ", this.message);
        }
    }
}
