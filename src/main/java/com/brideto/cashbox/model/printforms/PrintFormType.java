package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import java.util.function.Supplier;

import app.helper.DbUtility;

/**
 * The print forms a printer can be set to, stored under their key. The category groups them for
 * the printer settings: 3 invoices, 4 electronic invoices, 5 vouchers; NONE stands for the default
 * form. getForm builds a new print form of the type on each call.
 */
public enum PrintFormType {
    NONE("", R.string.lbl_printFormType_none, 0, null),
    INVOICE_SHORT_TEXTS("InvoiceShortTexts", R.string.lbl_printFormType_invoiceShortTexts, 3, new PrintFormFactory(3)),
    INVOICE_LONG_TEXTS("InvoiceLongTexts", R.string.lbl_printFormType_invoiceLongTexts, 3, new PrintFormFactory(4)),
    E_INVOICE_DINA4("EInvoiceDinA4", R.string.lbl_printFormType_eInvoiceDinA4, 4, new PrintFormFactory(11)),
    VOUCHER_AS_BOOKED("VoucherAsBooked", R.string.lbl_printFormType_voucherAsBooked, 5, new PrintFormFactory(1)),
    VOUCHER_CONDENSED("VoucherCondensed", R.string.lbl_printFormType_voucherCondensed, 5, new PrintFormFactory(2)),
    DEPOSIT_VOUCHER("DepositVoucher", R.string.lbl_depositVoucher, 6, null),
    CLOSING_RUN("ClosingRun", R.string.lbl_cmdClosingRun, 1, null),
    CLOSING_RUN_SIM("ClosingRunSim", R.string.lbl_cmdClosingRunSim, 1, null),
    CLOSING_RUN_COLLECTION("ClosingRunCollection", R.string.lbl_printFormType_closingRunCollection, 1, null),
    TEST("Test", R.string.lbl_printFormType_test, 2, null);

    public final String key;
    public final int labelResId;
    public final int category;
    private final Supplier factory;

    PrintFormType(String key, int labelResId, int category, Supplier factory) {
        this.key = key;
        this.labelResId = labelResId;
        this.category = category;
        this.factory = factory;
    }

    public String getLabel() {
        return DbUtility.resolveResourceString(DbUtility.resources, labelResId);
    }

    /**
     * A new print form of this type; null for NONE, which callers resolve to a default type first.
     */
    public PrintForm getForm() {
        if (factory != null) {
            return (PrintForm) factory.get();
        }
        switch (this) {
            case DEPOSIT_VOUCHER:
                return new DepositVoucherPrintForm();
            case CLOSING_RUN:
                return new PrintFormDaldaFen(1);
            case CLOSING_RUN_SIM:
                // mode 2 adds the open-receipts warning of a simulated run
                return new PrintFormDaldaFen(2);
            case CLOSING_RUN_COLLECTION:
                return new PrintFormDaldaFen(3);
            case TEST:
                return new PrinterTestPrintForm();
            default:
                return null;
        }
    }

    /**
     * The type stored under the key; NONE for an empty or unknown key.
     */
    public static PrintFormType fromKey(String key) {
        for (PrintFormType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
