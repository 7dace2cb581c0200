/*
 * Builds the closing-turnover report in the background. It reads the selection items, the period
 * and the chosen column from the ProductTurnoverReport given at construction, and turns them into
 * one shared SQL WHERE string and a sort order. It then runs five queries over receipt positions
 * joined to receipts, products, groups, customers and users. The first query fills report.rows
 * with aggregated product rows, the next two append deposit rows for positive and negative deposit
 * prices, and the last two store counts of unclosed receipts in rowCount and totalCount. The
 * report passed in is changed in place and returned.
 */
package app.handlers;

import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collection;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.Utility;
import app.helper.DbUtility;
import logging.ExceptionLogger;
import app.report.timerecords.ProductTurnoverReport;
import app.report.timerecords.ReportRecord;
import app.report.timerecords.TurnoverColumn;
import app.settings3.SelectableItem;

/**
 * Diese Klasse implementiert eine asynchrone Task, welche benötigt wird, um die Inhalte des
 * Kassenabschluss-Berichts zu aktualisieren.
 */
public final class ClosingTurnoverLoader extends BaseAsyncTask {
    /**
     * The instance this task fills; doInBackground clears and refills its rows and counters
     * instead of creating a new report.
     */
    public final ProductTurnoverReport report;

    public ClosingTurnoverLoader(ProductTurnoverReport report) {
        this.report = report;
    }

    /**
     * No try block surrounds the queries, so a database exception propagates out of this method
     * instead of producing a partial report.
     */
    @Override
    public final Object doInBackground() {
        // Parameter sichern
        ProductTurnoverReport report = this.report;
        DateIntervalEnum period = report.period;
        // Used only to pick the direction suffix for every sort term below.
        int type = report.type;

        // Zeilen vorbereiten
        report.rowCount = 0;
        // Both counters and the rows list are reset first so that rerunning the task on the same
        // report does not add to earlier results.
        report.totalCount = 0;
        ArrayList<ReportRecord> rows = report.rows;
        rows.clear();

        // Filterbedingungen einlesen und Where-Kriterium zusammenstellen
        String cashboxFilter = "";
        // Each list starts empty, and an empty list later means its clause is left out, so having
        // no selection of a kind means no restriction on it.
        String productGroupFilter = "";
        String productFilter = "";
        String customerGroupFilter = "";
        String customerFilter = "";
        String userGroupFilter = "";
        String modifyingUserFilter = "";
        // The switch uses the enum ordinal of each item's kind, so reordering that enum's
        // constants would route items into the wrong lists.
        for (SelectableItem element : (Collection<SelectableItem>) report.items) {
            // Unterscheidung nach dem Ordinalwert der Filterart
            switch (element.getKind().ordinal()) {
                // Cashbox items contribute their escaped label, because cashboxes are matched by
                // name, while every other kind contributes its numeric id unquoted; a comma is
                // added only when the list already has content, so ids 3 then 7 give "3,7".
                case 11:
                    cashboxFilter = aavax.xml.stream.a_2.n(cashboxFilter)
                            .append(cashboxFilter.length() > 0 ? "," : "")
                            .append(Utility.sqlEscape(element.getLabel())).toString();
                    break;

                case 3:
                    productGroupFilter = aavax.xml.stream.a_2.n(productGroupFilter)
                            .append(productGroupFilter.length() > 0 ? "," : "")
                            .append(element.getId()).toString();
                    break;

                case 4:
                    productFilter = aavax.xml.stream.a_2.n(productFilter)
                            .append(productFilter.length() > 0 ? "," : "")
                            .append(element.getId()).toString();
                    break;

                case 8:
                    customerGroupFilter = aavax.xml.stream.a_2.n(customerGroupFilter)
                            .append(customerGroupFilter.length() > 0 ? "," : "")
                            .append(element.getId()).toString();
                    break;

                case 5:
                    customerFilter = aavax.xml.stream.a_2.n(customerFilter)
                            .append(customerFilter.length() > 0 ? "," : "")
                            .append(element.getId()).toString();
                    break;

                case 9:
                    userGroupFilter = aavax.xml.stream.a_2.n(userGroupFilter)
                            .append(userGroupFilter.length() > 0 ? "," : "")
                            .append(element.getId()).toString();
                    break;

                case 10:
                    modifyingUserFilter = aavax.xml.stream.a_2.n(modifyingUserFilter)
                            .append(modifyingUserFilter.length() > 0 ? "," : "")
                            .append(element.getId()).toString();
                    break;

                // Kinds not listed contribute no filter at all.
                default:
                    break;
            }
        }

        // Sortierung zusammenstellen
        String sortOrder;
        // Chosen by the ordinal of the selected column; ordinal 0 and any ordinal not listed fall
        // to the default ordering.
        switch (((TurnoverColumn) report.columns).ordinal()) {
            case 1:
                // QuantitySum, AmountNet, AmountGross and TaxPercentage are aliases defined in the
                // product query's column list, so renaming them there breaks these sort terms.
                sortOrder = "QuantitySum " + CommonUtils.sortOrderSql(type);
                break;

            case 2:
                sortOrder = "AmountNet " + CommonUtils.sortOrderSql(type);
                break;

            case 3:
                sortOrder = "AmountGross " + CommonUtils.sortOrderSql(type);
                break;

            case 4:
                sortOrder = "TaxPercentage " + CommonUtils.sortOrderSql(type);
                break;

            default:
                // Sorts by group order index, then group text, then product order index, then
                // short product text, each term getting the same suffix from
                // CommonUtils.sortOrderSql(type).
                sortOrder = "pg.SortIndex " + CommonUtils.sortOrderSql(type)
                        + ", pg.ProductGroupText " + CommonUtils.sortOrderSql(type)
                        + ", p.SortIndex " + CommonUtils.sortOrderSql(type)
                        + ", p.ProductTextShort " + CommonUtils.sortOrderSql(type);
                break;
        }

        // Kriterium erstellen
        String filter = "r.ReceiptDateTime" +
                " BETWEEN '" + period.getInterval().getFrom().format(CashboxDbHelper.timestampMillisFormat) + "'" +
                " AND '" + period.getInterval().getTo().format(CashboxDbHelper.timestampMillisFormat) + "'";

        // The period bounds are formatted with timestampMillisFormat; SQL BETWEEN includes both
        // bounds. The cashbox list is inserted twice so a receipt matches when either its cashbox
        // name or its origin is among the selected names.
        if (cashboxFilter.length() > 0) {
            filter += CommonUtils.concatFive(" AND (r.CashboxName IN (", cashboxFilter, ") OR r.ReceiptOrigin IN (", cashboxFilter, "))");
        }
        if (productGroupFilter.length() > 0) {
            // Each clause is joined with AND, so a position must satisfy every kind that has a
            // selection, and within one kind any listed id is enough.
            filter += ExceptionLogger.inClause(" AND rp.ProductGroupID IN (", productGroupFilter, ")");
        }
        if (productFilter.length() > 0) {
            filter += ExceptionLogger.inClause(" AND rp.ProductID IN (", productFilter, ")");
        }
        if (customerGroupFilter.length() > 0) {
            filter += ExceptionLogger.inClause(" AND c.CustomerGroupID IN (", customerGroupFilter, ")");
        }
        if (customerFilter.length() > 0) {
            filter += ExceptionLogger.inClause(" AND r.CustomerID IN (", customerFilter, ")");
        }
        if (userGroupFilter.length() > 0) {
            filter += ExceptionLogger.inClause(" AND u.UserGroupID IN (", userGroupFilter, ")");
        }
        if (modifyingUserFilter.length() > 0) {
            filter += ExceptionLogger.inClause(" AND r.ChangedUserID IN (", modifyingUserFilter, ")");
        }

        // Abfrage der Positionen durchführen ...
        Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query(
                "ReceiptPositions AS rp"
                        + " INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID"
                        + " LEFT JOIN Products AS p ON rp.ProductID=p.ProductID"
                        + " LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID"
                        + " LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID"
                        + " LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID",
                new String[]{
                        "MIN(rp.ProductID) as _id", "MIN(p.ProductTextShort)", "MIN(rp.ProductGroupID)", "MIN(pg.ProductGroupText)",
                        "SUM(rp.Quantity) AS QuantitySum", "MIN(rp.QuantityUnit)",
                        "SUM(rp.Quantity * rp.SalesPricePerUnit) AS AmountNet",
                        "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100)) AS AmountGross",
                        "MIN(rp.TaxPercentage) AS TaxPercentage",
                },
                filter + " AND rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED +
                        " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY,
                null,
                "rp.ProductGroupID, rp.ProductID, rp.TaxPercentage, rp.QuantityUnit",
                null,
                sortOrder);
        // The query counts only positions with PosType 0 whose status is neither canceled nor
        // deleted, on receipts in PAYED_READONLY status. It groups by group, product, tax rate and
        // unit, so one product sold at two rates yields two rows, and MIN supplies the ungrouped
        // text columns. Example: quantity 2 at 5.00 with 19 percent gives AmountNet 10.00 and
        // AmountGross 11.90.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Group id -100 is the id this method gives deposit rows, and positions whose
                // group id is -100 are left out here; a null group id becomes -1 and the row is
                // kept.
                long productGroupId = cursor.isNull(2) ? -1 : cursor.getLong(2);
                if (productGroupId != -100) {
                    ReportRecord row = new ReportRecord();
                    DbUtility.getLongOrDefault(cursor, 0, -1L);
                    // Columns map as follows: label takes the product text, id the group id, code
                    // the group text and description the unit; null values become an empty string
                    // or 0.
                    row.label = cursor.isNull(1) ? "" : cursor.getString(1);
                    row.id = cursor.isNull(2) ? -1 : cursor.getLong(2);
                    row.code = cursor.isNull(3) ? "" : cursor.getString(3);
                    row.quantity = cursor.isNull(4) ? 0 : cursor.getDouble(4);
                    row.description = cursor.isNull(5) ? "" : cursor.getString(5);
                    row.netAmount = cursor.isNull(6) ? 0 : cursor.getDouble(6);
                    row.grossAmount = cursor.isNull(7) ? 0 : cursor.getDouble(7);
                    // taxAmount receives the TaxPercentage column, which is a rate rather than an
                    // amount.
                    row.taxAmount = cursor.isNull(8) ? 0 : cursor.getDouble(8);
                    // Net amount times the rate divided by 100: net 10.00 at 19 gives 1.90.
                    row.totalAmount = row.netAmount * row.taxAmount / 100;
                    rows.add(row);
                }
                // Advancing happens outside the if, so skipped rows also move the cursor and the
                // loop cannot stall.
                cursor.moveToNext();
            }
        }
        cursor.close();

        // Abfrage der Pfand-Einträge durchführen ...
        Cursor cursor2 = CashboxDbHelper.getCheckedDatabase(false).query(
                "ReceiptPositions AS rp"
                        + " INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID"
                        + " LEFT JOIN Products AS p ON rp.ProductID=p.ProductID"
                        + " LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID"
                        + " LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID"
                        + " LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID",
                new String[]{
                        "SUM(rp.Quantity)",
                        "SUM(rp.Quantity * rp.DepositPricePerUnit)",
                        "SUM(rp.Quantity * rp.DepositPricePerUnit * (1 + rp.TaxPercentage / 100))",
                        "rp.TaxPercentage",
                },
                filter + " AND rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED +
                        " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                        " AND (rp.DepositPricePerUnit) > 0",
                null,
                "rp.TaxPercentage",
                null,
                null);
        // This query selects positions with a positive deposit price and groups them only by tax
        // rate, giving one invoiced-deposit row per rate. These rows are appended after the sorted
        // product rows and are not affected by sortOrder. Example: 6 units at 0.25 with 19 percent
        // give net 1.50 and gross 1.785.
        if (cursor2.moveToFirst()) {
            while (!cursor2.isAfterLast()) {
                ReportRecord row = new ReportRecord();
                row.label = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingTurnoverDepositInvoiced);
                // Deposit rows get id -100 and description "x", and their label and code come from
                // string resources instead of the database.
                row.id = -100;
                row.code = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingTurnoverDeposit);
                row.quantity = cursor2.isNull(0) ? 0 : cursor2.getDouble(0);
                row.description = "x";
                row.netAmount = cursor2.isNull(1) ? 0 : cursor2.getDouble(1);
                row.grossAmount = cursor2.isNull(2) ? 0 : cursor2.getDouble(2);
                row.taxAmount = cursor2.isNull(3) ? 0 : cursor2.getDouble(3);
                row.totalAmount = row.netAmount * row.taxAmount / 100;
                rows.add(row);
                cursor2.moveToNext();
            }
        }
        cursor2.close();

        Cursor cursor3 = CashboxDbHelper.getCheckedDatabase(false).query(
                "ReceiptPositions AS rp"
                        + " INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID"
                        + " LEFT JOIN Products AS p ON rp.ProductID=p.ProductID"
                        + " LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID"
                        + " LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID"
                        + " LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID",
                new String[]{
                        "SUM(rp.Quantity)",
                        "SUM(rp.Quantity * rp.DepositPricePerUnit)",
                        "SUM(rp.Quantity * rp.DepositPricePerUnit * (1 + rp.TaxPercentage / 100))",
                        "rp.TaxPercentage",
                },
                filter + " AND rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED +
                        " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                        " AND (rp.DepositPricePerUnit) < 0",
                null,
                "rp.TaxPercentage",
                null,
                null);
        // Positions with a negative deposit price become returned-deposit rows per tax rate; their
        // amounts stay negative, so 4 units at -0.25 give net -1.00.
        if (cursor3.moveToFirst()) {
            while (!cursor3.isAfterLast()) {
                ReportRecord row = new ReportRecord();
                row.label = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingTurnoverDepositReturned);
                row.id = -100;
                row.code = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingTurnoverDeposit);
                row.quantity = cursor3.isNull(0) ? 0 : cursor3.getDouble(0);
                row.description = "x";
                row.netAmount = cursor3.isNull(1) ? 0 : cursor3.getDouble(1);
                row.grossAmount = cursor3.isNull(2) ? 0 : cursor3.getDouble(2);
                row.taxAmount = cursor3.isNull(3) ? 0 : cursor3.getDouble(3);
                row.totalAmount = row.netAmount * row.taxAmount / 100;
                rows.add(row);
                cursor3.moveToNext();
            }
        }
        cursor3.close();

        // Anzahl der offenen, noch nicht abgeschlossenen Belege ermitteln ...
        String filter1 = filter + " AND r.ClosingStatus=0 AND r.ReceiptStatusID=" + ReceiptStatus.OPEN;
        Cursor cursor1 = CashboxDbHelper.getCheckedDatabase(false).query(
                "ReceiptPositions AS rp"
                        + " INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID"
                        + " LEFT JOIN Products AS p ON rp.ProductID=p.ProductID"
                        + " LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID"
                        + " LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID"
                        + " LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID",
                new String[]{"r.ReceiptID",},
                filter1,
                null,
                "r.ReceiptID",
                null,
                null);
        // Grouping by ReceiptID makes getCount the number of distinct receipts; because of the
        // inner join, only receipts with at least one position passing the filter are counted.
        // rowCount therefore holds a receipt count, not the number of report rows.
        report.rowCount = cursor1.getCount();
        cursor1.close();

        // Gesamtanzahl der noch nicht abgeschlossenen Belege mit Status nicht gelöscht ermitteln ...
        String filter2 = filter + " AND r.ClosingStatus=0 AND r.ReceiptStatusID<>" + ReceiptStatus.DELETED;
        Cursor cursor4 = CashboxDbHelper.getCheckedDatabase(false).query(
                "ReceiptPositions AS rp"
                        + " INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID"
                        + " LEFT JOIN Products AS p ON rp.ProductID=p.ProductID"
                        + " LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID"
                        + " LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID"
                        + " LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID",
                new String[]{"r.ReceiptID",},
                filter2,
                null,
                "r.ReceiptID",
                null,
                null);
        report.totalCount = cursor4.getCount();
        cursor4.close();

        // This is the same instance held in the report field, now filled.
        return report;
    }
}
