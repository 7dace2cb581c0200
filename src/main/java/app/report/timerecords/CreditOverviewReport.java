package app.report.timerecords;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintForm_ReportingCreditOverview;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collection;

public final class CreditOverviewReport extends ReportDefinition {
    public double totalValue;
    public final boolean withReceipts;
    /**
     * The names the credit list loader and screen use for the base fields: the credit entries are
     * the report's rows, the search text its name, the selectables its items, the sort column and
     * order its columns and type, and summaryOnly lists zero balances as withReceipts does.
     */
    public final ArrayList entries = this.rows;
    public final ArrayList credits = this.rows;
    public final String searchText = this.name;
    public final Collection selectables = this.items;
    public final ReportColumn sortColumn = this.columns;
    public final int sortOrder = this.type;
    public final boolean summaryOnly;

    public CreditOverviewReport(String name, Collection collection, boolean withReceipts, CreditColumn creditColumn, int colCount) {
        // The name is lowercased, so a null name throws here. The period stays at the base default
        // because isPeriodBased returns false.
        super(name.toLowerCase(), null, collection, creditColumn, colCount);
        this.totalValue = 0.0d;
        this.withReceipts = withReceipts;
        this.summaryOnly = withReceipts;
    }

    @Override
    public final PrintForm createPrintForm() {
        return new PrintForm_ReportingCreditOverview();
    }

    @Override
    public final int getFileNameResId() {
        return R.string.lbl_fileNameCreditOverview;
    }

    @Override
    public final int getMailTextResId() {
        return R.string.txt_mail_text_credit_overview_report;
    }

    @Override
    public final int getSubjectResId() {
        return R.string.txt_subject_credit_overview_report;
    }

    @Override
    public final boolean isPeriodBased() {
        return false;
    }
}
