/*
 * Moves product or printer records between the database and one CSV or Excel spreadsheet in a
 * folder, with the record family fixed by the constructor's int. The constructor resolves one set
 * of localized column labels into the shared label fields: kind 1 gets product columns, and the
 * printer branch reuses the same fields for printer columns. Every method therefore reads and
 * writes columns only through those fields. apply exports, update imports, and format builds the
 * single file name that both use. Both directions report through the inherited state message and
 * stop when the inherited active flag turns false; imports run in one database transaction under
 * the helper's lock, and only columns in the file's header change a record.
 */
package app.exchange;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import com.brideto.cashbox.model.printforms.InvoicePrintSorting;
import com.brideto.cashbox.model.printforms.PrintFormType;
import com.brideto.cashbox.model.printforms.VoucherPrintSorting;

import text.util.StringUtils;

import androidx.emoji2.text.CsvSpreadsheetWriter;

import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.db.CashboxDbHelper;
import app.database.DBManager;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import logging.ExceptionLogger;
import app.product.Product;
import app.product.ProductType;
import app.product.ProductVariant;
import app.receipt.Balance;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import app.ui.helpers.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Export and import of products (kind 1) or printers (any other kind).
 * For printers the label fields hold the printer column names; see the constructor.
 */
public final class ProductPrinterExchange extends AbstractHolder {
    /**
     * Selects the record family. apply, format, update and getKey branch on 0 for printers and
     * treat every other value as products, while the constructor picks product labels only for 1.
     */
    public final int kind;
    /**
     * Held weakly so this holder does not keep a Context alive. Export and import call get() and,
     * when the context is gone, only clear the message and do nothing else.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Localized plural label for the record family; getKey returns it unchanged as this holder's
     * key.
     */
    public final String title;
    /**
     * Localized base of the file name. format appends the extension and sanitizes the result, so
     * export and import of one kind use the same file.
     */
    public final String fileNameBase;
    /**
     * From here on, each field holds one spreadsheet column header. The names fit the product
     * columns; in the printer branch the same field carries an unrelated printer column, e.g.
     * taxPercentageField holds the logo-print flag and tareField the invoice sorting. Check both
     * constructor branches before renaming or reusing one.
     */
    public final String idField;
    public final String typeField;
    public final String numberField;
    public final String imageField;
    public final String shortTextField;
    public final String longTextField;
    public final String memoField;
    public final String groupIdField;
    public final String statusField;
    public final String sortIndexField;
    public final String quantityUnitField;
    public final String purchasePriceField;
    public final String salesPriceField;
    public final String salesPrice2Field;
    public final String salesPrice3Field;
    public final String salesPrice4Field;
    public final String depositPriceField;
    public final String discountIdField;
    public final String printVoucherField;
    public final String printDepositVoucherField;
    public final String taxPercentageField;
    public final String taxPercentage2Field;
    public final String bookingMethodField;
    public final String bookingFocusField;
    public final String bookingTextTemplatesField;
    public final String alterQuantityField;
    public final String alterSalesPriceField;
    public final String alterTextField;
    public final String alterMemoTextField;
    public final String quantityDecimalPlacesField;
    public final String ratingField;
    public final String warehouseIdField;
    public final String cashboxesField;
    public final String tareField;

    /**
     * Resolves every header label once from string resources, so the column names follow the app
     * language at construction time. Import finds columns with the same strings, so a file only
     * matches if its headers equal these labels. Both branches assign every field because all of
     * them are final.
     */
    public ProductPrinterExchange(Context context, int i) {
        switch (i) {
            case 1:
                this.kind = i;
                this.contextRef = new WeakReference<>(context);
                this.title = context.getString(R.string.lbl_products);
                this.fileNameBase = context.getString(R.string.lbl_fileNameProducts);
                this.idField = context.getString(R.string.lbl_fieldNameProductID);
                this.typeField = context.getString(R.string.lbl_fieldNameProductType);
                this.numberField = context.getString(R.string.lbl_fieldNameProductNumber);
                this.imageField = context.getString(R.string.lbl_fieldNameProductImage);
                this.shortTextField = context.getString(R.string.lbl_fieldNameProductTextShort);
                this.longTextField = context.getString(R.string.lbl_fieldNameProductTextLong);
                this.memoField = context.getString(R.string.lbl_fieldNameMemoText);
                this.groupIdField = context.getString(R.string.lbl_fieldNameProductGroupID);
                this.statusField = context.getString(R.string.lbl_fieldNameStatus);
                this.sortIndexField = context.getString(R.string.lbl_fieldNameSortIndex);
                this.quantityUnitField = context.getString(R.string.lbl_fieldNameProductQuantityUnit);
                this.purchasePriceField = context.getString(R.string.lbl_fieldNameProductPurchasePrice);
                this.salesPriceField = context.getString(R.string.lbl_fieldNameProductSalesPrice);
                // The three extra price levels are the base label plus a space and the level
                // number; a base label of Price gives Price 2, Price 3 and Price 4.
                this.salesPrice2Field = context.getString(R.string.lbl_fieldNameProductSalesPrice) + " 2";
                this.salesPrice3Field = context.getString(R.string.lbl_fieldNameProductSalesPrice) + " 3";
                this.salesPrice4Field = context.getString(R.string.lbl_fieldNameProductSalesPrice) + " 4";
                this.depositPriceField = context.getString(R.string.lbl_fieldNameProductDepositPrice);
                this.discountIdField = context.getString(R.string.lbl_fieldNameDiscountID);
                this.printVoucherField = context.getString(R.string.lbl_fieldNameProductPrintVoucher);
                this.printDepositVoucherField = context.getString(R.string.lbl_fieldNameProductPrintDepositVoucher);
                this.taxPercentageField = context.getString(R.string.lbl_fieldNameProductTaxPercentage);
                this.taxPercentage2Field = context.getString(R.string.lbl_fieldNameProductTaxPercentage2);
                this.bookingMethodField = context.getString(R.string.lbl_fieldNameProductBookingMethod);
                this.bookingFocusField = context.getString(R.string.lbl_fieldNameProductBookingFocus);
                this.bookingTextTemplatesField = context.getString(R.string.lbl_fieldNameProductBookingTextTemplates);
                this.alterQuantityField = context.getString(R.string.lbl_fieldNameProductAlterQuantity);
                this.alterSalesPriceField = context.getString(R.string.lbl_fieldNameProductAlterSalesPrice);
                this.alterTextField = context.getString(R.string.lbl_fieldNameProductAlterText);
                this.alterMemoTextField = context.getString(R.string.lbl_fieldNameProductAlterMemoText);
                this.quantityDecimalPlacesField = context.getString(R.string.lbl_fieldNameProductQuantityDecimalPlaces);
                this.ratingField = context.getString(R.string.lbl_fieldNameRating);
                this.warehouseIdField = context.getString(R.string.lbl_fieldNameWarehouseID);
                this.cashboxesField = context.getString(R.string.lbl_fieldNameCashboxes);
                this.tareField = context.getString(R.string.lbl_fieldNameProductTare);
                return;
            // Printer labels. Each field here must carry the same printer property that
            // exportPrinters writes and importPrinters reads under it, or an exported file no
            // longer imports into the right settings.
            default:
                this.kind = i;
                this.contextRef = new WeakReference<>(context);
                this.title = context.getString(R.string.lbl_printers);
                this.fileNameBase = context.getString(R.string.lbl_fileNamePrinters);
                this.idField = context.getString(R.string.lbl_fieldNamePrinterID);
                this.typeField = context.getString(R.string.lbl_fieldNamePrinterName);
                this.numberField = context.getString(R.string.lbl_fieldNameSortIndex);
                this.imageField = context.getString(R.string.lbl_fieldNameStatus);
                this.shortTextField = context.getString(R.string.lbl_fieldNamePrinterDriver);
                this.longTextField = context.getString(R.string.lbl_fieldNamePrinterAddress);
                this.memoField = context.getString(R.string.lbl_fieldNamePrinterPaperWidth);
                this.groupIdField = context.getString(R.string.lbl_fieldNamePrinterInvoicePrintEnabled);
                this.statusField = context.getString(R.string.lbl_fieldNamePrinterInvoiceCopyPrintEnabled);
                this.sortIndexField = context.getString(R.string.lbl_fieldNamePrinterInvoicePrintForm);
                this.quantityUnitField = context.getString(R.string.lbl_fieldNamePrinterInvoicePrintFormCustom);
                this.purchasePriceField = context.getString(R.string.lbl_fieldNamePrinterVoucherPrintEnabled);
                this.salesPriceField = context.getString(R.string.lbl_fieldNamePrinterVoucherCopyPrintEnabled);
                this.salesPrice2Field = context.getString(R.string.lbl_fieldNamePrinterVoucherProductGroups);
                this.salesPrice3Field = context.getString(R.string.lbl_fieldNamePrinterVoucherKeywords);
                this.salesPrice4Field = context.getString(R.string.lbl_fieldNamePrinterVoucherPrintForm);
                this.depositPriceField = context.getString(R.string.lbl_fieldNamePrinterVoucherPrintFormCustom);
                this.discountIdField = context.getString(R.string.lbl_fieldNamePrinterDepositVoucherPrintEnabled);
                this.printVoucherField = context.getString(R.string.lbl_fieldNamePrinterDaldaFenPrintEnabled);
                this.printDepositVoucherField = context.getString(R.string.lbl_fieldNamePrinterDrawerEnabled);
                this.taxPercentageField = context.getString(R.string.lbl_fieldNamePrinterLogoPrintEnabled);
                this.taxPercentage2Field = context.getString(R.string.lbl_fieldNamePrinterHeaderTextPrintEnabled);
                this.bookingMethodField = context.getString(R.string.lbl_fieldNamePrinterFooterTextPrintEnabled);
                this.bookingFocusField = context.getString(R.string.lbl_fieldNamePrinterCustomerPrintEnabled);
                this.bookingTextTemplatesField = context.getString(R.string.lbl_fieldNamePrinterPaymentsPrintEnabled);
                this.alterQuantityField = context.getString(R.string.lbl_fieldNamePrinterBidirectionalEnabled);
                this.alterSalesPriceField = context.getString(R.string.lbl_fieldNamePrinterCutterEnabled);
                this.alterTextField = context.getString(R.string.lbl_fieldNamePrinterQRCodeEnabled);
                this.alterMemoTextField = context.getString(R.string.lbl_fieldNamePrinterVoucherCancelationPrintEnabled);
                this.quantityDecimalPlacesField = context.getString(R.string.lbl_fieldNamePrinterPrintPause);
                this.ratingField = context.getString(R.string.lbl_fieldNamePrinterVoucherPrintSorting);
                this.warehouseIdField = context.getString(R.string.lbl_fieldNamePrinterBarcodePrintMode);
                this.cashboxesField = context.getString(R.string.lbl_fieldNamePrinterInvoicePaymentMethods);
                this.tareField = context.getString(R.string.lbl_fieldNamePrinterInvoicePrintSorting);
                return;
        }
    }

    /**
     * Writes every printer from Printer2.listPrinters into one file under path, or with infoOnly
     * only reports how many would be written and to which file. fileType 2 selects Excel built on
     * a raw template resource and 1 selects CSV; any other value logs an error and returns with an
     * empty info message. The header list decides which columns the file has; each row then sets
     * printer properties by column label.
     */
    private final void exportPrinters(String path, int fileType, DateIntervalEnum dateInterval, boolean infoOnly) {
        Context context = contextRef.get();
        // Resets the message first, so an early return leaves an empty info state rather than text
        // left from an earlier run.
        state.setInfo();
        state.setText("");
        if (active && context != null) {
            try {
                List<Printer2> printers = Printer2.listPrinters();
                if (infoOnly) {
                    state.setInfo();
                    // $1 receives the printer count and $2 the file name from format; three
                    // printers with type 1 give 3 and the base name with .csv.
                    state.setText(context.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(printers.size()))
                            .replace("$2", format(fileType, null)));
                    return;
                }
                // Opening with append false truncates any existing file of the same name before
                // anything is written.
                File file = new File(path + File.separator + format(fileType, null));
                FileOutputStream stream = new FileOutputStream(file, false);
                SpreadsheetWriter writer;
                if (fileType == 2) {
                    ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                    writer = excelWriter;
                    // The Excel writer starts from a bundled template read from raw resources and
                    // writes into the file stream.
                    excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), stream);
                } else {
                    if (fileType != 1) {
                        AppLogger.error("PrinterExImport.exportData: unsupported file type ".concat(ExceptionLogger.fileTypeName(fileType)));
                        return;
                    }
                    CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                    writer = csvWriter;
                    // CSV has no template, so null is passed where the Excel path passes the
                    // template stream.
                    csvWriter.openForWriting(null, stream);
                }
                // The licensed count decides the columns. Value 2 gets the full set, any nonzero
                // value adds a second group, and 0 keeps only the fourteen columns always present:
                // id, name, sort index, status, driver, address, paper width, header text, footer
                // text, drawer, invoice print, voucher print, bidirectional and cutter.
                int licensedCount = LicenseManager.getLicensedCount();
                ArrayList<String> headers = new ArrayList<>();
                headers.add(idField);
                headers.add(typeField);
                headers.add(numberField);
                headers.add(imageField);
                headers.add(shortTextField);
                headers.add(longTextField);
                headers.add(memoField);
                if (licensedCount == 2) {
                    headers.add(taxPercentageField);
                }
                headers.add(taxPercentage2Field);
                headers.add(bookingMethodField);
                // Customer printing gets a column only when customer handling is on in settings
                // and the licensed count is nonzero.
                if (licensedCount != 0 && SettingKey.CUSTOMER_HANDLING.getIntValue() != 0) {
                    headers.add(bookingFocusField);
                }
                headers.add(printDepositVoucherField);
                headers.add(groupIdField);
                if (licensedCount == 2) {
                    headers.add(statusField);
                }
                if (licensedCount == 2) {
                    headers.add(sortIndexField);
                }
                if (licensedCount == 2) {
                    headers.add(quantityUnitField);
                }
                if (licensedCount == 2) {
                    headers.add(cashboxesField);
                }
                headers.add(purchasePriceField);
                if (licensedCount == 2) {
                    headers.add(salesPriceField);
                }
                if (licensedCount == 2) {
                    headers.add(salesPrice2Field);
                }
                if (licensedCount == 2) {
                    headers.add(salesPrice3Field);
                }
                if (licensedCount != 0) {
                    headers.add(salesPrice4Field);
                }
                if (licensedCount == 2) {
                    headers.add(depositPriceField);
                }
                // The deposit-voucher flag, which travels in discountIdField, gets a column only
                // with deposit handling enabled.
                if (licensedCount != 0 && SettingKey.ENABLE_DEPOSIT_HANDLING.isEnabled()) {
                    headers.add(discountIdField);
                }
                if (licensedCount != 0) {
                    headers.add(printVoucherField);
                }
                if (licensedCount != 0) {
                    headers.add(bookingTextTemplatesField);
                }
                headers.add(alterQuantityField);
                headers.add(alterSalesPriceField);
                // The QR code column needs the full license and a license version of at least
                // VERSION_3_7.
                if (licensedCount == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
                    headers.add(alterTextField);
                }
                if (licensedCount == 2) {
                    headers.add(alterMemoTextField);
                }
                if (licensedCount == 2) {
                    headers.add(quantityDecimalPlacesField);
                }
                if (licensedCount != 0) {
                    headers.add(ratingField);
                }
                if (licensedCount == 2) {
                    headers.add(warehouseIdField);
                }
                if (licensedCount != 0) {
                    headers.add(tareField);
                }
                // Headers are set before the first appendRow; every put below addresses its column
                // by one of these labels.
                writer.setHeaders(headers);
                // Every row sets each printer property by column label, including properties whose
                // label was left out of the header list. Flags go out as yes/no labels and the two
                // sorting settings as enum names, which importPrinters maps back.
                for (Printer2 printer : printers) {
                    // Cancellation is checked before each row. The writer is closed at once,
                    // writeToOutputStream is skipped and no success message is set.
                    if (!active) {
                        writer.close();
                        return;
                    }
                    writer.appendRow();
                    writer.putLong(printer.id, idField);
                    writer.putString(typeField, printer.name);
                    writer.putInt(printer.sortIndex, numberField);
                    // status.code is the numeric code that importPrinters turns back into a status
                    // with ItemStatus.fromCode.
                    writer.putInt(printer.status.code, imageField);
                    writer.putString(shortTextField, printer.getDriverType().key);
                    writer.putString(longTextField, printer.address);
                    writer.putInt(printer.paperWidth, memoField);
                    writer.putString(taxPercentageField, Utility.yesNoLabel(printer.logoPrintEnabled));
                    writer.putString(taxPercentage2Field, Utility.yesNoLabel(printer.headerTextPrintEnabled));
                    writer.putString(bookingMethodField, Utility.yesNoLabel(printer.footerTextPrintEnabled));
                    writer.putString(bookingFocusField, Utility.yesNoLabel(printer.customerPrintEnabled));
                    writer.putString(printDepositVoucherField, Utility.yesNoLabel(printer.drawerEnabled));
                    writer.putString(groupIdField, Utility.yesNoLabel(printer.invoicePrintEnabled));
                    writer.putString(statusField, Utility.yesNoLabel(printer.invoiceCopyPrintEnabled));
                    // The key of the effective invoice form is written; on import
                    // PrintFormType.fromKey turns that key back into a form type. The voucher form
                    // below works the same way.
                    writer.putString(sortIndexField, printer.getEffectiveInvoicePrintForm().key);
                    writer.putString(quantityUnitField, printer.invoicePrintFormCustom);
                    writer.putString(cashboxesField, printer.invoicePaymentMethods);
                    writer.putString(purchasePriceField, Utility.yesNoLabel(printer.voucherPrintEnabled));
                    writer.putString(salesPriceField, Utility.yesNoLabel(printer.voucherCopyPrintEnabled));
                    writer.putString(salesPrice2Field, printer.voucherProductGroups);
                    writer.putString(salesPrice3Field, printer.voucherKeywords);
                    writer.putString(salesPrice4Field, printer.getEffectiveVoucherPrintForm().key);
                    writer.putString(depositPriceField, printer.voucherPrintFormCustom);
                    writer.putString(discountIdField, Utility.yesNoLabel(printer.depositVoucherPrintEnabled));
                    writer.putString(printVoucherField, Utility.yesNoLabel(printer.daldaFenPrintEnabled));
                    writer.putString(bookingTextTemplatesField, Utility.yesNoLabel(printer.paymentsPrintEnabled));
                    writer.putString(alterQuantityField, Utility.yesNoLabel(printer.bidirectionalEnabled));
                    writer.putString(alterSalesPriceField, Utility.yesNoLabel(printer.cutterEnabled));
                    writer.putString(alterTextField, Utility.yesNoLabel(printer.qrCodeEnabled));
                    writer.putString(alterMemoTextField, Utility.yesNoLabel(printer.voucherCancelationPrintEnabled));
                    writer.putInt(printer.printPause, quantityDecimalPlacesField);
                    writer.putString(ratingField, printer.voucherPrintSorting.name());
                    writer.putInt(printer.barcodePrintMode, warehouseIdField);
                    writer.putString(tareField, printer.invoicePrintSorting.name());
                }
                // Only here is the collected sheet written to the stream. After closing, the file
                // is passed to FileHelper.updateFileInMediaStore and the success text reports the
                // number of printers.
                writer.writeToOutputStream();
                writer.close();
                FileHelper.updateFileInMediaStore(context, file);
                state.setInfo();
                state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(printers.size())));
                return;
            } catch (Exception e) {
                state.setError();
                if (e.getMessage() != null) {
                    state.setText(e.getMessage());
                } else {
                    StringUtils.reportException(e, state);
                }
            }
        }
    }

    /**
     * Export entry point. Kind 0 goes to exportPrinters; any other kind runs the product export
     * inline, with the same steps: reset the message, load all products, preview or open the file,
     * build headers from the license, write rows, flush and report.
     */
    @Override
    public final void apply(String path, int fileType, DateIntervalEnum dateInterval, boolean infoOnly) {
        switch (kind) {
            case 0:
                exportPrinters(path, fileType, dateInterval, infoOnly);
                return;
            default:
                {
                    Context context = contextRef.get();
                    state.setInfo();
                    state.setText("");
                    if (active && context != null) {
                        try {
                            ArrayList<Product> products = Product.getAll();
                            // With infoOnly nothing is opened or written; the message gives the
                            // product count as $1 and the file name as $2.
                            if (infoOnly) {
                                state.setInfo();
                                state.setText(context.getString(R.string.txt_exportInfo)
                                        .replace("$1", Integer.toString(products.size())).replace("$2", format(fileType, null)));
                                return;
                            }
                            File file = new File(path + File.separator + format(fileType, null));
                            FileOutputStream stream = new FileOutputStream(file, false);
                            SpreadsheetWriter writer;
                            if (fileType == 2) {
                                ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
                                writer = excelWriter;
                                excelWriter.openForWriting(context.getResources().openRawResource(R.raw.excel_template), stream);
                            } else {
                                if (fileType != 1) {
                                    AppLogger.error("ProductExImport.exportData: unsupported file type "
                                            .concat(ExceptionLogger.fileTypeName(fileType)));
                                    return;
                                }
                                CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
                                writer = csvWriter;
                                csvWriter.openForWriting(null, stream);
                            }
                            // Product columns depend on the licensed count, where the code tests 0
                            // to 3, and on numbered licensed features: 5 gates the warehouse
                            // column, 4 the cashboxes column and 2 the tare column.
                            int licensedCount = LicenseManager.getLicensedCount();
                            boolean hasWarehouseFeature = LicenseManager.hasLicensedFeature(5);
                            // Trace for count 0 with no features and deposit handling off gives
                            // ten columns: id, short text, long text, memo, group, sort index,
                            // sales price, print voucher, status and image. Count 3 with
                            // alternative tax off gives fourteen: it adds number, decimal places,
                            // price 2, tax and booking templates, but has no image column.
                            ArrayList<String> headers = new ArrayList<>();
                            headers.add(idField);
                            if (licensedCount == 2) {
                                headers.add(typeField);
                            }
                            if (licensedCount == 3 || licensedCount == 2) {
                                headers.add(numberField);
                            }
                            headers.add(shortTextField);
                            headers.add(longTextField);
                            headers.add(memoField);
                            headers.add(groupIdField);
                            headers.add(sortIndexField);
                            if (licensedCount == 2) {
                                headers.add(quantityUnitField);
                            }
                            if (licensedCount == 3 || licensedCount == 2) {
                                headers.add(quantityDecimalPlacesField);
                            }
                            if (licensedCount == 1 || licensedCount == 2) {
                                headers.add(purchasePriceField);
                            }
                            headers.add(salesPriceField);
                            if (licensedCount == 3 || licensedCount == 2) {
                                headers.add(salesPrice2Field);
                            }
                            if (licensedCount == 2) {
                                headers.add(salesPrice3Field);
                            }
                            if (licensedCount == 2) {
                                headers.add(salesPrice4Field);
                            }
                            if (licensedCount == 1 || licensedCount == 2) {
                                headers.add(discountIdField);
                            }
                            if (licensedCount == 3 || licensedCount == 2) {
                                headers.add(taxPercentageField);
                                // The second tax column appears only when alternative tax handling
                                // is configured, and only at license levels that also carry the
                                // first tax column.
                                if (AppUtils.getTaxAlternativeHandling() != 0) {
                                    headers.add(taxPercentage2Field);
                                }
                            }
                            if (licensedCount != 0 && SettingKey.ENABLE_DEPOSIT_HANDLING.isEnabled()) {
                                headers.add(depositPriceField);
                            }
                            headers.add(printVoucherField);
                            if (licensedCount != 0 && SettingKey.ENABLE_DEPOSIT_HANDLING.isEnabled()) {
                                headers.add(printDepositVoucherField);
                            }
                            headers.add(statusField);
                            if (licensedCount == 2) {
                                headers.add(bookingMethodField);
                                headers.add(bookingFocusField);
                            }
                            // The license count is read again here instead of reusing
                            // licensedCount, and the row loop reads it once more per row. Header
                            // and rows use the same 2-or-3 rule, so the templates column and its
                            // values appear together.
                            int currentLicensedCount = LicenseManager.getLicensedCount();
                            if (currentLicensedCount == 2 || currentLicensedCount == 3) {
                                headers.add(bookingTextTemplatesField);
                            }
                            if (licensedCount == 2) {
                                headers.add(alterQuantityField);
                                headers.add(alterSalesPriceField);
                                headers.add(alterTextField);
                                headers.add(alterMemoTextField);
                                headers.add(ratingField);
                            }
                            if (licensedCount == 2 && hasWarehouseFeature) {
                                headers.add(warehouseIdField);
                            }
                            // Count 3 is the only level without an image column.
                            if (licensedCount != 3) {
                                headers.add(imageField);
                            }
                            if (LicenseManager.hasLicensedFeature(4)) {
                                headers.add(cashboxesField);
                            }
                            if (LicenseManager.hasLicensedFeature(2)) {
                                headers.add(tareField);
                            }
                            writer.setHeaders(headers);
                            // Each row sets every product field by label, and the header list
                            // alone decides which of them become columns.
                            for (Product product : products) {
                                // Cancellation returns at once; writeToOutputStream and the
                                // success message are skipped.
                                if (!active) {
                                    return;
                                }
                                writer.appendRow();
                                writer.putLong(product.id, idField);
                                writer.putInt(product.productType.code, typeField);
                                writer.putString(numberField, product.getProductNumber());
                                writer.putString(imageField, product.imagePath);
                                writer.putString(shortTextField, product.textShort);
                                writer.putString(longTextField, product.textLong);
                                writer.putString(memoField, product.memoText);
                                writer.putLong(product.groupId, groupIdField);
                                writer.putInt(product.sortIndex, sortIndexField);
                                writer.putString(quantityUnitField, product.getQuantityUnitOrDefault());
                                writer.putInt(product.getQuantityDecimalPlaces(), quantityDecimalPlacesField);
                                // Money values pass through Utility.roundTo with 6 places and tax
                                // percentages below with 2 places before they are written as
                                // currency or percent cells.
                                writer.putCurrency(purchasePriceField, Utility.roundTo(product.purchasePrice, 6));
                                writer.putCurrency(salesPriceField, Utility.roundTo(product.getPrice(1, 0.0, false), 6));
                                // Price levels 2 to 4 have three outcomes. Several prices are
                                // written as the product's formatted price text; otherwise, when
                                // hasPriceFor(0.0, level) holds, a single currency cell is
                                // written; otherwise the cell is left unset. Import reads these
                                // columns as text into setSalesPrices, so both written forms go
                                // back through one setter.
                                if (product.hasMultiplePrices(2)) {
                                    writer.putString(salesPrice2Field, product.formatSalesPrices(2));
                                } else if (product.hasPriceFor(0.0, 2)) {
                                    writer.putCurrency(salesPrice2Field, Utility.roundTo(product.getPrice(2, 0.0, false), 6));
                                }
                                if (product.hasMultiplePrices(3)) {
                                    writer.putString(salesPrice3Field, product.formatSalesPrices(3));
                                } else if (product.hasPriceFor(0.0, 3)) {
                                    writer.putCurrency(salesPrice3Field, Utility.roundTo(product.getPrice(3, 0.0, false), 6));
                                }
                                if (product.hasMultiplePrices(4)) {
                                    writer.putString(salesPrice4Field, product.formatSalesPrices(4));
                                } else if (product.hasPriceFor(0.0, 4)) {
                                    writer.putCurrency(salesPrice4Field, Utility.roundTo(product.getPrice(4, 0.0, false), 6));
                                }
                                // -1 means the product has no discount, so the cell stays unset;
                                // import reads this column with -1 as the default.
                                if (product.getDiscountId() != -1L) {
                                    writer.putLong(product.getDiscountId(), discountIdField);
                                }
                                writer.putCurrency(depositPriceField, Utility.roundTo(product.depositPrice, 6));
                                writer.putString(printVoucherField, Utility.yesNoLabel(product.printVoucher));
                                writer.putString(printDepositVoucherField, Utility.yesNoLabel(product.printDepositVoucher));
                                writer.putInt(product.status.code, statusField);
                                writer.putPercent(taxPercentageField, Utility.roundTo(product.taxPercentage, 2));
                                writer.putPercent(taxPercentage2Field, Utility.roundTo(product.taxPercentage2, 2));
                                writer.putInt(product.getBookingMethod(), bookingMethodField);
                                // Read per row and gated by the same 2-or-3 rule as the header, so
                                // template text is written only when its column exists.
                                int rowLicensedCount = LicenseManager.getLicensedCount();
                                if (rowLicensedCount == 2 || rowLicensedCount == 3) {
                                    // Variants go out as text from
                                    // ProductVariant.serializeVariants; updateProduct rebuilds
                                    // them with parseVariants.
                                    writer.putString(bookingTextTemplatesField, ProductVariant.serializeVariants(product.bookingTextTemplates));
                                }
                                writer.putInt(product.bookingFocus, bookingFocusField);
                                writer.putString(alterQuantityField, Utility.yesNoLabel(product.isAlterQuantity()));
                                writer.putString(alterSalesPriceField, Utility.yesNoLabel(product.alterSalesPrice));
                                writer.putString(alterTextField, Utility.yesNoLabel(product.alterText));
                                writer.putString(alterMemoTextField, Utility.yesNoLabel(product.alterMemoText));
                                writer.putInt(product.rating, ratingField);
                                long balancesId = product.balancesId;
                                // The same -1 convention applies to the warehouse link: an
                                // unlinked product leaves the cell unset.
                                if (balancesId != -1L) {
                                    writer.putLong(balancesId, warehouseIdField);
                                }
                                writer.putString(cashboxesField, product.cashboxes);
                                // Tare is gated by feature 2 here as in the header list, so the
                                // value and its column come and go together.
                                if (LicenseManager.hasLicensedFeature(2)) {
                                    writer.putString(tareField, product.scaleTare);
                                }
                            }
                            writer.writeToOutputStream();
                            writer.close();
                            // The file is passed to FileHelper.updateFileInMediaStore with the
                            // application context, and the success text reports the product count.
                            FileHelper.updateFileInMediaStore(context.getApplicationContext(), file);
                            state.setInfo();
                            state.setText(context.getString(R.string.txt_exportSuccess)
                                    .replace("$1", Integer.toString(products.size())));
                            return;
                        } catch (Exception e) {
                            state.setError();
                            if (e.getMessage() != null) {
                                state.setText(e.getMessage());
                            } else {
                                StringUtils.reportException(e, state);
                            }
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Builds the file name that export and import share: the base label plus .csv for type 1 or
     * .xlsx for type 2, no extension for any other type, then FileHelper.sanitizeFileName.
     * dateInterval is not used, and both kind branches compute the same name from their own base
     * label.
     */
    @Override
    public final String format(int fileType, DateIntervalEnum dateInterval) {
        switch (kind) {
            case 0:
                {
                    String fileName = this.fileNameBase;
                    if (fileType == 1) {
                        fileName = StringUtils.concat(fileName, ".csv");
                    } else if (fileType == 2) {
                        fileName = StringUtils.concat(fileName, ".xlsx");
                    }
                    return FileHelper.sanitizeFileName(fileName);
                }
            default:
                {
                    String fileName = this.fileNameBase;
                    if (fileType == 1) {
                        fileName = StringUtils.concat(fileName, ".csv");
                    } else if (fileType == 2) {
                        fileName = StringUtils.concat(fileName, ".xlsx");
                    }
                    return FileHelper.sanitizeFileName(fileName);
                }
        }
    }

    /**
     * Both branches return title, so the key is the localized plural label of the record family.
     */
    @Override
    public final String getKey() {
        switch (this.kind) {
            case 0:
                return this.title;
            default:
                return this.title;
        }
    }

    /**
     * Import entry point. It opens the file named by format inside path, picks the Excel or CSV
     * reader, and hands it to importPrinters for kind 0 or importProducts for any other kind;
     * infoOnly only counts rows. A missing file gives the not-found message with the file name;
     * any other failure gives the read-error message followed by the exception text.
     */
    @Override
    public final void update(String path, int fileType, boolean infoOnly) {
        switch (kind) {
            case 0:
                {
                    Context context = contextRef.get();
                    state.setInfo();
                    state.setText("");
                    if (active && context != null) {
                        try {
                            FileInputStream stream = new FileInputStream(path + File.separator + format(fileType, null));
                            SpreadsheetWriter reader;
                            if (fileType == 2) {
                                reader = new ExcelSpreadsheetWriter();
                            } else {
                                // For printers an unsupported file type returns without a log
                                // entry, leaving the cleared info message.
                                if (fileType != 1) {
                                    return;
                                }
                                reader = new CsvSpreadsheetWriter(3);
                            }
                            // The reader is opened here, before importPrinters starts calling
                            // nextRow.
                            reader.openForReading(stream);
                            importPrinters(context, reader, fileType, infoOnly);
                        } catch (FileNotFoundException e) {
                            state.setError();
                            state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", format(fileType, null)));
                        } catch (Exception e) {
                            state.setError();
                            Message2 message = state;
                            // The message starts with the localized read-error text naming the
                            // file and a space; StringUtils.appendException then adds the
                            // exception details to it.
                            StringUtils.appendException(e,
                                    new StringBuilder()
                                    .append(context.getString(R.string.txt_importFileReadError)
                                    .replace("$1", format(fileType, null))).append(" "), " ", message);
                        }
                    }
                    return;
                }
            default:
                {
                    Context context = contextRef.get();
                    state.setInfo();
                    state.setText("");
                    if (active && context != null) {
                        // The full path is built once and used for both the log line and the
                        // stream.
                        String filePath = StringUtils.newBuilder(path).append(File.separator).append(format(fileType, null)).toString();
                        AppLogger.info("ProductExImport.importFileData: import data from file '" + filePath + "'.");
                        try {
                            // try-with-resources closes the stream after importProducts returns or
                            // throws; the outer catches then handle any exception.
                            try (FileInputStream stream = new FileInputStream(filePath)) {
                                SpreadsheetWriter reader;
                                if (fileType == 2) {
                                    reader = new ExcelSpreadsheetWriter();
                                    reader.openForReading(stream);
                                    importProducts(context, reader, fileType, infoOnly);
                                } else if (fileType != 1) {
                                    AppLogger.warn("ProductExImport.importFileData: unsupported file type '"
                                            + ExceptionLogger.fileTypeName(fileType) + "'.");
                                } else {
                                    reader = new CsvSpreadsheetWriter(3);
                                    reader.openForReading(stream);
                                    importProducts(context, reader, fileType, infoOnly);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            ExceptionLogger.warn("ProductExImport.importFileData: could not find file '", filePath, "'.");
                            state.setError();
                            state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", format(fileType, null)));
                        } catch (Exception e) {
                            AppLogger.logException("ProductExImport.importFileData: failed.", e);
                            state.setError();
                            Message2 message = state;
                            StringUtils.appendException(e,
                                    new StringBuilder()
                                    .append(context.getString(R.string.txt_importFileReadError)
                                    .replace("$1", format(fileType, null))).append(" "), " ", message);
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Creates or updates one printer per row, inside a database transaction held under
     * CashboxDbHelper.lock. The id cell picks the target: empty or * creates a new printer; a
     * valid id updates that printer or inserts one with it; an invalid id is counted and skipped;
     * an id repeated in the file is skipped and listed. With infoOnly the same checks and counts
     * run but no printer is touched.
     */
    public void importPrinters(Context context, SpreadsheetWriter reader, int fileType, boolean infoOnly) {
        try {
            StringBuilder sb = new StringBuilder();
            int count;
            int invalidIdCount;
            // The lock serializes the import with other code that synchronizes on it. The
            // transaction is opened before the first row and ended after the last.
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                ArrayList<Long> listLongs = new ArrayList<>();
                count = 0;
                invalidIdCount = 0;
                while (true) {
                    boolean hasRow = reader.nextRow();
                    // printer stays null in infoOnly mode, so every write below is guarded by
                    // !infoOnly.
                    Printer2 printer = null;
                    if (!hasRow) {
                        break;
                    }
                    if (!active) {
                        reader.close();
                        return;
                    }
                    String str = "";
                    // Without an id column str stays empty, so every row creates a new printer.
                    if (reader.hasHeader(idField)) {
                        str = reader.getString(idField, "").trim();
                    }
                    // A cell of " 12 " trims to 12 and targets printer 12 if isValidId accepts it.
                    // abc parses to the default -1 and goes through the same check.
                    if (!str.isEmpty() && !"*".equals(str)) {
                        long longOrDefault = Utility.parseLongOrDefault(-1L, str);
                        if (!DBManager.isValidId(longOrDefault)) {
                            invalidIdCount++;
                            continue;
                        }
                        // IDs already used are kept in listLongs, so a second row with id 12 is
                        // skipped instead of overwriting the first row's values.
                        if (listLongs.contains(longOrDefault)) {
                            // only the first few duplicate IDs are listed in the message
                            if (sb.length() < 50) {
                                sb.append(longOrDefault);
                                sb.append(", ");
                            }
                            continue;
                        }
                        listLongs.add(Long.valueOf(longOrDefault));
                        printer = Printer2.findById(longOrDefault);
                        // findById counts as not found when it returns null or a printer with id
                        // -1. Outside preview a printer is inserted under the file's id with an
                        // empty name, which the name column below fills in.
                        if ((printer == null || printer.id == -1L) && !infoOnly) {
                            printer = Printer2.insertPrinter(longOrDefault, "");
                        }
                    } else if (!infoOnly) {
                        // A row without an id gets a new printer from Printer2.createPrinter.
                        printer = Printer2.createPrinter();
                    }
                    if (!infoOnly) {
                        // Most properties go through Printer2 setters; sort index, product groups,
                        // deposit voucher and print pause are compared, saved and, except for sort
                        // index, protocoled inline.
                        if (reader.hasHeader(typeField)) {
                            printer.setPrinterName(reader.getString(typeField, ""));
                        }
                        if (reader.hasHeader(numberField)) {
                            // A changed sort index is saved directly, without a protocol entry; an
                            // unchanged value skips the save.
                            int sortIndex = reader.getInt(numberField, 0);
                            if (printer.sortIndex != sortIndex) {
                                printer.sortIndex = sortIndex;
                                printer.save();
                            }
                        }
                        if (reader.hasHeader(imageField)) {
                            printer.setStatus(ItemStatus.fromCode(reader.getInt(imageField, 0)));
                        }
                        if (reader.hasHeader(shortTextField)) {
                            printer.setPrinterDriver(reader.getString(shortTextField, ""));
                        }
                        if (reader.hasHeader(longTextField)) {
                            printer.setPrinterAddress(reader.getString(longTextField, ""));
                        }
                        if (reader.hasHeader(memoField)) {
                            // 32 is the default handed to getInt for the paper width column.
                            printer.setPaperWidth(reader.getInt(memoField, 32));
                        }
                        if (reader.hasHeader(taxPercentageField)) {
                            // Flags come back from the yes/no labels written by exportPrinters,
                            // read through Utility.parseBoolean.
                            printer.setLogoPrintEnabled(Utility.parseBoolean(reader.getString(taxPercentageField, "")));
                        }
                        if (reader.hasHeader(taxPercentage2Field)) {
                            printer.setHeaderTextPrintEnabled(Utility.parseBoolean(reader.getString(taxPercentage2Field, "")));
                        }
                        if (reader.hasHeader(bookingMethodField)) {
                            printer.setFooterTextPrintEnabled(Utility.parseBoolean(reader.getString(bookingMethodField, "")));
                        }
                        if (reader.hasHeader(bookingFocusField)) {
                            printer.setCustomerPrintEnabled(Utility.parseBoolean(reader.getString(bookingFocusField, "")));
                        }
                        if (reader.hasHeader(printDepositVoucherField)) {
                            printer.setDrawerEnabled(Utility.parseBoolean(reader.getString(printDepositVoucherField, "")));
                        }
                        if (reader.hasHeader(groupIdField)) {
                            printer.setInvoicePrintEnabled(Utility.parseBoolean(reader.getString(groupIdField, "")));
                        }
                        if (reader.hasHeader(statusField)) {
                            printer.setInvoiceCopyPrintEnabled(Utility.parseBoolean(reader.getString(statusField, "")));
                        }
                        if (reader.hasHeader(sortIndexField)) {
                            printer.setInvoicePrintForm(PrintFormType.fromKey(reader.getString(sortIndexField, "")));
                        }
                        if (reader.hasHeader(quantityUnitField)) {
                            printer.setInvoicePrintFormCustom(reader.getString(quantityUnitField, ""));
                        }
                        if (reader.hasHeader(cashboxesField)) {
                            printer.setInvoicePaymentsFilter(reader.getString(cashboxesField, ""));
                        }
                        if (reader.hasHeader(purchasePriceField)) {
                            printer.setVoucherPrintEnabled(Utility.parseBoolean(reader.getString(purchasePriceField, "")));
                        }
                        if (reader.hasHeader(salesPriceField)) {
                            printer.setVoucherCopyPrintEnabled(Utility.parseBoolean(reader.getString(salesPriceField, "")));
                        }
                        if (reader.hasHeader(salesPrice2Field)) {
                            // A null cell becomes empty text so the equals check and the stored
                            // filter never hold null. A change writes a protocol entry with the
                            // old and new group descriptions, then saves.
                            String productGroups = reader.getString(salesPrice2Field, "");
                            if (productGroups == null) {
                                productGroups = "";
                            }
                            if (!printer.voucherProductGroups.equals(productGroups)) {
                                EntityType entityType = EntityType.PRINTER;
                                ProtocolEntry.logWithResource(R.string.lbl_voucherProductGroupsFilter, printer.id, printer.name,
                                        Printer2.describeProductGroups(printer.voucherProductGroups),
                                        Printer2.describeProductGroups(productGroups), entityType);
                                printer.voucherProductGroups = productGroups;
                                printer.save();
                            }
                        }
                        if (reader.hasHeader(salesPrice3Field)) {
                            printer.setVoucherKeywordFilter(reader.getString(salesPrice3Field, ""));
                        }
                        if (reader.hasHeader(salesPrice4Field)) {
                            printer.setVoucherPrintForm(PrintFormType.fromKey(reader.getString(salesPrice4Field, "")));
                        }
                        if (reader.hasHeader(depositPriceField)) {
                            printer.setVoucherPrintFormCustom(reader.getString(depositPriceField, ""));
                        }
                        if (reader.hasHeader(discountIdField)) {
                            // A changed deposit-voucher flag is protocoled with yes/no labels for
                            // the old and new values, then assigned and saved.
                            boolean newVal = Utility.parseBoolean(reader.getString(discountIdField, ""));
                            boolean oldVal = printer.depositVoucherPrintEnabled;
                            if (oldVal != newVal) {
                                EntityType entityType = EntityType.PRINTER;
                                ProtocolEntry.logWithResource(R.string.lbl_depositVoucherPrintEnabled, printer.id, printer.name,
                                        Utility.yesNoLabel(oldVal), Utility.yesNoLabel(newVal), entityType);
                                printer.depositVoucherPrintEnabled = newVal;
                                printer.save();
                            }
                        }
                        if (reader.hasHeader(printVoucherField)) {
                            printer.setDaldaFenPrintEnabled(Utility.parseBoolean(reader.getString(printVoucherField, "")));
                        }
                        if (reader.hasHeader(bookingTextTemplatesField)) {
                            printer.setPaymentsPrintEnabled(Utility.parseBoolean(reader.getString(bookingTextTemplatesField, "")));
                        }
                        if (reader.hasHeader(alterQuantityField)) {
                            printer.setBidirectionalEnabled(Utility.parseBoolean(reader.getString(alterQuantityField, "")));
                        }
                        if (reader.hasHeader(alterSalesPriceField)) {
                            printer.setCutterEnabled(Utility.parseBoolean(reader.getString(alterSalesPriceField, "")));
                        }
                        if (reader.hasHeader(alterTextField)) {
                            printer.setQRCodeEnabled(Utility.parseBoolean(reader.getString(alterTextField, "")));
                        }
                        if (reader.hasHeader(alterMemoTextField)) {
                            printer.setVoucherCancelationPrintEnabled(Utility.parseBoolean(reader.getString(alterMemoTextField, "")));
                        }
                        if (reader.hasHeader(quantityDecimalPlacesField)) {
                            // Print pause uses 0 as the default; a change is protocoled as old and
                            // new numbers, then saved.
                            int newPause = reader.getInt(quantityDecimalPlacesField, 0);
                            int oldPause = printer.printPause;
                            if (oldPause != newPause) {
                                EntityType entityType = EntityType.PRINTER;
                                ProtocolEntry.logWithResource(R.string.lbl_printPause, printer.id, printer.name,
                                        Integer.toString(oldPause), Integer.toString(newPause), entityType);
                                printer.printPause = newPause;
                                printer.save();
                            }
                        }
                        if (reader.hasHeader(ratingField)) {
                            // The cell must equal an enum name exactly, as export writes it with
                            // name(); anything else, an empty cell included, falls back to
                            // AS_BOOKED.
                            String sortingName = reader.getString(ratingField, "");
                            VoucherPrintSorting voucherSorting = VoucherPrintSorting.AS_BOOKED;
                            for (VoucherPrintSorting candidate : VoucherPrintSorting.values()) {
                                if (candidate.name().equals(sortingName)) {
                                    voucherSorting = candidate;
                                    break;
                                }
                            }
                            printer.setVoucherPrintSorting(voucherSorting);
                        }
                        if (reader.hasHeader(warehouseIdField)) {
                            printer.setBarcodePrintMode(reader.getInt(warehouseIdField, 0));
                        }
                        if (reader.hasHeader(tareField)) {
                            // Invoice sorting is resolved the same way, with AS_BOOKED as the
                            // fallback for unknown text.
                            String sortingName = reader.getString(tareField, "");
                            InvoicePrintSorting invoiceSorting = InvoicePrintSorting.AS_BOOKED;
                            for (InvoicePrintSorting candidate : InvoicePrintSorting.values()) {
                                if (candidate.name().equals(sortingName)) {
                                    invoiceSorting = candidate;
                                    break;
                                }
                            }
                            printer.setInvoicePrintSorting(invoiceSorting);
                        }
                    }
                    // Each row that reaches here is counted, in preview and in real import alike,
                    // so both report the same number for one file.
                    count++;
                }
                // Ends the transaction once every row is read; the catch block makes the same call
                // when the loop throws.
                CashboxDbHelper.setTransactionState(false);
            }
            // The reader is closed after the lock is released and before the result message is
            // built.
            reader.close();
            state.setInfo();
            if (infoOnly) {
                state.setText(context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(count))
                        .replace("$2", format(fileType, null)));
            } else {
                state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(count)));
            }
            // drop the trailing ", "
            if (sb.length() > 0) {
                // Drops the trailing comma and space. Duplicates 5 and 9 give "5, 9, " and then
                // "5, 9". The 50-character cap is checked before each append, so the list can grow
                // past it: five ten-digit ids reach 60 characters, are trimmed to 58, and since
                // that is at least 48, ",..." is added.
                sb.delete(sb.length() - 2, sb.length());
            }
            if (sb.length() >= 48) {
                sb.append(",...");
            }
            // Invalid ids and duplicates turn the message into an error but keep the success or
            // preview text and append their counts after it.
            if (invalidIdCount > 0) {
                state.setError();
                state.appendText(context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidIdCount)));
            }
            if (sb.length() > 0) {
                state.setError();
                state.appendText(context.getString(R.string.txt_importIdenticalIDsError).replace("$1", sb.toString()));
            }
        } catch (Exception e) {
            AppLogger.errorException("PrinterExImport.importInternal: failed.", e);
            reader.close();
            CashboxDbHelper.setTransactionState(false);
            state.setError();
            if (e.getMessage() != null) {
                state.setText(e.getMessage());
            } else {
                StringUtils.reportException(e, state);
            }
        }
    }

    /**
     * Runs the row loop of importPrinters for products: ids are checked and de-duplicated the same
     * way, and each accepted row goes to updateProduct unless infoOnly. maxProducts is 5000 when
     * the licensed count is 3 and Integer.MAX_VALUE otherwise; updateProduct enforces it.
     */
    public void importProducts(Context context, SpreadsheetWriter reader, int fileType, boolean infoOnly) {
        ArrayList<Long> arrayList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int[] priceLevels = Product.PRICE_LEVELS;
        int maxProducts = LicenseManager.getLicensedCount() == 3 ? 5000 : Integer.MAX_VALUE;
        try {
            int count;
            int invalidIdCount;
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                count = 0;
                invalidIdCount = 0;
                while (reader.nextRow()) {
                    if (!this.active) {
                        // Cancellation ends the import at the current row.
                        return;
                    }
                    String str = "";
                    if (reader.hasHeader(this.idField)) {
                        str = reader.getString(this.idField, "").trim();
                    }
                    boolean empty = str.isEmpty();
                    // -1 means the row has no id, and updateProduct then creates a product through
                    // Product.createNew.
                    long value = -1L;
                    if (!empty && !"*".equals(str)) {
                        value = Utility.parseLongOrDefault(-1L, str);
                        if (!DBManager.isValidId(value)) {
                            invalidIdCount++;
                            continue;
                        }
                        if (arrayList.contains(value)) {
                            // only the first few duplicate IDs are listed in the message
                            if (sb.length() < 50) {
                                sb.append(value);
                                sb.append(", ");
                            }
                            continue;
                        }
                        arrayList.add(Long.valueOf(value));
                    }
                    if (!infoOnly) {
                        updateProduct(maxProducts, value, reader);
                    }
                    // Rows that updateProduct drops because of the product limit are still counted
                    // here.
                    count++;
                }
                CashboxDbHelper.setTransactionState(false);
            }
            reader.close();
            state.setInfo();
            if (infoOnly) {
                state.setText(context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(count))
                        .replace("$2", format(fileType, null)));
            } else {
                state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(count)));
            }
            // drop the trailing ", "
            if (sb.length() > 0) {
                sb.delete(sb.length() - 2, sb.length());
            }
            if (sb.length() >= 48) {
                sb.append(",...");
            }
            if (invalidIdCount > 0) {
                state.setError();
                // The invalid-id note is joined to the existing text with a space; the duplicate
                // note below also starts with a space.
                state.setText(state.text + " " + context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidIdCount)));
            }
            if (sb.length() > 0) {
                state.setError();
                state.appendText(" " + context.getString(R.string.txt_importIdenticalIDsError).replace("$1", sb.toString()));
            }
        } catch (Exception e) {
            AppLogger.errorException("ProductExImport.importInternal: failed.", e);
            reader.close();
            CashboxDbHelper.setTransactionState(false);
            state.setError();
            if (e.getMessage() != null) {
                state.setText(e.getMessage());
            } else {
                StringUtils.reportException(e, state);
            }
        }
    }

    /**
     * Looks up the product with the given id, or creates one when findById returns a product with
     * id -1, then copies each column in the reader's header onto it. Creation only happens below
     * maxProducts: with a limit of 5000 and 5000 products stored, a row with an unknown id is
     * dropped, while existing products still update.
     */
    public void updateProduct(int maxProducts, long number, SpreadsheetWriter spreadsheetWriter) {
        SpreadsheetWriter spreadsheetWriter2 = spreadsheetWriter;
        Product productRef = Product.findById(number);
        if (productRef.id == -1L) {
            // a limited license allows only a maximum number of products
            if (maxProducts >= Integer.MAX_VALUE || Product.getAll().size() < maxProducts) {
                // -1 creates a product through Product.createNew; any other unknown id goes to
                // Product.create with that id and empty text.
                if (number == -1L) {
                    productRef = Product.createNew();
                } else {
                    productRef = Product.create(10, number, "");
                }
            } else {
                return;
            }
        }

        // productType
        if (spreadsheetWriter2.hasHeader(this.typeField)) {
            // -1 is the default passed to getInt; ProductType.fromCode decides what it maps to.
            productRef.setProductType(ProductType.fromCode(spreadsheetWriter2.getInt(this.typeField, -1)));
        }

        // productNumber
        if (spreadsheetWriter2.hasHeader(this.numberField)) {
            String value = spreadsheetWriter2.getString(this.numberField, "");
            productRef.setProductNumber(value);
        }

        // imagePath
        if (spreadsheetWriter2.hasHeader(this.imageField)) {
            String value = spreadsheetWriter2.getString(this.imageField, "");
            productRef.setImagePath(value);
        }

        // textShort
        if (spreadsheetWriter2.hasHeader(this.shortTextField)) {
            String value = spreadsheetWriter2.getString(this.shortTextField, "");
            productRef.setTextShort(value);
        }

        // textLong
        if (spreadsheetWriter2.hasHeader(this.longTextField)) {
            String value = spreadsheetWriter2.getString(this.longTextField, "");
            productRef.setTextLong(value);
        }

        // memoText
        if (spreadsheetWriter2.hasHeader(this.memoField)) {
            String value = spreadsheetWriter2.getString(this.memoField, "");
            productRef.setMemoText(value);
        }

        // groupId
        if (spreadsheetWriter2.hasHeader(this.groupIdField)) {
            // The group id is read with -1 as the default passed to getLong and handed to setGroup
            // unchanged.
            long idValue = spreadsheetWriter2.getLong(-1L, this.groupIdField);
            productRef.setGroup(idValue);
        }

        // sortIndex
        if (spreadsheetWriter2.hasHeader(this.sortIndexField)) {
            int sortIndex = spreadsheetWriter2.getInt(this.sortIndexField, 0);
            productRef.setSortIndex(sortIndex);
        }

        // quantityUnit
        if (spreadsheetWriter2.hasHeader(this.quantityUnitField)) {
            String unit = spreadsheetWriter2.getString(this.quantityUnitField, "");
            productRef.setQuantityUnit(unit);
        }

        // quantityDecimalPlaces
        if (spreadsheetWriter2.hasHeader(this.quantityDecimalPlacesField)) {
            // With 2 stored and 3 in the cell, a protocol entry from 2 to 3 is written under the
            // decimal places label, then the product is saved. A cell of 2 writes nothing.
            int newPlaces = spreadsheetWriter2.getInt(this.quantityDecimalPlacesField, 0);
            int oldPlaces = productRef.quantityDecimalPlaces;
            if (oldPlaces != newPlaces) {
                EntityType entityType = EntityType.PRODUCT;
                String oldStr = Integer.toString(oldPlaces);
                String newStr = Integer.toString(newPlaces);
                long productId = productRef.id;
                int resourceId = R.string.lbl_decimalPlaces;
                ProtocolEntry.logWithResource(resourceId, productId, productRef.textShort, oldStr, newStr, entityType);
                productRef.quantityDecimalPlaces = newPlaces;
                productRef.save();
            }
        }

        // purchasePrice
        if (spreadsheetWriter2.hasHeader(this.purchasePriceField)) {
            // Price cells are read with getDouble, which takes no default here; setPurchasePrice
            // receives the value.
            double value = spreadsheetWriter2.getDouble(this.purchasePriceField);
            productRef.setPurchasePrice(value);
        }

        // salesPrice
        if (spreadsheetWriter2.hasHeader(this.salesPriceField)) {
            double value = spreadsheetWriter2.getDouble(this.salesPriceField);
            productRef.setSalesPrice(value);
        }

        // salesPrices 2,3,4
        if (spreadsheetWriter2.hasHeader(this.salesPrice2Field)) {
            String value = spreadsheetWriter2.getString(this.salesPrice2Field, "");
            productRef.setSalesPrices(2, value);
        }
        if (spreadsheetWriter2.hasHeader(this.salesPrice3Field)) {
            String value = spreadsheetWriter2.getString(this.salesPrice3Field, "");
            productRef.setSalesPrices(3, value);
        }
        if (spreadsheetWriter2.hasHeader(this.salesPrice4Field)) {
            String value = spreadsheetWriter2.getString(this.salesPrice4Field, "");
            productRef.setSalesPrices(4, value);
        }

        // discountId
        if (spreadsheetWriter2.hasHeader(this.discountIdField)) {
            // The -1 default matches export, which leaves the discount cell unset for a product
            // without a discount.
            long discountId = spreadsheetWriter2.getLong(-1L, this.discountIdField);
            productRef.setDiscount(discountId);
        }

        // depositPrice
        if (spreadsheetWriter2.hasHeader(this.depositPriceField)) {
            double value = spreadsheetWriter2.getDouble(this.depositPriceField);
            productRef.setDepositPrice(value);
        }

        // printVoucher
        if (spreadsheetWriter2.hasHeader(this.printVoucherField)) {
            // A changed print-voucher flag is protocoled with yes/no labels and the product's
            // short text, then saved.
            boolean newVal = spreadsheetWriter2.getBoolean(this.printVoucherField);
            boolean oldVal = productRef.printVoucher;
            if (oldVal != newVal) {
                EntityType entityType = EntityType.PRODUCT;
                String oldStr = Utility.yesNoLabel(oldVal);
                String newStr = Utility.yesNoLabel(newVal);
                ProtocolEntry.logWithResource(R.string.lbl_productPrintVoucher, productRef.id, productRef.textShort, oldStr, newStr, entityType);
                productRef.printVoucher = newVal;
                productRef.save();
            }
        }

        // printDepositVoucher
        if (spreadsheetWriter2.hasHeader(this.printDepositVoucherField)) {
            boolean value = spreadsheetWriter2.getBoolean(this.printDepositVoucherField);
            productRef.setPrintDepositVoucher(value);
        }

        // status
        if (spreadsheetWriter2.hasHeader(this.statusField)) {
            // The numeric status code written by export goes back through ItemStatus.fromCode; 0
            // is the default.
            ItemStatus status = ItemStatus.fromCode(spreadsheetWriter2.getInt(this.statusField, 0));
            productRef.setStatus(status);
        }

        // taxPercentage
        if (spreadsheetWriter2.hasHeader(this.taxPercentageField)) {
            // Tax percentages are read as doubles and passed to their setters; export wrote them
            // rounded to 2 places.
            double value = spreadsheetWriter2.getDouble(this.taxPercentageField);
            productRef.setTaxPercentage(value);
        }

        // taxPercentage2
        if (spreadsheetWriter2.hasHeader(this.taxPercentage2Field)) {
            double value = spreadsheetWriter2.getDouble(this.taxPercentage2Field);
            productRef.setTaxPercentage2(value);
        }

        // bookingMethod
        if (spreadsheetWriter2.hasHeader(this.bookingMethodField)) {
            // 1 is the default booking method. A change is saved without a protocol entry, unlike
            // the fields around it.
            int newVal = spreadsheetWriter2.getInt(this.bookingMethodField, 1);
            if (productRef.bookingMethod != newVal) {
                productRef.bookingMethod = newVal;
                productRef.save();
            }
        }

        // bookingTextTemplates
        if (spreadsheetWriter2.hasHeader(this.bookingTextTemplatesField)) {
            String value = spreadsheetWriter2.getString(this.bookingTextTemplatesField, "");
            // ProductVariant.parseVariants rebuilds the list from the text that serializeVariants
            // produced on export.
            productRef.setVariants(ProductVariant.parseVariants(value));
        }

        // bookingFocus
        if (spreadsheetWriter2.hasHeader(this.bookingFocusField)) {
            // Booking focus is compared as an int; a change is protocoled as old and new numbers
            // before saving.
            int newVal = spreadsheetWriter2.getInt(this.bookingFocusField, 0);
            int oldVal = productRef.bookingFocus;
            if (oldVal != newVal) {
                EntityType entityType = EntityType.PRODUCT;
                ProtocolEntry.logWithResource(R.string.lbl_productBookingFocus, productRef.id, productRef.textShort,
                        Integer.toString(oldVal), Integer.toString(newVal), entityType);
                productRef.bookingFocus = newVal;
                productRef.save();
            }
        }

        // alterQuantity
        if (spreadsheetWriter2.hasHeader(this.alterQuantityField)) {
            // The four alter flags below share the inline pattern. Only a changed value creates a
            // protocol entry and a save, so re-importing an unchanged export adds no entries for
            // them.
            boolean newVal = spreadsheetWriter2.getBoolean(this.alterQuantityField);
            boolean oldVal = productRef.alterQuantity;
            if (oldVal != newVal) {
                EntityType entityType = EntityType.PRODUCT;
                String oldStr = Utility.yesNoLabel(oldVal);
                String newStr = Utility.yesNoLabel(newVal);
                ProtocolEntry.logWithResource(R.string.lbl_alterQuantity, productRef.id, productRef.textShort, oldStr, newStr, entityType);
                productRef.alterQuantity = newVal;
                productRef.save();
            }
        }

        // alterSalesPrice
        if (spreadsheetWriter2.hasHeader(this.alterSalesPriceField)) {
            boolean newVal = spreadsheetWriter2.getBoolean(this.alterSalesPriceField);
            boolean oldVal = productRef.alterSalesPrice;
            if (oldVal != newVal) {
                EntityType entityType = EntityType.PRODUCT;
                String oldStr = Utility.yesNoLabel(oldVal);
                String newStr = Utility.yesNoLabel(newVal);
                ProtocolEntry.logWithResource(R.string.lbl_alterSalesPrice, productRef.id, productRef.textShort, oldStr, newStr, entityType);
                productRef.alterSalesPrice = newVal;
                productRef.save();
            }
        }

        // alterText
        if (spreadsheetWriter2.hasHeader(this.alterTextField)) {
            boolean newVal = spreadsheetWriter2.getBoolean(this.alterTextField);
            boolean oldVal = productRef.alterText;
            if (oldVal != newVal) {
                EntityType entityType = EntityType.PRODUCT;
                String oldStr = Utility.yesNoLabel(oldVal);
                String newStr = Utility.yesNoLabel(newVal);
                ProtocolEntry.logWithResource(R.string.lbl_alterText, productRef.id, productRef.textShort, oldStr, newStr, entityType);
                productRef.alterText = newVal;
                productRef.save();
            }
        }

        // alterMemoText
        if (spreadsheetWriter2.hasHeader(this.alterMemoTextField)) {
            boolean newVal = spreadsheetWriter2.getBoolean(this.alterMemoTextField);
            boolean oldVal = productRef.alterMemoText;
            if (oldVal != newVal) {
                EntityType entityType = EntityType.PRODUCT;
                String oldStr = Utility.yesNoLabel(oldVal);
                String newStr = Utility.yesNoLabel(newVal);
                ProtocolEntry.logWithResource(R.string.lbl_alterMemoText, productRef.id, productRef.textShort, oldStr, newStr, entityType);
                productRef.alterMemoText = newVal;
                productRef.save();
            }
        }

        // rating
        if (spreadsheetWriter2.hasHeader(this.ratingField)) {
            // Rating uses 0 as the default; a change is protocoled and saved like the flags above.
            int newVal = spreadsheetWriter2.getInt(this.ratingField, 0);
            int oldVal = productRef.rating;
            if (oldVal != newVal) {
                EntityType entityType = EntityType.PRODUCT;
                ProtocolEntry.logWithResource(R.string.lbl_rating, productRef.id, productRef.textShort,
                        Integer.toString(oldVal), Integer.toString(newVal), entityType);
                productRef.rating = newVal;
                productRef.save();
            }
        }

        // balancesId
        if (spreadsheetWriter2.hasHeader(this.warehouseIdField)) {
            // The cell id goes through Balance.findById, and the id of the balance it returns is
            // stored, not the raw cell value.
            long balanceId = spreadsheetWriter2.getLong(-1L, this.warehouseIdField);
            Balance result = Balance.findById(balanceId);
            productRef.setBalancesId(result.id);
        }

        // cashboxes
        if (spreadsheetWriter2.hasHeader(this.cashboxesField)) {
            // The cashboxes text is passed to setCashboxes unchanged.
            String value = spreadsheetWriter2.getString(this.cashboxesField, "");
            productRef.setCashboxes(value);
        }

        // tare
        if (spreadsheetWriter2.hasHeader(this.tareField)) {
            // Tare is kept as text. equals compares the stored value with the cell, and a change
            // is protocoled with the product's short text before saving.
            String newVal = spreadsheetWriter2.getString(this.tareField, "");
            String oldVal = productRef.scaleTare;
            if (!oldVal.equals(newVal)) {
                EntityType entityType = EntityType.PRODUCT;
                ProtocolEntry.logWithResource(R.string.lbl_tare, productRef.id, productRef.textShort, oldVal, newVal, entityType);
                productRef.scaleTare = newVal;
                productRef.save();
            }
        }
    }
}
