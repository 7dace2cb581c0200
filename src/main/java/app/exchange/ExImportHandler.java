/*
 * Exports and imports three record types (customer groups, product groups and time record tasks)
 * as CSV or xlsx spreadsheets, and the kind field picks the type. A constructor fills the
 * header-name fields from string resources. What each field means changes with the kind, so one
 * field can name a different column for each type. apply writes a whole table to a file in a
 * directory, or in preview mode only reports a count. update opens the same file name for reading
 * and hands a reader to the import method for the kind. Each import runs inside a database
 * transaction while holding CashboxDbHelper.lock, matches rows to records by the ID column, and
 * reports counts and row problems through the inherited state.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import androidx.emoji2.text.CsvSpreadsheetWriter;

import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.cashbox.data.ProtocolEntry;
import app.customer.CustomerGroup;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.group.TimeRecordTask;
import app.log.AppLogger;
import app.database.DBManager;
import app.network.CommonUtils;
import app.product.ProductGroup;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import aavax.xml.stream.a_2;
import logging.ExceptionLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * In apply and update, kind 0 selects the customer-group branch, 1 the product-group branch and
 * any other value the time-record-task branch. getKey and format return the same thing for every
 * kind. Every export and import loop checks the inherited active flag before each row and stops
 * early once it is cleared.
 */
public final class ExImportHandler extends AbstractHolder {
    /**
     * This header names a different column for each kind: the display mode for customer groups,
     * the parent group ID for product groups and the cashboxes list for time record tasks. Export
     * and import both use it this way, so a change must be made in the constructor and in both
     * paths together.
     */
    public final String optionalField;
    public final String sortIndexField;
    /**
     * Held weakly, and fetched again by every export and import. Each of them does nothing when
     * the reference has been cleared.
     */
    public final WeakReference contextRef;
    /**
     * Fixed at construction. In the first constructor only kind 1 loads product-group labels, and
     * any other value loads customer-group labels. The second constructor always sets 2.
     */
    public final int kind;
    public final String cashboxesField;
    public final String discountField;
    /**
     * Display title, also returned as the key by getKey.
     */
    public final String title;
    public final String statusField;
    /**
     * Names the display settings column for customer groups, the display mode column for product
     * groups and the status column for time record tasks.
     */
    public final String displayModeField;
    public final String idField;
    /**
     * Base file name without an extension. format derives the real name from it, so export and
     * import agree on one file per record type and format.
     */
    public final String fileName;
    public final String backgroundColorField;
    public final String textField;
    public final String textColorField;

    /**
     * Loads every header name from resources for the chosen record type. Both branches share the
     * background colour, text colour, sort index, status, discount and cashboxes labels. They
     * differ in title, file name, ID and text labels, and in what optionalField and
     * displayModeField name.
     */
    public ExImportHandler(android.content.Context activity, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: {
                contextRef = new WeakReference(activity);
                title = activity.getString(R.string.lbl_productGroups);
                fileName = activity.getString(R.string.lbl_fileNameProductGroups);
                idField = activity.getString(R.string.lbl_fieldNameProductGroupID);
                textField = activity.getString(R.string.lbl_fieldNameProductGroupText);
                backgroundColorField = activity.getString(R.string.lbl_fieldNameBackgroundColor);
                textColorField = activity.getString(R.string.lbl_fieldNameTextColor);
                sortIndexField = activity.getString(R.string.lbl_fieldNameSortIndex);
                statusField = activity.getString(R.string.lbl_fieldNameStatus);
                discountField = activity.getString(R.string.lbl_fieldNameDiscountID);
                // For product groups the optional column holds the parent group ID. The export
                // writes it empty when the group has no parent.
                optionalField = activity.getString(R.string.lbl_fieldNameProductGroupParentID);
                displayModeField = activity.getString(R.string.lbl_fieldNameDisplayMode);
                cashboxesField = activity.getString(R.string.lbl_fieldNameCashboxes);
                break;
            }

            default: {
                contextRef = new WeakReference(activity);
                title = activity.getString(R.string.lbl_customerGroups);
                fileName = activity.getString(R.string.lbl_fileNameCustomerGroups);
                idField = activity.getString(R.string.lbl_fieldNameCustomerGroupID);
                textField = activity.getString(R.string.lbl_fieldNameCustomerGroupText);
                backgroundColorField = activity.getString(R.string.lbl_fieldNameBackgroundColor);
                textColorField = activity.getString(R.string.lbl_fieldNameTextColor);
                sortIndexField = activity.getString(R.string.lbl_fieldNameSortIndex);
                statusField = activity.getString(R.string.lbl_fieldNameStatus);
                discountField = activity.getString(R.string.lbl_fieldNameDiscountID);
                // Customer groups shift the labels: optionalField carries the display mode label
                // and displayModeField the display settings label. The customer export and import
                // read and write them under exactly this pairing.
                optionalField = activity.getString(R.string.lbl_fieldNameDisplayMode);
                displayModeField = activity.getString(R.string.lbl_fieldNameDisplaySettings);
                cashboxesField = activity.getString(R.string.lbl_fieldNameCashboxes);
                break;
            }

        }
    }

    /**
     * Builds the file name from fileName. Format 1 passes ".csv" and format 2 passes ".xlsx" to
     * a_2.h, any other value keeps the bare name, and FileHelper.sanitizeFileName produces the
     * result. All three branches are identical, so a change here affects every kind and both the
     * export target and the import source.
     */
    @Override
    public final String format(int format, DateIntervalEnum dateIntervalEnum) {
        switch (kind) {
            case 0: {
                String file = fileName;
                if (format == 1) {
                    file = a_2.h(file, ".csv");
                } else if (format == 2) {
                    file = a_2.h(file, ".xlsx");
                }
                return FileHelper.sanitizeFileName(file);
            }

            case 1: {
                String file = fileName;
                if (format == 1) {
                    file = a_2.h(file, ".csv");
                } else if (format == 2) {
                    file = a_2.h(file, ".xlsx");
                }
                return FileHelper.sanitizeFileName(file);
            }

            default: {
                String file = fileName;
                if (format == 1) {
                    file = a_2.h(file, ".csv");
                } else if (format == 2) {
                    file = a_2.h(file, ".xlsx");
                }
                return FileHelper.sanitizeFileName(file);
            }
        }
    }

    /**
     * Exports the records for the current kind to directoryPath in format fileKind (1 CSV, 2
     * xlsx). With isPreview set it only loads the records and shows their count and the target
     * file name. Otherwise it writes a header row and one row per record, then calls
     * writeToOutputStream and close, passes the file to FileHelper.updateFileInMediaStore and
     * shows a success message with the count. Any exception sets the state to error.
     */
    @Override
    public final void apply(String directoryPath, int fileKind, DateIntervalEnum currentInterval, boolean isPreview) {
        switch (kind) {
            case 0: {
                String fieldDisplayMode = displayModeField;
                String fieldParentId = optionalField;
                String fieldDiscountId = discountField;
                String fieldSortIndex = sortIndexField;
                String fieldStatus = statusField;
                String fieldTextColor = textColorField;
                String fieldBgColor = backgroundColorField;
                String fieldText = textField;
                String fieldId = idField;
                // The activity may be gone by now. In that case the check below skips the export
                // and leaves the state as info with empty text.
                android.content.Context context = (Context) contextRef.get();
                // The state is reset to info with empty text first, so an inactive handler or a
                // lost context leaves no stale message behind.
                state.setInfo();
                state.setText("");
                if (active && context != null) {
                    try {
                        // The records are loaded before the preview check, so the preview count is
                        // the number of rows a real export would write.
                        java.util.ArrayList<CustomerGroup> groups = CustomerGroup.getAll(false);
                        if (isPreview) {
                            state.setInfo();
                            // In txt_exportInfo, $1 is replaced by the record count and $2 by the
                            // name format builds for fileKind. For example, 12 groups put "12" in
                            // place of $1.
                            state.setText(context.getString(R.string.txt_exportInfo)
                                    .replace("$1", Integer.toString(groups.size()))
                                    .replace("$2", format(fileKind, null)));
                            return;
                        }

                        // Joins directoryPath and the formatted name with the platform separator.
                        // update builds the same path, so an exported file can be imported again
                        // without renaming.
                        File outputFile = new File(directoryPath + File.separator + format(fileKind, null));
                        // Opened with append set to false, so an existing file of that name is
                        // written from the start.
                        java.io.FileOutputStream fileOut = new FileOutputStream(outputFile, false);
                        final SpreadsheetWriter writer;
                        // xlsx output starts from the raw excel_template resource, and CSV uses
                        // CsvSpreadsheetWriter(3). Any other format is logged through
                        // AppLogger.wtf and the export ends without writing rows.
                        if (fileKind == 2) {
                            ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                            writer = excelWriter;
                            excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), fileOut);
                        } else if (fileKind == 1) {
                            CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                            writer = csvWriter;
                            csvWriter.M(null, fileOut);
                        } else {
                            AppLogger.wtf("CustomerGroupExImport.exportData: unsupported file type " + ExceptionLogger.fileTypeName(fileKind));
                            return;
                        }

                        // The order of this list fixes the column order in the file. The cashboxes
                        // column is present only when LicenseManager reports feature 4.
                        java.util.ArrayList headers = new java.util.ArrayList();
                        headers.add(fieldId);
                        headers.add(fieldText);
                        headers.add(fieldBgColor);
                        headers.add(fieldTextColor);
                        headers.add(fieldStatus);
                        headers.add(fieldSortIndex);
                        headers.add(fieldDiscountId);
                        headers.add(fieldParentId);
                        headers.add(fieldDisplayMode);
                        if (LicenseManager.hasLicensedFeature(4)) {
                            headers.add(cashboxesField);
                        }
                        writer.setHeaders(headers);

                        // active is re-checked before every row. Once it is cleared, the writer is
                        // closed and the method returns without calling writeToOutputStream,
                        // without the media store call and without a success message.
                        for (CustomerGroup group : groups) {
                            if (!active) {
                                writer.close();
                                return;
                            }
                            // appendRow starts a new row, and the put calls fill its cells by
                            // header name. putLong and putInt take the value first and the header
                            // second, while putString takes the header first.
                            writer.appendRow();
                            writer.putLong(group.id, fieldId);
                            writer.putString(fieldText, group.getText());
                            writer.putString(fieldBgColor, group.bgColor);
                            writer.putString(fieldTextColor, group.textColor);
                            writer.putInt(group.sortIndex, fieldSortIndex);
                            writer.putInt(group.getStatus().code, fieldStatus);
                            // A discount ID of -1 means no discount, so that cell is not written
                            // for the row rather than being written as -1.
                            if (group.discountId != -1L) {
                                writer.putLong(group.discountId, fieldDiscountId);
                            }
                            // fieldParentId holds optionalField, which for customer groups is the
                            // display mode label, so displayMode lands in the display mode column.
                            // fieldDisplayMode likewise carries the display settings label.
                            writer.putInt(group.displayMode, fieldParentId);
                            writer.putString(fieldDisplayMode, group.displaySettings);
                            writer.putString(cashboxesField, group.cashboxes);
                        }

                        // Rows reach the output stream only here, after the loop. The writer is
                        // then closed and the finished file is passed to
                        // FileHelper.updateFileInMediaStore.
                        writer.writeToOutputStream();
                        writer.close();
                        FileHelper.updateFileInMediaStore(context, outputFile);
                        state.setInfo();
                        state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(groups.size())));
                    } catch (Exception exception) {
                        state.setError();
                        if (exception.getMessage() != null) {
                            state.setText(exception.getMessage());
                        } else {
                            a_2.s(exception, state);
                        }
                    }
                }
                break;
            }

            // Product-group export follows the same flow as the customer branch. It adds an
            // optional display mode column and writes blank cells for a missing discount or
            // parent.
            case 1: {
                String fieldSortIndex = sortIndexField;
                String fieldStatus = statusField;
                String fieldTextColor = textColorField;
                String fieldBgColor = backgroundColorField;
                String fieldText = textField;
                String fieldId = idField;
                String fieldParentId = optionalField;
                String fieldDiscountId = discountField;
                android.content.Context context = (Context) contextRef.get();
                state.setInfo();
                state.setText("");
                if (active && context != null) {
                    try {
                        java.util.List groups = ProductGroup.getAll();
                        if (isPreview) {
                            state.setInfo();
                            state.setText(context.getString(R.string.txt_exportInfo)
                                    .replace("$1", Integer.toString(groups.size()))
                                    .replace("$2", format(fileKind, null)));
                            return;
                        }

                        File outputFile = new File(directoryPath + File.separator + format(fileKind, null));
                        java.io.FileOutputStream fileOut = new FileOutputStream(outputFile, false);
                        final SpreadsheetWriter writer;
                        if (fileKind == 2) {
                            ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                            writer = excelWriter;
                            excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), fileOut);
                        } else if (fileKind == 1) {
                            CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                            writer = csvWriter;
                            csvWriter.M(null, fileOut);
                        } else {
                            AppLogger.wtf("ProductGroupExImport.exportData: unsupported file type " + ExceptionLogger.fileTypeName(fileKind));
                            return;
                        }

                        java.util.ArrayList headers = new java.util.ArrayList();
                        headers.add(fieldId);
                        headers.add(fieldText);
                        headers.add(fieldBgColor);
                        headers.add(fieldTextColor);
                        headers.add(fieldStatus);
                        headers.add(fieldSortIndex);
                        headers.add(fieldDiscountId);
                        headers.add(fieldParentId);
                        // The display mode column is added only when
                        // LicenseManager.getLicensedCount() returns exactly 2. Cashboxes depends
                        // on feature 4 as in the other branches.
                        if (LicenseManager.getLicensedCount() == 2) {
                            headers.add(displayModeField);
                        }
                        if (LicenseManager.hasLicensedFeature(4)) {
                            headers.add(cashboxesField);
                        }
                        writer.setHeaders(headers);

                        for (Object groupObj : groups) {
                            if (!active) {
                                writer.close();
                                return;
                            }
                            // ProductGroup.getAll returns an untyped list, so each element is cast
                            // here.
                            ProductGroup group = (ProductGroup) groupObj;
                            writer.appendRow();
                            writer.putLong(group.id, fieldId);
                            writer.putString(fieldText, group.getText());
                            writer.putString(fieldBgColor, group.bgColorHex);
                            writer.putString(fieldTextColor, group.textColorHex);
                            writer.putInt(group.sortIndex, fieldSortIndex);
                            writer.putInt(group.getStatus().code, fieldStatus);
                            // Unlike the customer branch, a discount of -1 and a parent of -1 are
                            // both written as empty strings, so the cell exists but is blank. The
                            // import passes -1 as the default to getLong for both columns.
                            if (group.discountId != -1L) {
                                writer.putLong(group.discountId, fieldDiscountId);
                            } else {
                                writer.putString(fieldDiscountId, "");
                            }
                            if (group.parentId != -1L) {
                                writer.putLong(group.parentId, fieldParentId);
                            } else {
                                writer.putString(fieldParentId, "");
                            }
                            writer.putInt(group.displayMode, displayModeField);
                            writer.putString(cashboxesField, group.cashboxes);
                        }

                        writer.writeToOutputStream();
                        writer.close();
                        // The application context is passed to the media store call here, whereas
                        // the other two branches pass the context taken from contextRef.
                        FileHelper.updateFileInMediaStore(context.getApplicationContext(), outputFile);
                        state.setInfo();
                        state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(groups.size())));
                    } catch (Exception exception) {
                        state.setError();
                        if (exception.getMessage() != null) {
                            state.setText(exception.getMessage());
                        } else {
                            a_2.s(exception, state);
                        }
                    }
                }
                break;
            }

            default: {
                // Time-record-task export. The locals rename the shared fields to the task columns
                // set by the second constructor; for example, cashboxesField holds the sort index
                // label and displayModeField the status label, while optionalField names the
                // cashboxes column.
                String fieldSortIndex = cashboxesField;
                String fieldStatus = displayModeField;
                String fieldBgColor = discountField;
                String fieldImagePath = statusField;
                String fieldIsWorkTime = sortIndexField;
                String fieldIsVisible = textColorField;
                String fieldNumber = backgroundColorField;
                String fieldText = textField;
                String fieldId = idField;
                android.content.Context context = (Context) contextRef.get();
                state.setInfo();
                state.setText("");
                if (active && context != null) {
                    try {
                        // Only the tasks returned by TimeRecordTask.getActive are exported and
                        // counted.
                        java.util.ArrayList<TimeRecordTask> tasks = TimeRecordTask.getActive();
                        if (isPreview) {
                            state.setInfo();
                            state.setText(context.getString(R.string.txt_exportInfo)
                                    .replace("$1", Integer.toString(tasks.size()))
                                    .replace("$2", format(fileKind, null)));
                            return;
                        }

                        File outputFile = new File(directoryPath + File.separator + format(fileKind, null));
                        java.io.FileOutputStream fileOut = new FileOutputStream(outputFile, false);
                        final SpreadsheetWriter writer;
                        if (fileKind == 2) {
                            ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                            writer = excelWriter;
                            excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), fileOut);
                        } else if (fileKind == 1) {
                            CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                            writer = csvWriter;
                            csvWriter.M(null, fileOut);
                        } else {
                            AppLogger.wtf("TimeRecordTaskExImport.exportData: unsupported file type " + ExceptionLogger.fileTypeName(fileKind));
                            return;
                        }

                        // Column order: ID, text, number, visible, work time, image path,
                        // background colour, status and sort index, then cashboxes when feature 4
                        // is licensed.
                        java.util.ArrayList headers = new java.util.ArrayList();
                        headers.add(fieldId);
                        headers.add(fieldText);
                        headers.add(fieldNumber);
                        headers.add(fieldIsVisible);
                        headers.add(fieldIsWorkTime);
                        headers.add(fieldImagePath);
                        headers.add(fieldBgColor);
                        headers.add(fieldStatus);
                        headers.add(fieldSortIndex);
                        if (LicenseManager.hasLicensedFeature(4)) {
                            headers.add(optionalField);
                        }
                        writer.setHeaders(headers);

                        for (TimeRecordTask task : tasks) {
                            if (!active) {
                                writer.close();
                                return;
                            }
                            writer.appendRow();
                            writer.putLong(task.id, fieldId);
                            writer.putString(fieldText, task.name);
                            writer.putString(fieldNumber, task.taskNumber);
                            // The visible and work time flags are written as labels from
                            // Utility.yesNoLabel. The task import turns them back into booleans
                            // with Utility.isYes.
                            writer.putString(fieldIsVisible, Utility.yesNoLabel(task.visible));
                            writer.putString(fieldIsWorkTime, Utility.yesNoLabel(task.worktime));
                            writer.putString(fieldImagePath, task.getImagePath());
                            // A null background colour becomes an empty string before it is
                            // written.
                            String bgColor = task.bgColor;
                            if (bgColor == null) {
                                bgColor = "";
                            }
                            writer.putString(fieldBgColor, bgColor);
                            writer.putInt(task.status.code, fieldStatus);
                            writer.putInt(task.sortIndex, fieldSortIndex);
                            // For tasks, optionalField names the cashboxes column.
                            writer.putString(optionalField, task.cashboxes);
                        }

                        writer.writeToOutputStream();
                        writer.close();
                        FileHelper.updateFileInMediaStore(context, outputFile);
                        state.setInfo();
                        state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(tasks.size())));
                    } catch (Exception exception) {
                        state.setError();
                        if (exception.getMessage() != null) {
                            state.setText(exception.getMessage());
                        } else {
                            a_2.s(exception, state);
                        }
                    }
                }
                break;
            }

        }
    }

    /**
     * Returns the title loaded by the constructor, and the three branches are the same.
     */
    @Override
    public final String getKey() {
        switch (kind) {
            case 0: {
                return title;
            }

            case 1: {
                return title;
            }

            default: {
                return title;
            }

        }
    }

    /**
     * Imports the file that apply would write for this kind and format. It opens dirPath joined
     * with the formatted name, picks an xlsx or CSV reader for fType 2 or 1, opens it for reading
     * and passes it to the kind's import method. The boolean parameter becomes that method's
     * preview flag, so true only counts rows. A missing file shows txt_importFileNotFoundError
     * with the file name. Any other failure builds txt_importFileReadError text and passes it with
     * the exception and the state to a_2.z.
     */
    @Override
    public final void update(String dirPath, int fType, boolean forRename) {
        switch (kind) {
            case 0: {
                android.content.Context context = (Context) contextRef.get();
                state.setInfo();
                state.setText("");
                if (active && context != null) {
                    try {
                        SpreadsheetWriter writer;
                        // The input stream is opened before the format check, so a missing file is
                        // reported as not found even when fType is not 1 or 2.
                        java.io.FileInputStream fileIn = new FileInputStream(dirPath + File.separator + format(fType, null));
                        if (fType == 2) {
                            writer = new ExcelSpreadsheetWriter();
                        } else if (fType == 1) {
                            writer = new CsvSpreadsheetWriter(3);
                        } else {
                            // An unsupported format returns here without a message, leaving the
                            // info state with empty text. Only the task branch logs it.
                            return;
                        }
                        // SpreadsheetWriter also serves as the reader. openForReading is called
                        // before the import method starts calling nextRow.
                        writer.openForReading(fileIn);
                        importCustomerGroups(context, writer, fType, forRename);
                    } catch (FileNotFoundException e) {
                        state.setError();
                        state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", format(fType, null)));
                    } catch (Exception exception) {
                        state.setError();
                        a_2.z(exception,
                                new StringBuilder()
                                        .append(context.getString(R.string.txt_importFileReadError)
                                                .replace("$1", format(fType, null))).append(" "), " ", state);
                    }
                }
                break;
            }

            case 1: {
                android.content.Context context = (Context) contextRef.get();
                state.setInfo();
                state.setText("");
                if (active && context != null) {
                    try {
                        SpreadsheetWriter writer;
                        java.io.FileInputStream fileIn = new FileInputStream(dirPath + File.separator + format(fType, null));
                        if (fType == 2) {
                            writer = new ExcelSpreadsheetWriter();
                        } else if (fType == 1) {
                            writer = new CsvSpreadsheetWriter(3);
                        } else {
                            return;
                        }
                        writer.openForReading(fileIn);
                        importProductGroups(context, writer, fType, forRename);
                    } catch (FileNotFoundException e) {
                        state.setError();
                        state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", format(fType, null)));
                    } catch (Exception exception) {
                        state.setError();
                        a_2.z(exception,
                                new StringBuilder()
                                        .append(context.getString(R.string.txt_importFileReadError)
                                                .replace("$1", format(fType, null))).append(" "), " ", state);
                    }
                }
                break;
            }

            // Task import follows the same steps, and also logs unsupported formats and failures
            // through AppLogger.
            default: {
                android.content.Context context = (Context) contextRef.get();
                state.setInfo();
                state.setText("");
                if (active && context != null) {
                    try {
                        SpreadsheetWriter writer;
                        // The path is built exactly as in the task export, from dirPath, the
                        // separator and format(fType, null).
                        String filePath = dirPath + File.separator + format(fType, null);
                        java.io.FileInputStream fileIn = new FileInputStream(filePath);
                        if (fType == 2) {
                            writer = new ExcelSpreadsheetWriter();
                        } else if (fType == 1) {
                            writer = new CsvSpreadsheetWriter(3);
                        } else {
                            AppLogger.errorTagged("Speedy", "TimeRecordTaskExImport.importFileData: unsupported file type " + ExceptionLogger.fileTypeName(fType));
                            return;
                        }
                        writer.openForReading(fileIn);
                        importTimeRecordTasks(context, writer, fType, forRename);
                    } catch (FileNotFoundException e) {
                        AppLogger.wtfException("TimeRecordTaskExImport.importFileData: failed.", e);
                        state.setError();
                        state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", format(fType, null)));
                    } catch (Exception exception) {
                        AppLogger.wtfException("TimeRecordTaskExImport.importFileData: failed.", exception);
                        state.setError();
                        a_2.z(exception,
                                new StringBuilder()
                                        .append(context.getString(R.string.txt_importFileReadError)
                                                .replace("$1", format(fType, null))).append(" "), " ", state);
                    }
                }
                break;
            }

        }
    }

    /**
     * Reads task rows inside one transaction and either only counts them (preview) or creates and
     * updates tasks. A blank or "*" ID creates a new task, and a numeric ID updates that task or
     * creates it with that ID. Rows with an invalid ID are counted and skipped, and repeated IDs
     * are skipped and listed. Only columns present in the file are applied, so absent columns
     * leave existing values unchanged. At the end it shows the processed count and appends the
     * invalid-ID count and the duplicate list as errors.
     */
    public void importTimeRecordTasks(Context context, SpreadsheetWriter writer, int fileType, boolean isPreview) {
        try {
            int processedCount = 0;
            int invalidIdCount = 0;
            StringBuilder duplicateIds = new StringBuilder();
            // The lock is held for the whole read loop and the commit. It is released before the
            // writer is closed and the messages are set.
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                // IDs already taken in this file. contains compares the boxed parsed IDs by Long
                // equality.
                java.util.ArrayList seenIds = new java.util.ArrayList();
                while (writer.nextRow()) {
                    TimeRecordTask task = null;
                    // A cleared active flag stops the import at the start of the next row.
                    if (!active) {
                        return;
                    }
                    String idValue = "";
                    if (writer.hasHeader(this.idField)) {
                        idValue = writer.getString(this.idField, "").trim();
                    }
                    // Without an ID column every row gets an empty ID and is treated as a new
                    // task.
                    if (idValue.isEmpty() || "*".equals(idValue)) {
                        // In preview no task is created, so task stays null. The field updates
                        // below are also skipped in preview, so that null is never used.
                        if (!isPreview) {
                            task = TimeRecordTask.create("", false, false);
                        }
                    } else {
                        // A value that does not parse becomes -1 through the default argument, and
                        // DBManager.isValidId then judges it like any other number.
                        long parsedId = Utility.parseLongOrDefault(-1L, idValue);
                        if (!DBManager.isValidId(parsedId)) {
                            invalidIdCount++;
                            continue;
                        }
                        if (seenIds.contains(parsedId)) {
                            // The duplicate list stops growing once it reaches 50 characters, but
                            // later duplicates are still skipped. For example, with ID 7 each
                            // addition is "7, " (3 characters), so after 17 additions it holds 51
                            // characters and takes no more.
                            if (duplicateIds.length() < 50) {
                                duplicateIds.append(parsedId).append(", ");
                            }
                            continue;
                        }
                        // The ID is recorded before the lookup, so a second row with the same ID
                        // is a duplicate in preview runs too.
                        seenIds.add(parsedId);
                        task = TimeRecordTask.findById(parsedId);
                        // An unknown ID comes back as a task with id -1. Outside preview, a task
                        // is then created with the file's ID, an empty name, both flags false and
                        // 10 as the last argument.
                        if (task.id == -1L && !isPreview) {
                            task = TimeRecordTask.createWithIndex(parsedId, "", false, false, 10);
                        }
                    }
                    if (!isPreview) {
                        // Each setter runs only when its header exists. The header-to-setter pairs
                        // follow the second constructor; for example, backgroundColorField feeds
                        // the task number and discountField the background colour.
                        if (writer.hasHeader(this.textField)) {
                            task.setName(writer.getString(this.textField, ""));
                        }
                        if (writer.hasHeader(this.backgroundColorField)) {
                            task.setTaskNumber(writer.getString(this.backgroundColorField, ""));
                        }
                        if (writer.hasHeader(this.textColorField)) {
                            // Visible and work time are read as text and turned into booleans by
                            // Utility.isYes, which matches the yesNoLabel output of the export.
                            task.setVisible(Utility.isYes(writer.getString(this.textColorField, "")));
                        }
                        if (writer.hasHeader(this.sortIndexField)) {
                            task.setWorktime(Utility.isYes(writer.getString(this.sortIndexField, "")));
                        }
                        if (writer.hasHeader(this.statusField)) {
                            // statusField carries the image path label for tasks, so this cell
                            // sets the image path.
                            task.setImagePath(writer.getString(this.statusField, ""));
                        }
                        if (writer.hasHeader(this.discountField)) {
                            task.setColor(writer.getString(this.discountField, ""));
                        }
                        if (writer.hasHeader(this.optionalField)) {
                            task.setCashboxes(writer.getString(this.optionalField, ""));
                        }
                        if (writer.hasHeader(this.displayModeField)) {
                            // Status is read as an int, with 0 as the default argument, and mapped
                            // by ItemStatus.fromCode. On the next step, cashboxesField carries the
                            // sort index.
                            task.setStatus(ItemStatus.fromCode(writer.getInt(this.displayModeField, 0)));
                        }
                        if (writer.hasHeader(this.cashboxesField)) {
                            task.setSortIndex(writer.getInt(this.cashboxesField, 0));
                        }
                    }
                    // Counted in both preview and real runs. Rows skipped for an invalid or
                    // repeated ID are not counted.
                    processedCount++;
                }
                // Every row change is made between the single openTransaction call above and this
                // single commitTransaction call.
                CashboxDbHelper.commitTransaction(false);
            }
            writer.close();
            state.setInfo();
            // Preview uses txt_importInfo with $1 as the count and $2 as the file name. A real
            // import uses txt_importSuccess with the count only.
            if (isPreview) {
                state.setText(context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(processedCount)).replace("$2", format(fileType, null)));
            } else {
                state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(processedCount)));
            }
            if (duplicateIds.length() > 0) {
                // Drops the trailing ", " left by the last appended ID.
                duplicateIds.delete(duplicateIds.length() - 2, duplicateIds.length());
            }
            // Marks a list that was cut off. Seventeen duplicates of ID 7 grow the list to 51
            // characters, trimming leaves 49, and since 49 is at least 48 ",..." is appended.
            // Eight duplicates of 4-digit IDs reach 48 characters, trim to 46 and get no marker.
            if (duplicateIds.length() >= 48) {
                duplicateIds.append(",...");
            }
            // Problems switch the state to error after the info message is set, and their texts
            // are added with appendText after the count message.
            if (invalidIdCount > 0) {
                state.setError();
                state.appendText(context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidIdCount)));
            }
            if (duplicateIds.length() > 0) {
                state.setError();
                state.appendText(context.getString(R.string.txt_importIdenticalIDsError).replace("$1", duplicateIds.toString()));
            }
        } catch (Exception exception) {
            // On failure the error is logged and the state shows the exception message. When the
            // exception has no message, the exception and the state go to a_2.s.
            AppLogger.errorException("TimeRecordTaskExImport.importInternal: failed.", exception);
            state.setError();
            if (exception.getMessage() != null) {
                state.setText(exception.getMessage());
            } else {
                a_2.s(exception, state);
            }
        }
    }

    /**
     * Follows the task import flow for customer groups. A blank or "*" ID creates a group with
     * CustomerGroup.createNew, and a known ID updates that group. An unknown but valid ID creates
     * a group with CustomerGroup.create using that ID. Column meanings follow the first
     * constructor's customer labels, so optionalField sets the display mode and displayModeField
     * the display settings.
     */
    public void importCustomerGroups(Context context, SpreadsheetWriter writer, int fileType, boolean isPreview) {
        try {
            int processedCount = 0;
            int invalidIdCount = 0;
            StringBuilder duplicateIds = new StringBuilder();
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                java.util.ArrayList seenIds = new java.util.ArrayList();
                while (writer.nextRow()) {
                    CustomerGroup group = null;
                    // Unlike the task import, the writer is closed before returning when active is
                    // cleared.
                    if (!active) {
                        writer.close();
                        return;
                    }
                    String idValue = "";
                    if (writer.hasHeader(this.idField)) {
                        idValue = writer.getString(this.idField, "").trim();
                    }
                    if (idValue.isEmpty() || "*".equals(idValue)) {
                        if (!isPreview) {
                            group = CustomerGroup.createNew();
                        }
                    } else {
                        long parsedId = Utility.parseLongOrDefault(-1L, idValue);
                        if (!DBManager.isValidId(parsedId)) {
                            invalidIdCount++;
                            continue;
                        }
                        if (seenIds.contains(parsedId)) {
                            if (duplicateIds.length() < 50) {
                                duplicateIds.append(parsedId).append(", ");
                            }
                            continue;
                        }
                        seenIds.add(parsedId);
                        group = CustomerGroup.getById(parsedId);
                        // getById may return null or a group with id -1 for an unknown ID. Both
                        // cases create a new group outside preview.
                        if ((group == null || group.id == -1L) && !isPreview) {
                            group = CustomerGroup.create(10, parsedId, "");
                        }
                    }
                    if (!isPreview) {
                        if (writer.hasHeader(this.textField)) {
                            group.setText(writer.getString(this.textField, ""));
                        }
                        if (writer.hasHeader(this.backgroundColorField)) {
                            group.setBgColor(writer.getString(this.backgroundColorField, ""));
                        }
                        if (writer.hasHeader(this.textColorField)) {
                            group.setTextColor(writer.getString(this.textColorField, ""));
                        }
                        if (writer.hasHeader(this.sortIndexField)) {
                            group.setSortIndex(writer.getInt(this.sortIndexField, 0));
                        }
                        if (writer.hasHeader(this.statusField)) {
                            group.setStatus(ItemStatus.fromCode(writer.getInt(this.statusField, 0)));
                        }
                        if (writer.hasHeader(this.discountField)) {
                            // -1 is passed as the default to getLong, the same value the export
                            // treats as no discount.
                            group.setDiscountId(writer.getLong(-1L, this.discountField));
                        }
                        if (writer.hasHeader(this.optionalField)) {
                            // The display mode has no setter here, so the field is assigned and
                            // the group saved directly.
                            group.displayMode = writer.getInt(this.optionalField, 0);
                            group.save();
                        }
                        if (writer.hasHeader(this.displayModeField)) {
                            // displayModeField carries the display settings label for customer
                            // groups.
                            group.setDisplaySettings(writer.getString(this.displayModeField, ""));
                        }
                        if (writer.hasHeader(this.cashboxesField)) {
                            group.setCashboxes(writer.getString(this.cashboxesField, ""));
                        }
                    }
                    processedCount++;
                }
                CashboxDbHelper.commitTransaction(false);
            }
            writer.close();
            state.setInfo();
            if (isPreview) {
                state.setText(context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(processedCount)).replace("$2", format(fileType, null)));
            } else {
                state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(processedCount)));
            }
            if (duplicateIds.length() > 0) {
                duplicateIds.delete(duplicateIds.length() - 2, duplicateIds.length());
            }
            if (duplicateIds.length() >= 48) {
                duplicateIds.append(",...");
            }
            if (invalidIdCount > 0) {
                state.setError();
                state.appendText(context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidIdCount)));
            }
            if (duplicateIds.length() > 0) {
                state.setError();
                state.appendText(context.getString(R.string.txt_importIdenticalIDsError).replace("$1", duplicateIds.toString()));
            }
        } catch (Exception exception) {
            AppLogger.errorException("CustomerGroupExImport.importInternal: failed.", exception);
            // The failure path closes the writer and calls commitTransaction before the error is
            // shown.
            writer.close();
            CashboxDbHelper.commitTransaction(false);
            state.setError();
            if (exception.getMessage() != null) {
                state.setText(exception.getMessage());
            } else {
                a_2.s(exception, state);
            }
        }
    }

    /**
     * Imports product groups like the other imports, with four differences. An ID of -100 passes
     * even if DBManager.isValidId rejects it. Sort index and display mode are saved only when they
     * change, and a display mode change is written as a protocol entry. After the row commit, a
     * second transaction runs CommonUtils.assignSortOrders(-1). Appended error texts start with a
     * space.
     */
    public void importProductGroups(Context context, SpreadsheetWriter writer, int fileType, boolean isPreview) {
        int processedCount;
        int invalidIdCount = 0;
        java.util.ArrayList seenIds = new java.util.ArrayList();
        StringBuilder duplicateIds = new StringBuilder();
        try {
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                // The counter starts inside the lock, right after the transaction opens.
                processedCount = 0;
                while (writer.nextRow()) {
                    ProductGroup group = null;
                    if (!active) {
                        writer.close();
                        return;
                    }
                    String idValue = "";
                    if (writer.hasHeader(this.idField)) {
                        idValue = writer.getString(this.idField, "").trim();
                    }
                    if (idValue.isEmpty() || "*".equals(idValue)) {
                        if (!isPreview) {
                            group = ProductGroup.createNew();
                        }
                    } else {
                        long parsedId = Utility.parseLongOrDefault(-1L, idValue);
                        // -100 is accepted here even when DBManager.isValidId rejects it, and it
                        // then goes through the duplicate check and lookup like any other ID.
                        if (parsedId != -100L && !DBManager.isValidId(parsedId)) {
                            invalidIdCount++;
                            continue;
                        }
                        if (seenIds.contains(parsedId)) {
                            if (duplicateIds.length() < 50) {
                                duplicateIds.append(parsedId).append(", ");
                            }
                            continue;
                        }
                        seenIds.add(parsedId);
                        group = ProductGroup.getById(parsedId);
                        // An unknown ID comes back as a group with id -1. Outside preview, a group
                        // is then created with that ID through ProductGroup.create.
                        if (group.id == -1L && !isPreview) {
                            group = ProductGroup.create(10, parsedId, "");
                        }
                    }
                    if (!isPreview) {
                        if (writer.hasHeader(this.textField)) {
                            group.setText(writer.getString(this.textField, ""));
                        }
                        if (writer.hasHeader(this.backgroundColorField)) {
                            group.setBgColor(writer.getString(this.backgroundColorField, ""));
                        }
                        if (writer.hasHeader(this.textColorField)) {
                            group.setTextColor(writer.getString(this.textColorField, ""));
                        }
                        if (writer.hasHeader(this.sortIndexField)) {
                            int sortIndex = writer.getInt(this.sortIndexField, 0);
                            // save is called only when the sort index differs, so rows that leave
                            // it unchanged do not write it again.
                            if (group.sortIndex != sortIndex) {
                                group.sortIndex = sortIndex;
                                group.save();
                            }
                        }
                        if (writer.hasHeader(this.statusField)) {
                            group.setStatus(ItemStatus.fromCode(writer.getInt(this.statusField, 0)));
                        }
                        if (writer.hasHeader(this.discountField)) {
                            group.setDiscountId(writer.getLong(-1L, this.discountField));
                        }
                        if (writer.hasHeader(this.optionalField)) {
                            // The parent ID is read with -1 as the default, which matches the
                            // blank cell the export writes for groups without a parent.
                            group.setParentId(writer.getLong(-1L, this.optionalField));
                        }
                        if (writer.hasHeader(this.displayModeField)) {
                            int displayMode = writer.getInt(this.displayModeField, 0);
                            int previousDisplayMode = group.displayMode;
                            // A changed display mode is recorded with
                            // ProtocolEntry.logWithResource, which receives the group ID, the
                            // text, the old and new values and EntityType.PRODUCTGROUP. Only then
                            // is the new value stored and saved.
                            if (previousDisplayMode != displayMode) {
                                ProtocolEntry.logWithResource(R.string.lbl_displayMode, group.id, group.text, Integer.toString(previousDisplayMode), Integer.toString(displayMode), EntityType.PRODUCTGROUP);
                                group.displayMode = displayMode;
                                group.save();
                            }
                        }
                        if (writer.hasHeader(this.cashboxesField)) {
                            group.setCashboxes(writer.getString(this.cashboxesField, ""));
                        }
                    }
                    processedCount++;
                }
                CashboxDbHelper.commitTransaction(false);
                // After the rows are committed, sort orders are reassigned in a separate
                // transaction while the lock is still held. This runs in preview as well.
                CashboxDbHelper.openTransaction();
                CommonUtils.assignSortOrders(-1L);
                CashboxDbHelper.commitTransaction(false);
            }
            writer.close();
            state.setInfo();
            if (isPreview) {
                state.setText(context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(processedCount)).replace("$2", format(fileType, null)));
            } else {
                state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(processedCount)));
            }
            if (duplicateIds.length() > 0) {
                duplicateIds.delete(duplicateIds.length() - 2, duplicateIds.length());
            }
            if (duplicateIds.length() >= 48) {
                duplicateIds.append(",...");
            }
            if (invalidIdCount > 0) {
                state.setError();
                // Unlike the other imports, a space is put before each appended error text.
                state.appendText(" " + context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidIdCount)));
            }
            if (duplicateIds.length() > 0) {
                state.setError();
                state.appendText(" " + context.getString(R.string.txt_importIdenticalIDsError).replace("$1", duplicateIds.toString()));
            }
        } catch (Exception exception) {
            AppLogger.errorException("ProductGroupExImport.importInternal: failed.", exception);
            writer.close();
            // As in the customer import, the failure path closes the writer and calls
            // commitTransaction before showing the error.
            CashboxDbHelper.commitTransaction(false);
            state.setError();
            if (exception.getMessage() != null) {
                state.setText(exception.getMessage());
            } else {
                a_2.s(exception, state);
            }
        }
    }

    /**
     * Sets up the time-record-task handler with kind 2. The shared header fields are reused for
     * task columns, so the field names do not describe their content here.
     */
    public ExImportHandler(ExImportActivity activity) {
        this.kind = 2;
        contextRef = new WeakReference(activity);
        title = activity.getString(R.string.lbl_timeRecordTasks);
        // The file name comes from the same resource as the title.
        fileName = activity.getString(R.string.lbl_timeRecordTasks);
        idField = activity.getString(R.string.lbl_fieldNameTimeRecordTaskID);
        textField = activity.getString(R.string.lbl_fieldNameTimeRecordTaskText);
        // Both task export and task import rely on this mapping: backgroundColorField is the task
        // number, textColorField visible, sortIndexField work time and statusField the image path.
        // discountField is the background colour, optionalField cashboxes, displayModeField status
        // and cashboxesField the sort index.
        backgroundColorField = activity.getString(R.string.lbl_fieldNameTimeRecordTaskNumber);
        textColorField = activity.getString(R.string.lbl_fieldNameTimeRecordIsVisible);
        sortIndexField = activity.getString(R.string.lbl_fieldNameTimeRecordIsWorkTime);
        statusField = activity.getString(R.string.lbl_fieldNameImagePath);
        discountField = activity.getString(R.string.lbl_fieldNameBackgroundColor);
        optionalField = activity.getString(R.string.lbl_fieldNameCashboxes);
        displayModeField = activity.getString(R.string.lbl_fieldNameStatus);
        cashboxesField = activity.getString(R.string.lbl_fieldNameSortIndex);
    }
}
