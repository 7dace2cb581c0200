/*
 * Product turnover report definition holding two long counters, rowCount and totalCount, both set
 * to zero on construction. It passes its name and period to the base unchanged, and its overrides
 * return fixed values and declare it period based.
 */
package app.report.timerecords;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintForm_ReportingProductTurnover;
import com.pepperm.cashbox.demo.R;

import app.async.DateIntervalEnum;

import java.util.Collection;

public final class ProductTurnoverReport extends ReportDefinition {
    public long rowCount;
    public long totalCount;

    public ProductTurnoverReport(String name, DateIntervalEnum dateIntervalEnum, Collection collection, ReportColumn reportColumn, int colCount) {
        // Unlike the coupon and warehouse reports, the name is not lowercased; a null period still
        // becomes THIS_WEEK in the base.
        super(name, dateIntervalEnum, collection, reportColumn, colCount);
        this.totalCount = 0L;
        this.rowCount = 0L;
    }

    @Override
    public final PrintForm createPrintForm() {
        return new PrintForm_ReportingProductTurnover();
    }

    @Override
    public final int getFileNameResId() {
        return R.string.lbl_fileNameTurnoverProducts;
    }

    @Override
    public final int getMailTextResId() {
        return R.string.txt_mail_text_product_turnover_report;
    }

    @Override
    public final int getSubjectResId() {
        return R.string.txt_subject_product_turnover_report;
    }

    @Override
    public final boolean isPeriodBased() {
        return true;
    }
}
