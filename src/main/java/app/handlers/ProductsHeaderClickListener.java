/*
 * Routes clicks on the product turnover screen to its activity, one listener instance per control,
 * with kind choosing the action. The actions are column-header handlers, close and print
 * forwarding, a report preview, or opening ExImportActivity with mode 1.
 */
package app.handlers;

import android.content.Intent;
import android.view.View;

import app.printing.ReportPreviewTask;
import app.report.timerecords.ProductTurnoverReport;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;

public final class ProductsHeaderClickListener implements View.OnClickListener {
    public final ProductsTurnoverActivity activity;
    public final int kind;

    public ProductsHeaderClickListener(ProductsTurnoverActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.onQuantityHeaderClick(view);
                break;
            case 1:
                activity.onAmountNetHeaderClick(view);
                break;
            case 2:
                activity.onAmountGrossHeaderClick(view);
                break;
            case 3:
                activity.onTaxHeaderClick(view);
                break;
            case 4:
                ProductsTurnoverActivity.forwardCloseClick(activity, view);
                break;
            case 5:
                ProductsTurnoverActivity.forwardPrintClick(activity, view);
                break;
            case 6:
                // The preview needs a loaded report. Until ActivityResultHandler stores one in
                // query, this click does nothing.
                ProductTurnoverReport query = activity.query;
                if (query != null) {
                    ReportPreviewTask.showPreview(activity, query, activity.buildReportParams());
                }
                break;
            case 7:
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                Intent intent = new Intent(activity, ExImportActivity.class);
                intent.putExtra("mode", 1);
                activity.startActivity(intent);
                break;
            // Every kind outside 0 to 7, including negative values, falls through to the product
            // header handler.
            default:
                activity.onProductHeaderClick(view);
        }
    }
}
