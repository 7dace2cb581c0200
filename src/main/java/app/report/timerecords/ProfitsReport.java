/*
 * Profits report definition: running profit, revenue and expense totals that start at zero, and a
 * productTotals map owned by the report that starts empty. Its overrides return fixed values and
 * declare it period based.
 */
package app.report.timerecords;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintForm_ReportingProfits;
import com.pepperm.cashbox.demo.R;

import app.async.DateIntervalEnum;

import java.util.HashMap;

public final class ProfitsReport extends ReportDefinition {
    public final HashMap productTotals;
    public double profitTotal;
    public double revenueTotal;
    public double expenseTotal;

    public ProfitsReport(DateIntervalEnum dateIntervalEnum, ReportColumn reportColumn, int colCount) {
        // No name or item collection is taken, so the base stores an empty name and turns the null
        // items into a new empty list.
        super("", dateIntervalEnum, null, reportColumn, colCount);
        this.profitTotal = 0.0d;
        this.revenueTotal = 0.0d;
        this.expenseTotal = 0.0d;
        this.productTotals = new HashMap();
    }

    @Override
    public final PrintForm createPrintForm() {
        return new PrintForm_ReportingProfits();
    }

    @Override
    public final int getFileNameResId() {
        return R.string.lbl_fileNameProfits;
    }

    @Override
    public final int getMailTextResId() {
        return R.string.txt_mail_text_profits_report;
    }

    @Override
    public final int getSubjectResId() {
        return R.string.txt_subject_profits_report;
    }

    @Override
    public final boolean isPeriodBased() {
        return true;
    }
}
