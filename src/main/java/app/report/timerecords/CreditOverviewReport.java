package app.report.timerecords;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintForm_ReportingCreditOverview;
import com.pepperm.cashbox.demo.R;

import java.util.Collection;

public final class CreditOverviewReport extends ReportDefinition {
    public double totalValue;
    public final boolean withReceipts;

    public CreditOverviewReport(String name, Collection collection, boolean withReceipts, CreditColumn creditColumn, int colCount) {
        // The name is lowercased, so a null name throws here. The period stays at the base default
        // because isPeriodBased returns false.
        super(name.toLowerCase(), null, collection, creditColumn, colCount);
        this.totalValue = 0.0d;
        this.withReceipts = withReceipts;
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
