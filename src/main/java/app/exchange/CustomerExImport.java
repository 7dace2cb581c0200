/*
 * Exports all customers to a CSV or Excel spreadsheet and imports customers back from one, as a
 * holder keyed by the localized customers label. apply builds a column list that depends on the
 * licensed edition count, writes one row per customer and reports the count through the inherited
 * state. update opens the file named by format in the given folder and hands a reader to
 * importInternal. importInternal runs the rows inside one database transaction held under
 * CashboxDbHelper.lock, creating, updating or skipping customers by their ID column, then reports
 * counts and errors. Both directions check the inherited active flag on each row so a run can stop
 * midway, and a test flag turns either direction into a count with no writes.
 */
package app.exchange;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.customer.Customer;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.LicenseManager;
import logging.ExceptionLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * All column names are localized resource strings, so they serve both as export headers and as the
 * names looked up on import; a file only matches on import when its headers equal the strings of
 * the current locale.
 */
public final class CustomerExImport extends AbstractHolder {
    /**
     * Held weakly so the holder does not keep the Context from being collected; apply and update
     * do nothing when get() returns null.
     */
    public final WeakReference<Context> contextReference;
    /**
     * The key is the localized customers label resolved in the constructor.
     */
    @Override
    public final String getKey() { return this.customersLabel;}
    public final String customersLabel;
    /**
     * Base file name without extension; format adds the extension per file type.
     */
    public final String fileName;



    /**
     * Header label for the customer ID, the column importInternal uses to decide between creating,
     * updating and skipping a row.
     */
    public final String idField;
    public final String imageField;
    public final String numberField;
    public final String groupIdField;
    public final String titleField;
    public final String academicTitleField;
    public final String nameField;
    public final String name2Field;
    public final String statusField;

    public final String streetField;
    public final String postalCodeField;
    public final String cityField;
    public final String countryField;
    public final String phonePrivateField;
    public final String phoneOfficeField;
    public final String phoneMobileField;
    public final String emailField;
    public final String homepageField;
    public final String taxNumberField;
    public final String birthdayField;
    public final String memoField;
    public final String sortIndexField;
    public final String discountIdField;
    public final String defaultField;
    public final String paymentMethodsField;
    public final String ratingField;
    public final String invoiceTextField;
    public final String cashboxesField;
    public final String taxAlternativeField;

    /**
     * Resolves every label once from resources, so a later locale change is not picked up by an
     * existing instance.
     */
    public CustomerExImport(final Context context) {
        super();
        this.contextReference = new WeakReference<>(context);
        this.customersLabel =  DbUtility.resolveResourceString(context.getResources(), R.string.lbl_customers);
        this.fileName = context.getString(R.string.lbl_fileNameCustomers);
        this.idField = context.getString(R.string.lbl_fieldNameCustomerID);
        this.numberField = context.getString(R.string.lbl_fieldNameCustomerNumber);
        this.groupIdField = context.getString(R.string.lbl_fieldNameCustomerGroupID);

        this.titleField = context.getString(R.string.lbl_fieldNameCustomerTitle);
        this.academicTitleField = context.getString(R.string.lbl_fieldNameCustomerAcademicTitle);
        this.nameField = context.getString(R.string.lbl_fieldNameCustomerName);
        this.name2Field = context.getString(R.string.lbl_fieldNameCustomerName2);
        this.statusField = context.getString(R.string.lbl_fieldNameStatus);

        this.streetField = context.getString(R.string.lbl_fieldNameCustomerStreet);
        this.postalCodeField = context.getString(R.string.lbl_fieldNameCustomerPostalCode);
        this.cityField = context.getString(R.string.lbl_fieldNameCustomerCity);
        this.countryField = context.getString(R.string.lbl_fieldNameCustomerCountry);
        this.phonePrivateField = context.getString(R.string.lbl_fieldNameCustomerPhonePrivate);
        this.phoneOfficeField = context.getString(R.string.lbl_fieldNameCustomerPhoneOffice);
        this.phoneMobileField = context.getString(R.string.lbl_fieldNameCustomerPhoneMobile);
        this.emailField = context.getString(R.string.lbl_fieldNameCustomerEmail);
        this.homepageField = context.getString(R.string.lbl_fieldNameCustomerHomepage);
        this.taxNumberField = context.getString(R.string.lbl_fieldNameCustomerTaxNumber);
        this.birthdayField = context.getString(R.string.lbl_fieldNameCustomerBirthday);
        this.memoField = context.getString(R.string.lbl_fieldNameMemoText);
        this.sortIndexField = context.getString(R.string.lbl_fieldNameSortIndex);
        this.discountIdField = context.getString(R.string.lbl_fieldNameDiscountID);
        this.defaultField = context.getString(R.string.lbl_fieldNameCustomerDefault);
        this.paymentMethodsField = context.getString(R.string.lbl_fieldValuePaymentMethods);
        this.imageField = context.getString(R.string.lbl_fieldNameCustomerImage);
        this.ratingField = context.getString(R.string.lbl_fieldNameRating);
        this.invoiceTextField = context.getString(R.string.lbl_fieldNameCustomerInvoiceText);
        this.cashboxesField = context.getString(R.string.lbl_fieldNameCashboxes);
        this.taxAlternativeField = context.getString(R.string.lbl_fieldValueTaxAlternativeHandling);
    }

    /**
     * The range argument is not used; customers are exported as a whole.
     */
    @Override
    public final String format(final int fileType, final DateIntervalEnum range) {
        String fileNameFormatted = this.fileName;
        // file type 1 is CSV, 2 is Excel
        if (fileType == 1) {
            // The base name and ".csv" go through h; for a file type other than 1 or 2 the base
            // name is passed on unchanged.
            fileNameFormatted = aavax.xml.stream.a_2.h(fileNameFormatted, ".csv");
        } else if (fileType == 2) {
            fileNameFormatted = aavax.xml.stream.a_2.h(fileNameFormatted, ".xlsx");
        }
        // The sanitized name is what apply writes and what update reads, so both sides resolve the
        // same file name.
        return FileHelper.sanitizeFileName(fileNameFormatted);
    }

    /**
     * With test set, nothing is written: only the customer count and the target file name are
     * reported.
     */
    @Override
    public final void apply(final String path, final int fileType, final DateIntervalEnum range, final boolean test) {
        Context context = this.contextReference.get();
        // State is reset to info with empty text before the checks, so an inactive holder or a
        // lost Context ends with a blank info state.
        this.state.setInfo();
        this.state.setText("");
        if (this.active && null!=context) {
            try {
                List<Customer> list = Customer.getAllCustomers();
                if (test) {
                    this.state.setInfo();
                    // $1 becomes the number of customers and $2 the formatted file name; for
                    // example, 42 customers and type 1 fill in 42 and the .csv name.
                    this.state.setText((context.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(list.size()))).replace("$2", this.format(fileType, null)));
                } else {
                    // write to file
                    File out = new File(path + File.separator + this.format(fileType, null));
                    // Opened with append false, so an existing export file is overwritten.
                    FileOutputStream fos = new FileOutputStream(out, false);
                    SpreadsheetWriter spw;
                    if(fileType==2){
                        // The Excel writer is opened on the raw excel_template resource together
                        // with the output stream.
                        spw =  new ExcelSpreadsheetWriter();
                        ((ExcelSpreadsheetWriter)spw).openForWriting(context.getResources().openRawResource(R.raw.excel_template), fos);
                    } else if (fileType==1) {
                        // The CSV writer is created with 3 and then given the output stream
                        // through M.
                        spw = new androidx.emoji2.text.CsvSpreadsheetWriter(3);
                        ((androidx.emoji2.text.CsvSpreadsheetWriter)spw).M(null, fos);
                    } else {
                        // unsupported file type
                        AppLogger.wtf("CustomerExImport.exportData: unsupported file type ".concat(ExceptionLogger.fileTypeName(fileType)));
                        // Returns with the output stream already opened and the state left as info
                        // with empty text.
                        return;
                    }

                    // the exported columns depend on the licensed edition
                    int version = LicenseManager.getLicensedCount();

                    // Column order here is the header order in the file; the license count selects
                    // the set: 3 gives ID, number, names, group, default, status, sort index and
                    // memo; 2 adds every other column; 1 and any other value leave out number,
                    // payment methods, rating, invoice text and tax handling, and only 1 keeps the
                    // discount ID.
                    ArrayList<String> cols = new ArrayList<>();
                    cols.add(this.idField);
                    // Customer number is exported only for counts 3 and 2.
                    if(version==3 || version==2){
                        cols.add(this.numberField);
                    }
                    // Titles, the address and contact block and the image are left out only for
                    // count 3.
                    if(version!=3){
                        cols.add(this.titleField);
                        cols.add(this.academicTitleField);
                    }
                    cols.add(this.nameField);
                    cols.add(this.name2Field);
                    cols.add(this.groupIdField);
                    cols.add(this.defaultField);

                    if(version!=3){
                        cols.add(this.streetField);
                        cols.add(this.postalCodeField);
                        cols.add(this.cityField);
                        cols.add(this.countryField);
                        cols.add(this.phonePrivateField);
                        cols.add(this.phoneOfficeField);
                        cols.add(this.phoneMobileField);
                        cols.add(this.emailField);
                        cols.add(this.homepageField);
                        cols.add(this.taxNumberField);
                        cols.add(this.birthdayField);
                    }

                    cols.add(this.statusField);
                    cols.add(this.sortIndexField);
                    // Discount ID appears for counts 1 and 2, not for 3 or any other value.
                    if(version==1 || version==2){
                        cols.add(this.discountIdField);
                    }
                    if(version==2) {
                        cols.add(this.paymentMethodsField);
                    }
                    cols.add(this.memoField);

                    if(version!=3) {
                        cols.add(this.imageField);
                    }
                    if(version==2) {
                        cols.add(this.ratingField);
                        cols.add(this.invoiceTextField);
                    }
                    // The cashboxes column depends on feature 4 alone, independent of the count.
                    if(LicenseManager.hasLicensedFeature(4)){
                        cols.add(this.cashboxesField);
                    }
                    // Reads the licensed count again instead of using version; tax handling
                    // appears only for count 2, like rating and invoice text.
                    if(LicenseManager.getLicensedCount()==2) {
                        cols.add(this.taxAlternativeField);
                    }

                    // Headers must be set before the first appendRow, since the rows below are
                    // keyed by these labels.
                    spw.setHeaders(cols);

                    for (Customer customer : list) {
                        // Checked per customer so that clearing active stops the export after the
                        // current row.
                        if(this.active){
                            spw.appendRow();

                            // Every field is put on each row, including fields whose column was
                            // not added to the headers above for this license count.
                            spw.putLong(customer.customerId, this.idField);

                            spw.putString(this.numberField, customer.customerNumber);

                            spw.putString(this.titleField, customer.title);
                            spw.putString(this.academicTitleField, customer.academicTitle);
                            spw.putString(this.nameField, customer.name);
                            spw.putString(this.name2Field, customer.name2);
                            spw.putLong(customer.groupId, this.groupIdField);
                            spw.putString(this.defaultField, Utility.yesNoLabel(customer.defaultCustomer));

                            spw.putString(this.streetField, customer.address);
                            spw.putString(this.postalCodeField, customer.postalCode);
                            spw.putString(this.cityField, customer.city);
                            spw.putString(this.countryField, customer.country);

                            spw.putString(this.phonePrivateField, customer.phonePrivate);
                            spw.putString(this.phoneOfficeField, customer.phoneOffice);
                            spw.putString(this.phoneMobileField, customer.phoneMobile);
                            spw.putString(this.emailField, customer.email);
                            spw.putString(this.homepageField, customer.homepage);
                            spw.putString(this.taxNumberField, customer.taxNumber);
                            spw.putString(this.birthdayField, Utility.formatDateTimeOrNull(customer.birthday, Utility.dotDate, false));
                            // Status is written as its numeric code, the same form importInternal
                            // reads back through ItemStatus.fromCode.
                            spw.putInt(customer.status.code, this.statusField);

                            // A discount ID of -1 means no discount, so the cell is left unset
                            // rather than writing -1.
                            if(customer.discountId!=-1L) {
                                spw.putLong(customer.discountId, this.discountIdField);
                            }
                            spw.putString(this.paymentMethodsField, customer.paymentMethods);
                            spw.putString(this.memoField, customer.memoText);
                            spw.putInt(customer.sortIndex, this.sortIndexField);

                            spw.putString(this.imageField, customer.imagePath);
                            spw.putInt(customer.rating, this.ratingField);
                            spw.putString(this.invoiceTextField, customer.invoiceText);
                            spw.putString(this.cashboxesField, customer.cashboxes);
                            // Tax mode is written as an int, matching getInt on import.
                            spw.putInt(customer.taxMode, this.taxAlternativeField);
                        } else {
                            // Stopping midway closes the writer without writeToOutputStream, so
                            // success is not reported and the media store is not updated.
                            spw.close();
                            return;
                        }
                    }
                    // Rows are written only here, after all of them have been built, and then the
                    // writer is closed.
                    spw.writeToOutputStream();
                    spw.close();
                    // Registers the finished file so it becomes visible through the media store.
                    FileHelper.updateFileInMediaStore(context, out);
                    this.state.setInfo();
                    this.state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(list.size())));
                }
            } catch (Exception e) {
                // Any failure while reading customers, opening or writing ends as an error state,
                // using the exception message when there is one.
                this.state.setError();
                if(e.getMessage()!=null) {
                    this.state.setText(e.getMessage());
                } else {
                    // With no message, the exception and state go to s instead.
                    aavax.xml.stream.a_2.s(e, this.state);
                }
            }
        }
    }

    /**
     * Reads the file that apply would write for the same folder and type, then delegates all row
     * handling to importInternal.
     */
    @Override
    public final void update(final String path, final int fileType, final boolean test) {
        Context context = this.contextReference.get();
        this.state.setInfo();
        this.state.setText("");
        if (this.active && null!=context) {
            try {
                // Opened before the type check, so a missing file reports not-found even for an
                // unsupported type.
                FileInputStream fis = new FileInputStream(path + File.separator + this.format(fileType, null));
                SpreadsheetWriter spw;
                if (fileType == 2) {
                    spw = new ExcelSpreadsheetWriter();
                } else if (fileType == 1) {
                    // The same CSV writer class as on export, here used for reading.
                    spw = new androidx.emoji2.text.CsvSpreadsheetWriter(3);
                } else {
                    // unsupported file type
                    return;
                }

                // Reading starts with openForReading, after which hasHeader and nextRow in
                // importInternal can be used.
                spw.openForReading(fis);
                this.importInternal(context, spw, fileType, test);
            }  catch (FileNotFoundException e){
                // A missing file gets its own message, with $1 replaced by the expected file name.
                this.state.setError();
                this.state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", this.format(fileType, null)));
            } catch (Exception e) {
                this.state.setError();
                // Other failures build the read-error text with the file name, then pass it with
                // the exception to z.
                aavax.xml.stream.a_2.z(e, new StringBuilder(context.getString(R.string.txt_importFileReadError).replace("$1", this.format(fileType, null))).append(" "), " ", this.state);
            }
        }
    }

    /**
     * The reader must already be opened for reading; this method closes it on every path that
     * finishes the loop or fails.
     */
    public final void importInternal(final Context context, final SpreadsheetWriter spw, final int fileType, final boolean test) {
        try {
            int countImported = 0;
            int countWithoutId = 0;

            StringBuilder ids = new StringBuilder();

            // The lock is held for the whole pass so no other writer on this helper interleaves
            // with the open transaction.
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();

                String[] customerColumns = Customer.customerColumns;

                List<Long> idList = new ArrayList<>();
                // Count 3 caps the number of customers at 100; other counts leave the limit at
                // Integer.MAX_VALUE, which turns the check off.
                int version = LicenseManager.getLicensedCount();
                int customerLimit = Integer.MAX_VALUE;
                if (version == 3) {
                    customerLimit = 100;
                }

                // Each row is matched only by its ID; a file without an ID column treats every row
                // as new.
                while (spw.nextRow()) {
                    if(this.active){
                        // A missing ID header leaves idStr empty, so the row falls into the add
                        // branch.
                        String idStr = "";
                        if (spw.hasHeader(this.idField)) {
                            idStr = spw.getString(this.idField, "").trim();
                        }
                        Customer customer = null;
                        // An empty ID or "*" asks for a new customer; in test mode no customer is
                        // created, and the limit is not checked, so a test count can exceed what a
                        // real import adds.
                        if (idStr.isEmpty() || "*".equals(idStr)) {
                            // add
                            if (!test) {
                                // check limit
                                if (customerLimit < Integer.MAX_VALUE && Customer.getAllCustomers().size() >= customerLimit) {
                                    // no more imports allowed
                                    continue;
                                } else {
                                    customer = Customer.createNext();
                                }
                            }
                        } else {
                            // Unparseable text becomes -1; DBManager.isValidId decides whether the
                            // value counts as an ID.
                            long customerId = Utility.parseLongOrDefault(-1L, idStr);
                            if (DBManager.isValidId(customerId)) {
                                // A repeated ID within the same file is skipped after its first
                                // row, so only the first occurrence is applied.
                                if (idList.contains(customerId)) {
                                    // IDs are collected as "id, " only while the list is shorter
                                    // than 50 characters, which bounds the later message; for
                                    // example 7 then 7 again gives "7, ".
                                    if (ids.length() < 50) {
                                        ids.append(customerId).append(", ");
                                    }
                                    continue;
                                }
                                idList.add(customerId);
                                customer = Customer.getById(customerId);
                                // A valid ID that has no stored customer creates one with that ID,
                                // subject to the same limit as new rows.
                                if ((null==customer || customer.customerId == -1L) && !test) {
                                    // check limit
                                    if (customerLimit < Integer.MAX_VALUE && Customer.getAllCustomers().size() >= customerLimit) {
                                        // no more imports allowed
                                        continue;
                                    } else {
                                        customer = Customer.create(10, customerId, "");
                                    }
                                }
                            } else {
                                // Rows with an unusable ID are counted and reported after the
                                // pass, not imported.
                                countWithoutId++;
                                continue;
                            }
                        }

                        // In test mode no fields are read; the row only counts toward
                        // countImported.
                        if (!test) {

                            // Every setter runs only when its column exists, so columns missing
                            // from the file leave the stored values unchanged.
                            if (spw.hasHeader(this.numberField)) {
                                customer.setCustomerNumber(spw.getString(this.numberField, ""));
                            }

                            if (spw.hasHeader( this.titleField)) {
                                customer.setCustomerTitle(spw.getString(this.titleField, ""));
                            }
                            if (spw.hasHeader(this.academicTitleField)) {
                                customer.setAcademicTitle(spw.getString(this.academicTitleField, ""));
                            }
                            if (spw.hasHeader(this.nameField)) {
                                customer.setName(spw.getString(this.nameField, ""));
                            }
                            if (spw.hasHeader(this.name2Field )) {
                                customer.setName2(spw.getString(this.name2Field, ""));
                            }
                            if (spw.hasHeader(this.defaultField)) {
                                // Utility.isYes reads the same yes/no labels that export writes
                                // through Utility.yesNoLabel.
                                customer.setDefault(Utility.isYes(spw.getString(this.defaultField, "")));
                            }

                            if (spw.hasHeader( this.streetField)) {
                                customer.setStreet(spw.getString(this.streetField, ""));
                            }
                            if (spw.hasHeader( this.postalCodeField)) {
                                customer.setPostalCode(spw.getString(this.postalCodeField, ""));
                            }
                            if (spw.hasHeader( this.cityField)) {
                                customer.setCity(spw.getString(this.cityField, ""));
                            }
                            if (spw.hasHeader( this.countryField)) {
                                customer.setCountry(spw.getString(this.countryField, ""));
                            }
                            if (spw.hasHeader( this.phonePrivateField)) {
                                customer.setPhonePrivate(spw.getString(this.phonePrivateField, ""));
                            }
                            if (spw.hasHeader( this.phoneOfficeField)) {
                                customer.setPhoneOffice(spw.getString(this.phoneOfficeField, ""));
                            }
                            if (spw.hasHeader( this.phoneMobileField)) {
                                customer.setPhoneMobile(spw.getString(this.phoneMobileField, ""));
                            }
                            if (spw.hasHeader( this.emailField)) {
                                customer.setEmail(spw.getString(this.emailField, ""));
                            }
                            if (spw.hasHeader( this.homepageField)) {
                                customer.setHomepage(spw.getString(this.homepageField, ""));
                            }
                            if (spw.hasHeader( this.taxNumberField)) {
                                customer.setTaxNumber(spw.getString(this.taxNumberField, ""));
                            }
                            if (spw.hasHeader(this.birthdayField)) {
                                // Parsed with the dotDate pattern used for export, so the birthday
                                // survives a round trip.
                                customer.setBirthday(Utility.parseDateTime(spw.getString(this.birthdayField, ""), Utility.dotDate, true));
                            }
                            if (spw.hasHeader( this.statusField)) {
                                // A missing or empty status cell falls back to code 0 before going
                                // through ItemStatus.fromCode.
                                customer.setStatus(ItemStatus.fromCode(spw.getInt(this.statusField, 0)));
                            }
                            if (spw.hasHeader(this.memoField)) {
                                customer.setMemoText(spw.getString(this.memoField, ""));
                            }

                            if (spw.hasHeader( this.imageField)) {
                                customer.setImagePath(spw.getString(this.imageField, ""));
                            }
                            if (spw.hasHeader(this.discountIdField)) {
                                // An empty discount cell becomes -1, the value export treats as no
                                // discount.
                                customer.setDiscount(spw.getLong(-1L, this.discountIdField));
                            }
                            if (spw.hasHeader( this.paymentMethodsField)) {
                                customer.setPaymentMethods(spw.getString(this.paymentMethodsField, ""));
                            }

                            if (spw.hasHeader( this.groupIdField)) {
                                // An empty group cell becomes -1.
                                customer.setGroupId(spw.getLong(-1L, this.groupIdField));
                            }
                            if (spw.hasHeader(this.sortIndexField)) {
                                customer.setSortIndex(spw.getInt(this.sortIndexField, 0));
                            }
                            if (spw.hasHeader( this.ratingField)) {
                                customer.setRating(spw.getInt(this.ratingField, 0));
                            }
                            if (spw.hasHeader( this.invoiceTextField)) {
                                customer.setInvoiceText(spw.getString(this.invoiceTextField, ""));
                            }
                            if (spw.hasHeader( this.cashboxesField)) {
                                customer.setCashboxes(spw.getString(this.cashboxesField, ""));
                            }
                            if (spw.hasHeader(this.taxAlternativeField)) {
                                customer.setTaxMode(spw.getInt(this.taxAlternativeField, 0));
                            }
                        }
                        // Counts both created and updated rows, and in test mode rows that would
                        // be handled.
                        countImported++;
                    } else {
                        // Stopping midway closes the reader and returns without commitTransaction
                        // and without any result text.
                        spw.close();
                        return;
                    }
                }
                // All rows of the pass are committed together here.
                CashboxDbHelper.commitTransaction(false);
            }
            spw.close();
            this.state.setInfo();
            if (test) {
                // In test mode $1 is the row count and $2 the file name; otherwise only the count
                // is shown.
                this.state.setText((context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(countImported))).replace("$2", this.format(fileType, null)));
            } else {
                this.state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(countImported)));
            }

            // Drops the trailing ", " left by the last appended ID, so "7, 9, " becomes "7, 9".
            if (ids.length() > 0) {
                ids.delete(ids.length() - 2, ids.length());
            }
            // A list that reached the 50-character cap before the cut is marked as truncated by
            // appending ",...".
            if (ids.length() >= 48) {
                ids.append(",...");
            }
            // Errors are appended to the success text, so the state ends as an error while still
            // showing the count.
            if (countWithoutId > 0) {
                this.state.setError();
                this.state.appendText((context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(countWithoutId))));
            }
            if (ids.length() > 0) {
                this.state.setError();
                this.state.appendText(context.getString(R.string.txt_importIdenticalIDsError).replace("$1", ids.toString()));
            }



        } catch (Exception e){
            // The exception is logged before the reader is closed and the transaction is
            // committed.
            AppLogger.errorException("CustomerExImport.importInternal: failed.", e);
            spw.close();
            // The same commit call as on success runs here, with whatever rows were handled before
            // the failure.
            CashboxDbHelper.commitTransaction(false);
            this.state.setError();
            if (e.getMessage()!=null) {
                this.state.setText(e.getMessage());
            } else {
                // With no message, the exception and state go to s instead.
                aavax.xml.stream.a_2.s(e, this.state);
            }
        }
    }
}
