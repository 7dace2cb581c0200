/*
 * Coupon overview report definition with a running totalValue and a withReceipts flag set once at
 * construction. Its overrides return fixed values and declare it not period based, while name,
 * items, column and the int go to the base.
 */
package app.report.timerecords;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintForm_ReportingCouponOverview;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collection;

public final class CouponOverviewReport extends ReportDefinition {
    public double totalValue;
    public final boolean withReceipts;
    /** The coupon entries: the report's rows. */
    public final ArrayList coupons = this.rows;

    public CouponOverviewReport(String name, Collection collection, boolean withReceipts, CouponColumn couponColumn, int colCount) {
        // Lowercasing means a null name throws here; the null period makes the base use THIS_WEEK.
        super(name.toLowerCase(), null, collection, couponColumn, colCount);
        // totalValue starts at zero; nothing in this class adds to it.
        this.totalValue = 0.0d;
        this.withReceipts = withReceipts;
    }

    @Override
    public final PrintForm createPrintForm() {
        return new PrintForm_ReportingCouponOverview();
    }

    @Override
    public final int getFileNameResId() {
        return R.string.lbl_fileNameCouponOverview;
    }

    @Override
    public final int getMailTextResId() {
        return R.string.txt_mail_text_coupon_overview_report;
    }

    @Override
    public final int getSubjectResId() {
        return R.string.txt_subject_coupon_overview_report;
    }

    @Override
    public final boolean isPeriodBased() {
        return false;
    }
}
