package app.export.dsfinvk;

/**
 * The files of a DSFinV-K export, each with its writer: the DTD and the index (meta) file, the
 * master data, the single records and the closing data.
 */
public enum ConfirmCallback {
    DTD(new DtdMetaFile(0)),
    META(new DtdMetaFile(1)),
    CASHPOINT_CLOSING(new CashpointClosingFile()),
    LOCATION(new LocationExport()),
    CASH_REGISTER(new CashRegisterExport()),
    SLAVES(new TerminalExport()),
    PA(new PaFile()),
    VAT(new VatExport()),
    TSE(new TseExport()),
    TRANSACTIONS(new TransactionsExport()),
    DATA_PAYMENT(new DataPaymentExport()),
    REFERENCES(new ReferencesWriter()),
    LINES(new BonposLinesFile()),
    LINES_VAT(new LinesVatExport()),
    ITEM_AMOUNTS(new ItemAmountsExport()),
    SUBITEMS(new SubitemsExport()),
    BUSINESS_CASES(new BusinessCasesWriter()),
    CASH_PER_CURRENCY(new CashPerCurrencyWriter());

    public final ExportWriter writer;

    ConfirmCallback(ExportWriter writer) {
        this.writer = writer;
    }
}
