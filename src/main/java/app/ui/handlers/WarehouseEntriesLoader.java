/*
 * Rebuilds a warehouse inventory report in place on a background task: it clears the report's
 * rows, per-warehouse sums and totals, refills them, and returns the same report object. Each
 * warehouse-tracked product passes through product group, product and name filters. Each of its
 * stock positions with a nonzero quantity becomes one row if that warehouse passes the warehouse
 * filter, and the product's own warehouse gets a zero row when no row was listed for it. The rows
 * are then sorted by the report's chosen column, optionally reversed, and summed per run of equal
 * warehouse id into productTotals, keyed by each run's first row.
 */
package app.ui.handlers;

import app.async.BaseAsyncTask;
import app.files2.Utility;
import app.group.SortComparator;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.report.timerecords.DoubleRange;
import app.report.timerecords.ReportTotals;
import app.report.timerecords.WarehouseColumn;
import app.report.timerecords.WarehouseInventoryReport;
import app.settings3.EntityType;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class WarehouseEntriesLoader extends BaseAsyncTask {
    public final WarehouseInventoryReport state;

    public WarehouseEntriesLoader(WarehouseInventoryReport warehouseInventoryReport) {
        this.state = warehouseInventoryReport;
    }

    @Override
    public final Object doInBackground() {
        WarehouseInventoryReport state = this.state;
        String name = state.name;
        // A filter kind applies only if at least one selected item has that kind; within a kind
        // any match passes, and all kinds present must pass, e.g. groups A and B plus product P
        // keep only P, and only if P is in A or B.
        Collection<SelectableItem> selectables = state.items;
        ArrayList<ReportTotals> rows = state.rows;
        rows.clear();
        HashMap<ReportTotals, DoubleRange> productTotals = state.productTotals;
        productTotals.clear();
        // Totals restart from zero on every run, so loading the same report again does not add to
        // the earlier figures.
        state.totalQuantity = 0.0;
        state.totalValueNet = 0.0;
        state.totalPurchaseValueNet = 0.0;
        state.totalProductCount = 0.0;
        // Fallback warehouse for products whose own balance lookup returns id -1.
        Balance defaultBalance = Balance.findById(SettingKey.WAREHOUSE_DEFAULT_ID.getValueLong());
        ArrayList<Product> allOfType = Product.getAllOfType(ProductType.PRODUCT_WITH_WAREHOUSE);
        productLoop:
        for (Product product : allOfType) {
            boolean hasGroupFilter = false;
            boolean groupSelected = false;
            for (SelectableItem selectableItem : selectables) {
                if (selectableItem.getKind() == EntityType.PRODUCTGROUP) {
                    hasGroupFilter = true;
                    if (product.groupId == selectableItem.getId()) {
                        groupSelected = true;
                    }
                }
            }
            if (hasGroupFilter && !groupSelected) {
                continue;
            }
            boolean hasProductFilter = false;
            boolean productSelected = false;
            for (SelectableItem selectableItem : selectables) {
                if (selectableItem.getKind() == EntityType.PRODUCT) {
                    hasProductFilter = true;
                    if (product.productId == selectableItem.getId()) {
                        productSelected = true;
                    }
                }
            }
            if (hasProductFilter && !productSelected) {
                continue;
            }
            // A non-empty name keeps the product only if the lowercased first or second entry of
            // getValues contains it; the labelled continue skips the product when neither does, so
            // getValues must return at least two entries.
            if (name != null && name.length() != 0) {
                String[] values = product.getValues();
                int i = 0;
                while (true) {
                    if (i >= 2) {
                        continue productLoop;
                    }
                    if (values[i].toLowerCase().contains(name)) {
                        break;
                    }
                    i++;
                }
            }
            long balancesId = product.balancesId;
            long productId = product.productId;
            Balance productBalance = Balance.findById(balancesId);
            if (productBalance.id == -1) {
                productBalance = defaultBalance;
            }
            List<BalancePosition> positions = BalancePosition.findByProduct(productId);
            boolean productBalanceListed = false;
            for (BalancePosition balancePosition : positions) {
                double totalQuantity = balancePosition.getTotalQuantity();
                long positionProductId = balancePosition.productId;
                // Quantities that round to zero at six decimals, such as 0.0000004, produce no row
                // and add nothing to the totals.
                if (Utility.roundTo(totalQuantity, 6) != 0.0) {
                    Balance positionBalance = Balance.findById(balancePosition.balanceId);
                    boolean hasBalanceFilter = false;
                    boolean balanceSelected = false;
                    for (SelectableItem selectableItem : selectables) {
                        if (selectableItem.getKind() == EntityType.BALANCE) {
                            hasBalanceFilter = true;
                            if (positionBalance.id == selectableItem.getId()) {
                                balanceSelected = true;
                            }
                        }
                    }
                    // Positions in a warehouse outside the warehouse filter are dropped, so their
                    // quantity and value never reach the totals.
                    if (!hasBalanceFilter || balanceSelected) {
                        ReportTotals reportTotals = new ReportTotals();
                        reportTotals.timeStamp = positionBalance.id;
                        // Newlines in the warehouse number become commas in the row label.
                        reportTotals.label = positionBalance.number.replace("\n", ",");
                        reportTotals.comment = positionBalance.text;
                        positionBalance.depth();
                        reportTotals.durationMillis = positionProductId;
                        reportTotals.text = Product.getById(positionProductId).textShort;
                        reportTotals.amount = product.purchasePrice;
                        reportTotals.total = balancePosition.getTotalQuantity();
                        reportTotals.note = Product.getById(positionProductId).getQuantityUnitOrDefault();
                        // The row value is purchase price times quantity, e.g. 2.50 and 4 units
                        // give 10.00.
                        reportTotals.rate = product.purchasePrice * balancePosition.getTotalQuantity();
                        rows.add(reportTotals);
                        if (productBalance.id == positionBalance.id) {
                            productBalanceListed = true;
                        }
                        state.totalQuantity += reportTotals.total;
                        state.totalValueNet += reportTotals.rate;
                        // totalPurchaseValueNet and totalProductCount hold the largest single-row
                        // quantity and value, not sums; only totalQuantity and totalValueNet
                        // accumulate.
                        if (reportTotals.total > state.totalPurchaseValueNet) {
                            state.totalPurchaseValueNet = reportTotals.total;
                        }
                        if (reportTotals.rate > state.totalProductCount) {
                            state.totalProductCount = reportTotals.rate;
                        }
                    }
                }
            }
            // Without stock in its own warehouse the product still gets an empty row there
            if (!productBalanceListed) {
                long balanceId = productBalance.id;
                // A product with neither its own warehouse nor a default warehouse gets no zero
                // row.
                if (balanceId != -1) {
                    boolean hasBalanceFilter = false;
                    boolean balanceSelected = false;
                    for (SelectableItem selectableItem : selectables) {
                        if (selectableItem.getKind() == EntityType.BALANCE) {
                            hasBalanceFilter = true;
                            if (balanceId == selectableItem.getId()) {
                                balanceSelected = true;
                            }
                        }
                    }
                    if (!hasBalanceFilter || balanceSelected) {
                        ReportTotals reportTotals = new ReportTotals();
                        reportTotals.timeStamp = balanceId;
                        reportTotals.label = productBalance.number.replace("\n", ",");
                        reportTotals.comment = productBalance.text;
                        productBalance.depth();
                        reportTotals.durationMillis = productId;
                        reportTotals.text = product.textShort;
                        reportTotals.amount = product.purchasePrice;
                        // Zero rows carry no quantity or value and are not added to the report
                        // totals.
                        reportTotals.total = 0.0;
                        reportTotals.note = product.getQuantityUnitOrDefault();
                        reportTotals.rate = 0.0;
                        rows.add(reportTotals);
                    }
                }
            }
        }
        // The cast requires columns to hold a WarehouseColumn; ordinals 0 to 4 each choose a
        // SortComparator mode, and any other ordinal leaves the rows in load order.
        int ordinal = ((WarehouseColumn) state.columns).ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        if (ordinal == 4) {
                            Collections.sort(rows, new SortComparator(23));
                        }
                    } else {
                        Collections.sort(rows, new SortComparator(22));
                    }
                } else {
                    Collections.sort(rows, new SortComparator(21));
                }
            } else {
                Collections.sort(rows, new SortComparator(20));
            }
        } else {
            Collections.sort(rows, new SortComparator(24));
        }
        // Type 2 reverses the sorted order.
        if (state.type == 2) {
            Collections.reverse(rows);
        }
        // Sums per warehouse, stored under the first row of each warehouse
        ReportTotals groupStart = null;
        double valueSum = 0.0;
        double quantitySum = 0.0;
        for (ReportTotals reportTotals : rows) {
            // A new run starts whenever the warehouse id changes, so sums cover adjacent rows
            // only, and a warehouse split into several runs by the sort gets one entry per run; on
            // the first row groupStart is still null, so a zero pair is stored under the null key.
            if (groupStart == null || groupStart.timeStamp != reportTotals.timeStamp) {
                // DoubleRange takes the value sum first and the quantity sum second.
                productTotals.put(groupStart, new DoubleRange(valueSum, quantitySum));
                valueSum = 0.0;
                quantitySum = 0.0;
                groupStart = reportTotals;
            }
            quantitySum += reportTotals.total;
            valueSum += reportTotals.rate;
        }
        // The last run has no following boundary, so it is stored after the loop; with no rows
        // nothing is stored.
        if (groupStart != null) {
            productTotals.put(groupStart, new DoubleRange(valueSum, quantitySum));
        }
        return state;
    }
}
