/*
 * Warehouse inventory report definition: a productTotals map it owns, starting empty, and four
 * double totals left at the default zero by the constructor. Its overrides return fixed values and
 * declare it not period based.
 */
package app.report.timerecords;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintForm_ReportingWarehouseInventory;
import com.pepperm.cashbox.demo.R;

import java.util.Collection;
import java.util.HashMap;

public final class WarehouseInventoryReport extends ReportDefinition {
    public final HashMap productTotals;
    public double totalProductCount;
    public double totalPurchaseValueNet;
    public double totalQuantity;
    public double totalValueNet;

    public WarehouseInventoryReport(String name, Collection collection, ReportColumn reportColumn, int colCount) {
        // A null name throws on lowercasing; the period goes in as null, so the base stores
        // THIS_WEEK even though this report is not period based.
        super(name.toLowerCase(), null, collection, reportColumn, colCount);
        this.productTotals = new HashMap();
    }

    @Override
    public final PrintForm createPrintForm() {
        return new PrintForm_ReportingWarehouseInventory();
    }

    @Override
    public final int getFileNameResId() {
        return R.string.lbl_fileNameWarehouseInventory;
    }

    @Override
    public final int getMailTextResId() {
        return R.string.txt_mail_text_warehouse_inventory_report;
    }

    @Override
    public final int getSubjectResId() {
        return R.string.txt_subject_warehouse_inventory_report;
    }

    @Override
    public final boolean isPeriodBased() {
        return false;
    }
}
