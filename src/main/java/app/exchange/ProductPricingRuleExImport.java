/*
 * Moves pricing rules between the database and a CSV or XLSX file, picked by fileType, whose name
 * comes from a localized label. apply exports: in preview mode it only reports how many rules
 * getInactiveRules returned; otherwise it writes a header row of localized column names, then one
 * row per rule, and registers the file with the media store. update opens the file, picks a reader
 * for the file type and hands it to importInternal. importInternal walks the rows inside a locked
 * database transaction and creates, fetches or inserts one rule per row. Every entry point reports
 * its outcome through state and stops early once active is false.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import aavax.xml.stream.a_2;
import androidx.emoji2.text.CsvSpreadsheetWriter;
import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.db.CashboxDbHelper;
import app.database.DBManager;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.log.AppLogger;
import app.product.ProductPricingRule;
import time.Clock;
import time.DateTime;
import dateformat.DateFormatFactory;
import logging.ExceptionLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ProductPricingRuleExImport extends AbstractHolder {

    /**
     * Held weakly so this holder does not keep the activity alive; update and apply read it once
     * and do nothing if it has been collected.
     */
    public final WeakReference activityRef;

    /**
     * fileName is returned by getKey, and baseFileName is the stem that format extends; both are
     * read from the same string resource.
     */
    public final String fileName;
    public final String baseFileName;
    /**
     * Column names come from localized resources and are used both as export headers and as import
     * lookup keys, so import only applies a column whose header text matches the current labels
     * exactly.
     */
    public final String idFieldName;
    public final String productGroupIdField;
    public final String productIdField;
    public final String customerGroupIdField;
    public final String customerIdField;
    public final String userGroupIdField;
    public final String userIdField;
    public final String keywordsField;
    public final String startDateField;
    public final String endDateField;
    public final String startTimeField;
    public final String endTimeField;
    public final String daysOfWeekField;
    public final String sortIndexField;
    public final String priceLevelField;
    public final String statusField;

    /**
     * Reads every label once, so a live activity is needed at construction; afterwards only the
     * weak reference is kept.
     */
    public ProductPricingRuleExImport(ExImportActivity activity) {
        activityRef = new WeakReference(activity);
        fileName = activity.getString(R.string.lbl_fileName_pricingRules);
        baseFileName = activity.getString(R.string.lbl_fileName_pricingRules);
        idFieldName = activity.getString(R.string.lbl_fieldName_pricingRules_ID);
        productGroupIdField = activity.getString(R.string.lbl_fieldNameProductGroupID);
        productIdField = activity.getString(R.string.lbl_fieldNameProductID);
        customerGroupIdField = activity.getString(R.string.lbl_fieldNameCustomerGroupID);
        customerIdField = activity.getString(R.string.lbl_fieldNameCustomerID);
        userGroupIdField = activity.getString(R.string.lbl_fieldNameUserGroupID);
        userIdField = activity.getString(R.string.lbl_fieldNameUserID);
        keywordsField = activity.getString(R.string.lbl_fieldNameKeywords);
        startDateField = activity.getString(R.string.lbl_fieldName_start_date);
        endDateField = activity.getString(R.string.lbl_fieldName_end_date);
        startTimeField = activity.getString(R.string.lbl_fieldName_start_time);
        endTimeField = activity.getString(R.string.lbl_fieldName_end_time);
        daysOfWeekField = activity.getString(R.string.lbl_fieldNameDaysOfWeek);
        sortIndexField = activity.getString(R.string.lbl_fieldNameSortIndex);
        priceLevelField = activity.getString(R.string.lbl_fieldName_pricelevel);
        statusField = activity.getString(R.string.lbl_fieldNameStatus);
    }

    @Override
    public String getKey() {
        // The key is the label-based stem, without any extension or sanitizing.
        return fileName;
    }

    @Override
    public String format(int fileType, DateIntervalEnum interval) {
        String fileName = baseFileName;
        // file type 1 is CSV, 2 is XLSX
        if (fileType == 1) {
            fileName = a_2.h(fileName, ".csv");
        } else if (fileType == 2) {
            fileName = a_2.h(fileName, ".xlsx");
        }
        return FileHelper.sanitizeFileName(fileName);
    }

    @Override
    public void update(String destPath, int fileType, boolean isUpdatePreview) {
        // State is reset to info with empty text before the active and context checks, so a
        // cancelled or orphaned call leaves a blank message rather than a stale one.
        final Context context = (Context) activityRef.get();
        state.setInfo();
        state.setText("");
        if (!active || context == null) {
            return;
        }
        // The source is destPath, a separator, then format(fileType), so import looks for the same
        // name that apply writes.
        String sourceFullFileName = a_2.n(destPath).append(File.separator).append(format(fileType, null)).toString();
        AppLogger.warn("ProductPricingRulesExImport.importFileData: import data from file '" + sourceFullFileName + "'.");
        // The stream is closed by try-with-resources; importInternal catches its own exceptions,
        // so the catches below mostly see failures in opening the file or setting up the reader.
        try (FileInputStream fis = new FileInputStream(sourceFullFileName)) {
            SpreadsheetWriter writer = null;
            if (fileType == 2) {
                writer = new ExcelSpreadsheetWriter();
            } else if (fileType == 1) {
                // Uses the same constructor argument 3 as export, so reading and writing CSV share
                // one configuration.
                writer = new CsvSpreadsheetWriter(3);
            } else {
                // Unsupported types log and return with state still info and empty text; no error
                // is shown.
                AppLogger.error("ProductPricingExImport.importFileData: unsupported file type " + ExceptionLogger.fileTypeName(fileType));
                return;
            }
            writer.openForReading(fis);
            importInternal(context, writer, fileType, isUpdatePreview);
        } catch (FileNotFoundException e) {
            ExceptionLogger.logWithArgs("ProductPricingExImport.importFileData: could not find file '", sourceFullFileName, "'.");
            state.setError();
            // The "$1" placeholder gets the formatted file name, not the full path that was
            // logged.
            state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", format(fileType, null)));
            return;
        } catch (Exception e) {
            AppLogger.wtfException("ProductPricingExImport.importFileData: failed.", e);
            state.setError();
            StringBuilder message = new StringBuilder();
            // The read-error text plus a space is passed with the exception and state to a_2.z,
            // which sets the final message.
            a_2.z(e, message.append(context.getString(R.string.txt_importFileReadError).replace("$1", format(fileType, null))).append(" "), " ", state);
        }
    }

    @Override
    public void apply(String destPath, int fileType, DateIntervalEnum filterOption, boolean isExportPreview) {
        final Context context = (Context) activityRef.get();
        state.setInfo();
        state.setText("");
        if (!active || context == null) {
            return;
        }
        try {
            List<ProductPricingRule> inactiveRules = ProductPricingRule.getInactiveRules();
            if (isExportPreview) {
                state.setInfo();
                state.setText(context.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(inactiveRules.size()))
                        .replace("$2", format(fileType, null)));
                return;
            }
            // Opened with append false, so an existing export of the same name is overwritten.
            File destFile = new File(destPath + File.separator + format(fileType, null));
            FileOutputStream fileOutputStream = new FileOutputStream(destFile, false);
            SpreadsheetWriter spreadsheetWriter = null;
            if (fileType == 2) {
                ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                spreadsheetWriter = excelWriter;
                // XLSX output starts from the bundled raw template resource rather than an empty
                // workbook.
                excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
            } else if (fileType == 1) {
                CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                spreadsheetWriter = csvWriter;
                csvWriter.M(null, fileOutputStream);
            } else {
                AppLogger.wtf("ProductPricingRuleExImport.exportData: unsupported file type " + ExceptionLogger.fileTypeName(fileType));
                return;
            }
            // This list fixes the column order in the file; import looks columns up by header
            // name, so the order does not matter when reading.
            ArrayList hdr = new ArrayList();
            hdr.add(idFieldName);
            hdr.add(productGroupIdField);
            hdr.add(productIdField);
            hdr.add(customerGroupIdField);
            hdr.add(customerIdField);
            hdr.add(userGroupIdField);
            hdr.add(userIdField);
            hdr.add(keywordsField);
            hdr.add(startDateField);
            hdr.add(endDateField);
            hdr.add(startTimeField);
            hdr.add(endTimeField);
            hdr.add(daysOfWeekField);
            hdr.add(sortIndexField);
            hdr.add(priceLevelField);
            hdr.add(statusField);
            spreadsheetWriter.setHeaders(hdr);
            for (ProductPricingRule rule : inactiveRules) {
                // A cancellation here returns before writeToOutputStream and before the success
                // message, so the rows appended so far are not written out by this call.
                if (!active) {
                    return;
                }

                spreadsheetWriter.appendRow();
                // putLong and putInt take the value first and the column name second, while
                // putString takes the name first.
                spreadsheetWriter.putLong(rule.id, idFieldName);
                // ID lists are flattened by joinIds, and import reads them back with the matching
                // parse method for each column.
                spreadsheetWriter.putString(productGroupIdField, ProductPricingRule.joinIds(rule.productGroups));
                spreadsheetWriter.putString(productIdField, ProductPricingRule.joinIds(rule.products));
                spreadsheetWriter.putString(customerGroupIdField, ProductPricingRule.joinIds(rule.customerGroups));
                spreadsheetWriter.putString(customerIdField, ProductPricingRule.joinIds(rule.customers));
                spreadsheetWriter.putString(userGroupIdField, ProductPricingRule.joinIds(rule.userGroups));
                spreadsheetWriter.putString(userIdField, ProductPricingRule.joinIds(rule.users));

                spreadsheetWriter.putString(keywordsField, rule.keywords);
                // Date cells are filled only when hasDateRange is set; on import, a pair of empty
                // date cells leaves the rule's range unchanged.
                if (rule.hasDateRange) {
                    spreadsheetWriter.putString(startDateField, rule.startDate.format(Utility.dateFormatter));
                    spreadsheetWriter.putString(endDateField, rule.endDate.format(Utility.dateFormatter));
                }
                if (rule.hasTimeRange) {
                    // Times use the 24-hour "HH:mm" pattern, the same one importInternal parses
                    // with.
                    spreadsheetWriter.putString(startTimeField, DateFormatFactory.create("HH:mm").format(rule.startTime));
                    spreadsheetWriter.putString(endTimeField, DateFormatFactory.create("HH:mm").format(rule.endTime));
                }
                spreadsheetWriter.putString(daysOfWeekField, rule.daysToString());
                spreadsheetWriter.putInt(rule.sortIndex, sortIndexField);
                spreadsheetWriter.putInt(rule.priceLevel, priceLevelField);
                // Status is stored as its numeric code, which import maps back through
                // ItemStatus.fromCode.
                spreadsheetWriter.putInt(rule.status.code, statusField);
            }

            spreadsheetWriter.writeToOutputStream();
            spreadsheetWriter.close();
            // Called only after the writer is flushed and closed, so the media store sees the
            // finished file.
            FileHelper.updateFileInMediaStore(context.getApplicationContext(), destFile);

            state.setInfo();
            // The count reported is the size of the whole list, matching the number of rows
            // written when no cancellation occurred.
            state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(inactiveRules.size())));
        } catch (Exception e) {
            // Uses the exception message when there is one; otherwise a_2.s fills state from the
            // exception.
            state.setError();
            if (e.getMessage() != null) {
                state.setText(e.getMessage());
            } else {
                a_2.s(e, state);
            }
        }
    }

    /**
     * The lock is held and a transaction kept open across all rows, and commit comes only after
     * the loop, so an exception on any row skips the commit for the whole file.
     */
    public void importInternal(final Context context, SpreadsheetWriter reader, int fileType, boolean isUpdatePreview) {
        try {
            int updatedRowCount = 0;
            int invalidRowCount = 0;
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                while (reader.nextRow()) {
                    if (!active) {
                        return;
                    }
                    // Preview counts rows without reading any cell or touching the database.
                    if (isUpdatePreview) {
                        updatedRowCount++;
                        continue;
                    }
                    String idStr = "";
                    // A missing ID column or a blank cell counts the row as invalid and skips it.
                    if (reader.hasHeader(idFieldName)) {
                        idStr = reader.getString(idFieldName, "");
                    }
                    if (idStr.trim().isEmpty()) {
                        invalidRowCount++;
                        continue;
                    }

                    ProductPricingRule pricingRule;

                    // "*" creates a new rule, any other value is the ID of the rule to update
                    if (idStr.equals("*")) {
                        pricingRule = ProductPricingRule.create();
                    } else {
                        // Non-numeric text becomes -1 via parseLongOrDefault, which isValidId then
                        // rejects, so the row counts as invalid.
                        long id = Utility.parseLongOrDefault(-1L, idStr);
                        if (!DBManager.isValidId(id)) {
                            invalidRowCount++;
                            continue;
                        }

                        pricingRule = ProductPricingRule.findById(id);
                        // findById signals "not found" with id -1; the rule is then created under
                        // the file's ID through insertRule with argument 10, so that ID is kept
                        // rather than a new one being assigned.
                        if (pricingRule.id == -1) {
                            pricingRule = ProductPricingRule.insertRule(10, id);
                        }
                    }
                    // Each column is applied only if its header exists, so omitted columns keep
                    // the rule's current values; a present but empty cell is passed to the parser
                    // as "".
                    if (reader.hasHeader(productGroupIdField)) {
                        List values = ProductPricingRule.parseProductGroupList(reader.getString(productGroupIdField, ""));
                        pricingRule.setProductGroups(values);
                    }
                    if (reader.hasHeader(productIdField)) {
                        List values = ProductPricingRule.parseProductList(reader.getString(productIdField, ""));
                        pricingRule.setProducts(values);
                    }
                    if (reader.hasHeader(userGroupIdField)) {
                        List values = ProductPricingRule.parseUserGroupList(reader.getString(userGroupIdField, ""));
                        pricingRule.setUserGroups(values);
                    }
                    if (reader.hasHeader(userIdField)) {
                        List values = ProductPricingRule.parseUserList(reader.getString(userIdField, ""));
                        pricingRule.setUsers(values);
                    }
                    if (reader.hasHeader(customerGroupIdField)) {
                        List values = ProductPricingRule.parseCustomerGroupList(reader.getString(customerGroupIdField, ""));
                        pricingRule.setCustomerGroups(values);
                    }
                    if (reader.hasHeader(customerIdField)) {
                        List values = ProductPricingRule.parseCustomerList(reader.getString(customerIdField, ""));
                        pricingRule.setCustomers(values);
                    }
                    if (reader.hasHeader(keywordsField)) {
                        String strval = reader.getString(keywordsField, "");
                        pricingRule.setKeywords(strval);
                    }
                    // Both date headers must exist. An empty start falls back to DateTime(0L) and
                    // an empty end to DateTime(9999, DEFAULT_CLOCK). For example, start "" with a
                    // set end gives a range from DateTime(0L) to the parsed end, and two empty
                    // cells make no change.
                    if (reader.hasHeader(startDateField) && reader.hasHeader(endDateField)) {
                        String startDateStr = reader.getString(startDateField, "");
                        String endDateStr = reader.getString(endDateField, "");
                        DateTime startDate = new DateTime(0L);
                        if (startDateStr.length() > 0) {
                            startDate = Utility.dateFormatter.parse(startDateStr);
                        }
                        DateTime endDate = new DateTime(9999, Clock.DEFAULT_CLOCK);
                        if (endDateStr.length() > 0) {
                            endDate = Utility.dateFormatter.parse(endDateStr);
                        }
                        if (startDateStr.length() > 0 || endDateStr.length() > 0) {
                            pricingRule.setDateRange(startDate, endDate);
                        }
                    }
                    if (reader.hasHeader(startTimeField) && reader.hasHeader(endTimeField)) {
                        String startTimeStr = reader.getString(startTimeField, "");
                        String endTimeStr = reader.getString(endTimeField, "");
                        // Both times must be non-empty; a single start or end time is ignored
                        // rather than defaulted.
                        if (startTimeStr.length() > 0 && endTimeStr.length() > 0) {
                            pricingRule.setTimeRange(DateFormatFactory.create("HH:mm").parse(startTimeStr),
                                    DateFormatFactory.create("HH:mm").parse(endTimeStr));
                        }
                    }
                    if (reader.hasHeader(daysOfWeekField)) {
                        String daysStr = reader.getString(daysOfWeekField, "");
                        pricingRule.setDays(ProductPricingRule.parseDays(daysStr));
                    }
                    if (reader.hasHeader(priceLevelField)) {
                        // 1 is the fallback passed to getInt for this column, and the status and
                        // sort index reads use the same fallback.
                        int intval = reader.getInt(priceLevelField, 1);
                        pricingRule.setPriceLevel(intval);
                    }
                    if (reader.hasHeader(statusField)) {
                        int intval = reader.getInt(statusField, 1);
                        ItemStatus status = ItemStatus.fromCode(intval);
                        // Status is assigned directly instead of through a setter, and save is
                        // called only when the code maps to a different status.
                        if (status != pricingRule.status) {
                            pricingRule.status = status;
                            pricingRule.save();
                        }
                    }
                    if (reader.hasHeader(sortIndexField)) {
                        int intval = reader.getInt(sortIndexField, 1);
                        pricingRule.setSortIndex(intval);
                    }
                    updatedRowCount++;
                }
                CashboxDbHelper.commitTransaction(false);
            }
            // The reader is closed after the lock is released and the transaction committed.
            reader.close();
            state.setInfo();
            // In preview the count is every data row read, and the message names the file; after a
            // real import it counts only the rows that were applied.
            if (isUpdatePreview) {
                state.setText(context.getString(R.string.txt_importInfo)
                        .replace("$1", Integer.toString(updatedRowCount))
                        .replace("$2", format(fileType, null)));
            } else {
                state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(updatedRowCount)));
            }
            // Invalid rows turn state into an error and append their count to whichever message
            // was set, even though the valid rows were committed.
            if (invalidRowCount > 0) {
                state.setError();
                state.setText(state.text + " " + context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidRowCount)));
            }
        } catch (Exception e) {
            // Same reporting as in apply: the exception message if present, otherwise a_2.s.
            AppLogger.errorException("ProductPricingRulesExImport.importInternal: failed.", e);
            state.setError();
            if (e.getMessage() != null) {
                state.setText(e.getMessage());
            } else {
                a_2.s(e, state);
            }
        }
    }

}
