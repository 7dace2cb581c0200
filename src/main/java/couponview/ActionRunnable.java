package couponview;

import java.util.ArrayList;
import java.util.Collections;

import app.async.BaseAsyncTask;
import app.group.SortComparator;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.report.timerecords.CouponOverviewReport;
import app.report.timerecords.ItemAmount;
import app.settings3.EntityType;
import app.settings3.SelectableItem;

/**
 * Loads the coupon overview: rebuilds the report's coupon entries and total in place and returns
 * the same report. A coupon is listed with the sum of its lines; selected products restrict the
 * lines that count, the search text (already lower case in the report's name) the coupons.
 * Coupons whose counted lines sum to zero are listed only when the report asks for them.
 */
public final class ActionRunnable extends BaseAsyncTask {
    public final CouponOverviewReport report;

    public ActionRunnable(CouponOverviewReport report) {
        this.report = report;
    }

    @Override
    public final Object doInBackground() {
        CouponOverviewReport report = this.report;
        String searchText = report.name;
        ArrayList<ItemAmount> items = report.coupons;
        items.clear();
        report.totalValue = 0.0;

        // Type 2 is the coupon balance type.
        for (Object balanceObject : Balance.findByType(2)) {
            Balance balance = (Balance) balanceObject;
            if (searchText != null && searchText.length() > 0) {
                boolean searchMatch = false;
                for (String value : balance.getValues()) {
                    if (value != null && value.toLowerCase().contains(searchText)) {
                        searchMatch = true;
                        break;
                    }
                }
                if (!searchMatch) {
                    continue;
                }
            }
            ItemAmount itemAmount = new ItemAmount();
            itemAmount.item = balance;
            itemAmount.amount = 0;
            for (Object lineObject : balance.getLines()) {
                BalancePosition balancePosition = (BalancePosition) lineObject;
                boolean productSelected = false;
                boolean productMatch = false;
                for (Object selected : report.items) {
                    SelectableItem item = (SelectableItem) selected;
                    if (item.getKind() == EntityType.PRODUCT) {
                        productSelected = true;
                        if (balancePosition.productId == item.getId()) {
                            productMatch = true;
                            break;
                        }
                    }
                }
                if (!productSelected || productMatch) {
                    itemAmount.amount += balancePosition.getTotalAmount();
                }
            }
            if (itemAmount.amount != 0 || report.withReceipts) {
                items.add(itemAmount);
                report.totalValue += itemAmount.amount;
            }
        }

        // The sort column selects the coupon comparator: number, validity date or amount; the
        // second sort state reverses the order.
        switch (((Enum) report.columns).ordinal()) {
            case 0:
                Collections.sort(items, new SortComparator(16));
                break;
            case 1:
                Collections.sort(items, new SortComparator(17));
                break;
            case 2:
                Collections.sort(items, new SortComparator(15));
                break;
        }
        if (report.type == 2) {
            Collections.reverse(items);
        }
        return report;
    }
}
