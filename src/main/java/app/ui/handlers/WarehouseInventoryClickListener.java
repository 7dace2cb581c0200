/*
 * Dispatches taps on the warehouse inventory screen's buttons by the action fixed at construction.
 * Actions 0, 5, 6 and 7, and any unlisted value, pick a sort column through selectSortColumn.
 * Actions 1 and 2 forward to the activity's close and print handlers, 3 opens a print preview, and
 * 4 opens the export/import screen in mode 1.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;

import app.printing.ReportPreviewTask;
import app.report.timerecords.WarehouseColumn;
import app.report.timerecords.WarehouseInventoryReport;

public final class WarehouseInventoryClickListener implements View.OnClickListener {
    public final int action;
    public final WarehouseInventoryActivity activity;

    public WarehouseInventoryClickListener(WarehouseInventoryActivity warehouseInventoryActivity, int i) {
        this.action = i;
        this.activity = warehouseInventoryActivity;
    }

    @Override
    public final void onClick(View v) {
        int action = this.action;
        WarehouseInventoryActivity activity = this.activity;
        switch (action) {
            case 0:
                // firstLoad is set before selectSortColumn runs; among the sort actions only the
                // warehouse column sets it to true.
                activity.firstLoad = false;
                activity.selectSortColumn(activity.valueNetLabelButton, WarehouseColumn.VALUE_NET, true);
                break;
            case 1:
                WarehouseInventoryActivity.closeClicked(activity, v);
                break;
            case 2:
                WarehouseInventoryActivity.printClicked(activity, v);
                break;
            case 3:
                WarehouseInventoryReport warehouseInventoryReport = activity.reportQuery;
                // Without a report in reportQuery the tap does nothing.
                if (warehouseInventoryReport != null) {
                    ReportPreviewTask.showPreview(activity, warehouseInventoryReport, null);
                    break;
                }
                break;
            case 4:
                int defaultMode = WarehouseInventoryActivity.DEFAULT_MODE;
                Intent intent = new Intent(activity, ExImportActivity.class);
                intent.putExtra("mode", 1);
                activity.startActivity(intent);
                break;
            case 5:
                activity.firstLoad = true;
                activity.selectSortColumn(activity.warehouseLabelButton, WarehouseColumn.WAREHOUSE_TEXT, true);
                break;
            case 6:
                activity.firstLoad = false;
                activity.selectSortColumn(activity.productLabelButton, WarehouseColumn.PRODUCT_TEXT, true);
                break;
            case 7:
                activity.firstLoad = false;
                activity.selectSortColumn(activity.purchasePriceNetLabelButton, WarehouseColumn.PURCHASE_PRICE_NET, true);
                break;
            default:
                // Action 8 and every value not listed above sort by quantity.
                activity.firstLoad = false;
                activity.selectSortColumn(activity.quantityLabelButton, WarehouseColumn.QUANTITY, true);
                break;
        }
    }
}
