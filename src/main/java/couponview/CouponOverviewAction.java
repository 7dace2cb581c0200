package couponview;

import android.view.View;

import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;

import app.printing.ReportPreviewTask;

/**
 * The buttons of the coupon overview, by mode: 0 close, 1 print, 2 send and 3 export (both
 * through the report preview, once the report is loaded), 4 create a coupon, 5 to 7 sort by
 * number, validity or amount.
 */
public final class CouponOverviewAction implements View.OnClickListener {
    public final CouponOverviewActivity activity;
    public final int mode;

    public CouponOverviewAction(CouponOverviewActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                activity.onCloseBtnClick(v);
                break;
            case 1:
                activity.onPrintBtnClick(v);
                break;
            case 2:
            case 3:
                if (activity.printData != null) {
                    ReportPreviewTask.showPreview(activity, activity.printData, null);
                }
                break;
            case 4:
                activity.onCreateBtnClick(v);
                break;
            case 5:
                activity.onCouponNumberHeaderClick(v);
                break;
            case 6:
                activity.onValidityHeaderClick(v);
                break;
            default:
                activity.onAmountHeaderClick(v);
                break;
        }
    }
}
