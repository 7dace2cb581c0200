/*
 * Builds one SQL query over receipts from its public filter fields, runs it, and fills results
 * with one ReceiptListItem per receipt while summing a gross total. Callers set the fields and
 * then call loadReceipts; each call clears results and the total first, so fields can be changed
 * and the load repeated. ORDER BY is built first, then WHERE, and the FROM clause last, because
 * product and balance filters decide whether positions are joined.
 */
package app.report.timerecords;

import android.database.Cursor;

import app.group.User;
import common.Constants;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.time.ReceiptFilter;
import text.StringHelper;
import app.async.ReceiptStatus;
import app.files2.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ReceiptQuery {
    /**
     * Adds a ReceiptID range from the number-range settings; status choice 4 also turns it on for
     * one call without changing this field.
     */
    public boolean useReceiptIdRange;
    public int sortColumn;
    /**
     * 1 means ascending; any other value means descending, for every sort key the query uses.
     */
    public int sortOrder;
    /**
     * Chooses, through Constants.ordinal, which timestamp the date range tests; unused when
     * dateRange is null.
     */
    public int dateType;
    public int statusType;
    /**
     * Must not be null, since its length is read on every load; replaced by its escaped form when
     * it holds non-whitespace text.
     */
    public String searchText;
    /**
     * Null means no date filter.
     */
    public ReceiptFilter dateRange;
    /**
     * Null or a userId of -1 means no user filter.
     */
    public User user;
    /**
     * Null or empty means no item filters; kinds other than the five handled are skipped.
     */
    public List filterItems;
    /**
     * Null keeps open receipts plus any with positions; true keeps PosCount of zero or more; false
     * keeps PosCount above zero.
     */
    public Boolean withPositions;
    public final ArrayList results = new ArrayList();
    /**
     * Sum of gross amounts of loaded rows whose ReceiptStatusID is not 4; reset to zero at the
     * start of each load.
     */
    public double totalAmount = 0.0d;
    /**
     * Zero or less sends an empty limit, so every matching receipt is returned.
     */
    public int rowLimit = -1;

    public final void loadReceipts() {
        // The positions join is needed for the preview column and for product or balance filters
        boolean joinPositions = SettingKey.RECEIPT_LIST_POS_PREVIEW.getInt() > 0;
        // The ReceiptListItem call reads columns 0 to 21 by index in this order, so adding or
        // moving a column means changing both. Column 14 is the position preview: with the join,
        // GROUP_CONCAT lists each position that is neither CANCELED nor DELETED as quantity
        // rounded to six places, unit, two spaces and short text with newlines made spaces, one
        // per line; without the join, an empty literal keeps later indexes in place.
        String[] projection = {"r.ReceiptID", "r.ReceiptDateTime", "r.PosCount", "r.AmountSumGross", "c.CustomerID", "c.CustomerName", "c.MemoText", "c.CustomerImagePath", "r.ReceiptStatusID", "r.ClosingStatus", "r.PaymentMethod", "r.ReceiptNumber", "r.ChangedUserID", "u.UserName", joinPositions ? StringHelper.concat(new StringBuilder("GROUP_CONCAT(CASE WHEN rp.Status<>").append(ReceiptStatus.CANCELED).append(" AND rp.Status<>"), ReceiptStatus.DELETED, " THEN ROUND(rp.Quantity,6) || ' ' || rp.QuantityUnit || '  ' || REPLACE(rp.PosTextShort, '\n', ' ') END, '\n') AS PosPreview") : "''", "r.CashboxName", "r.SignatureStatus", "c.CustomerName2", "r.MemoText", "r.CustomerNumber", "r.ReceiptType", "r.Remark"};
        // Local copy so status choice 4 can force the range for this call only.
        boolean useIdRange = this.useReceiptIdRange;
        StringBuilder orderBy = new StringBuilder();
        // Constants.ordinal of sortColumn picks the leading key, and values outside 1 to 6 add
        // none. Cases 5 and 6 use rc columns, which the FROM clause always joins.
        switch (Constants.ordinal(this.sortColumn)) {
            case 1:
                aavax.xml.stream.a_2.v(orderBy, "r.ReceiptIDExternal ", this.sortOrder == 1 ? "ASC" : "DESC", ", ");
                break;
            case 2:
                aavax.xml.stream.a_2.v(orderBy, "r.ReceiptDateTime ", this.sortOrder == 1 ? "ASC" : "DESC", ", ");
                break;
            case 3:
                aavax.xml.stream.a_2.v(orderBy, "r.CreatedDateTimeUTC ", this.sortOrder == 1 ? "ASC" : "DESC", ", ");
                break;
            case 4:
                aavax.xml.stream.a_2.v(orderBy, "c.CustomerName ", this.sortOrder == 1 ? "ASC" : "DESC", ", ");
                break;
            case 5:
                aavax.xml.stream.a_2.v(orderBy, "rc.FulfillmentRequestedDateTimeUTC ", this.sortOrder == 1 ? "ASC" : "DESC", ", ");
                break;
            case 6:
                aavax.xml.stream.a_2.v(orderBy, "rc.FulfillmentConfirmedDateTimeUTC ", this.sortOrder == 1 ? "ASC" : "DESC", ", ");
                break;
            default:
                break;
        }
        // This one direction also applies to the receipt-number keys and the position-id key that
        // follow.
        String direction = this.sortOrder == 1 ? "ASC" : "DESC";

        eu.elnerex.mapi.opi.ch.a_2.m(orderBy, "CAST(r.ReceiptNumber AS INTEGER) ", direction, ", r.ReceiptNumber ", direction);

        // rp is in the FROM clause only when positions are joined. Here joinPositions still holds
        // only the setting, so a join turned on later by a product or balance filter adds no
        // position-id key.
        if (joinPositions) {
            orderBy.append(", rp.ReceiptPosID ");
            orderBy.append(direction);
        }

        StringBuilder where = new StringBuilder();
        // Choices: 1 OPEN and not closed, 2 PAYED_READONLY, 3 CANCELED, 4 any of those three but
        // not closed plus the ID range, others any of the three in any closing state.
        switch (Constants.ordinal(this.statusType)) {
            case 1:
                where.append("r.ReceiptStatusID=");
                where.append(ReceiptStatus.OPEN);
                where.append(" AND r.ClosingStatus=0");
                break;
            case 2:
                where.append("r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY);
                break;
            case 3:
                where.append("r.ReceiptStatusID=" + ReceiptStatus.CANCELED);
                break;
            case 4:
                where.append("r.ReceiptStatusID IN (" + ReceiptStatus.OPEN + "," + ReceiptStatus.PAYED_READONLY + "," + ReceiptStatus.CANCELED + ") AND r.ClosingStatus=0");
                useIdRange = true;
                break;
            default:
                where.append("r.ReceiptStatusID IN (" + ReceiptStatus.OPEN + "," + ReceiptStatus.PAYED_READONLY + "," + ReceiptStatus.CANCELED + ")");
                break;
        }
        Boolean withPositions = this.withPositions;
        // A null flag keeps receipts that are OPEN or have positions, so a non-open receipt
        // without positions is left out.
        if (withPositions != null) {
            if (withPositions) {
                where.append(" AND r.PosCount>=0");
            } else {
                where.append(" AND r.PosCount>0");
            }
        } else {
            where.append(" AND (r.ReceiptStatusID=");
            where.append(ReceiptStatus.OPEN);
            where.append(" OR r.PosCount>0)");
        }
        if (this.dateRange != null) {
            where.append(" AND ");
            // Cases 2 and 3 test the confirmation time and fall back to ReceiptDateTime when a
            // receipt has no such time.
            switch (Constants.ordinal(this.dateType)) {
                case 1:
                    where.append("r.CreatedDateTimeUTC");
                    break;
                case 2:
                    where.append("ifnull(rc.FulfillmentRequestedDateTimeUTC, r.ReceiptDateTime)");
                    break;
                case 3:
                    where.append("ifnull(rc.FulfillmentConfirmedDateTimeUTC, r.ReceiptDateTime)");
                    break;
                default:
                    where.append("r.ReceiptDateTime");
                    break;
            }
            where.append(" BETWEEN '");
            // Both bounds are quoted in the timestamp-millis format also used when reading rows
            // back, and BETWEEN includes both ends.
            StringHelper.appendFormatted(this.dateRange.getStart(), CashboxDbHelper.timestampMillisFormat, where, "' AND '");
            where.append(this.dateRange.getEnd().format(CashboxDbHelper.timestampMillisFormat));
            where.append("'");
        }
        if (useIdRange) {
            where.append(" AND r.ReceiptID>=");
            // The upper bound is the NUMBER_RANGE_MAX_ID setting; both bound comparisons are
            // inclusive.
            StringHelper.appendSetting(SettingKey.NUMBER_RANGE_MIN_ID, where, " AND r.ReceiptID<=");
            where.append(SettingKey.NUMBER_RANGE_MAX_ID.getValue());
        }
        if (this.user != null && this.user.userId != -1L) {
            where.append(" AND r.ChangedUserID=");
            where.append(this.user.userId);
        }
        String searchText = this.searchText;
        int length = searchText.length();
        // Skips leading whitespace by code point, with charCount stepping over surrogate pairs;
        // for "  " i reaches the length 2, for " a" it stops at 1.
        int i = 0;
        while (i < length) {
            int codePointAt = searchText.codePointAt(i);
            if (!Character.isWhitespace(codePointAt)) {
                break;
            }
            i += Character.charCount(codePointAt);
        }

        // Only a search text with at least one non-whitespace character adds the search clause
        if (i != length) {
            // Single quotes are doubled and * becomes the % wildcard, so O'Br* becomes O''Br%.
            String search = searchText.replace("'", "''").replace('*', '%');
            this.searchText = search;

            where.append(" AND (r.CashboxName LIKE '%");
            where.append(search);
            where.append("%' OR r.ReceiptNumber LIKE '");
            where.append(search);
            where.append("%' OR r.MemoText LIKE '%");
            where.append(search);
            where.append("%' OR (c.CustomerName || ' ' || c.CustomerName2) LIKE '%");
            where.append(search);
            where.append("%' OR r.CustomerNumber LIKE '");
            where.append(search);
            where.append("%' OR r.PaymentMethod LIKE '%");
            where.append(search);
            where.append("%' OR c.MemoText LIKE '%");
            where.append(search);
            where.append("%' OR u.UserName LIKE '%");
            where.append(search);
            where.append("%' OR r.Remark LIKE '%");
            where.append(search);
            where.append("%' OR r.ContextData LIKE '%");
            where.append(search);
            where.append("%' OR r.ReceiptOrigin LIKE '%");
            where.append(search);
            where.append("%' OR r.ReceiptDateTime LIKE '%");
            where.append(search);
            where.append("%' OR r.ChangedDateTimeUTC LIKE '%");
            where.append(search);
            where.append("%' OR r.CreatedDateTimeUTC LIKE '%");
            where.append(search);
            where.append("%' OR rc.FulfillmentRequestedDateTimeUTC LIKE '%");
            where.append(search);
            where.append("%' OR rc.FulfillmentConfirmedDateTimeUTC LIKE '%");
            where.append(search);
            where.append("%'");
            // ReceiptNumber and CustomerNumber match only from the start, every other column
            // anywhere; 12 matches receipt 1234 but not 5123. Position text is searched only when
            // the setting turned the join on.
            if (joinPositions) {
                where.append(" OR rp.PosTextShort LIKE '%");
                where.append(search);
                where.append("%' OR rp.MemoText LIKE '%");
                where.append(search);
                where.append("%'");
            }
            where.append(")");
        }

        List list = this.filterItems;
        if (list != null && list.size() > 0) {
            ArrayList productIds = new ArrayList();
            ArrayList customerIds = new ArrayList();
            ArrayList userIds = new ArrayList();
            ArrayList balanceIds = new ArrayList();
            ArrayList origins = new ArrayList();
            Iterator it = this.filterItems.iterator();
            while (it.hasNext()) {
                SelectableItem selectableItem = (SelectableItem) it.next();
                // Kind ordinals 4, 5, 10 and 13 collect ids into the product, customer, user and
                // balance lists, 11 collects escaped labels as origins, and any other kind is
                // ignored.
                switch (selectableItem.getKind().ordinal()) {
                    case 4:
                        productIds.add(Long.toString(selectableItem.getId()));
                        break;
                    case 5:
                        customerIds.add(Long.toString(selectableItem.getId()));
                        break;
                    case 10:
                        userIds.add(Long.toString(selectableItem.getId()));
                        break;
                    case 11:
                        origins.add(Utility.sqlEscape(selectableItem.getLabel()));
                        break;
                    case 13:
                        balanceIds.add(Long.toString(selectableItem.getId()));
                        break;
                }
            }
            if (!customerIds.isEmpty()) {
                StringBuilder joined = aavax.xml.stream.a_2.p(where, " AND r.CustomerID IN (");
                Iterator iterator = customerIds.iterator();
                // Comma-joins the ids, so 3 and 7 give 3,7; the list is non-empty here, so IN
                // never gets an empty list.
                if (iterator.hasNext()) {
                    joined.append((String) iterator.next());
                    while (iterator.hasNext()) {
                        joined.append(",");
                        joined.append((String) iterator.next());
                    }
                }
                where.append(joined.toString());
                where.append(")");
            }
            if (!productIds.isEmpty()) {
                StringBuilder joined = aavax.xml.stream.a_2.p(where, " AND rp.ProductID IN (");
                Iterator iterator = productIds.iterator();
                if (iterator.hasNext()) {
                    joined.append((String) iterator.next());
                    while (iterator.hasNext()) {
                        joined.append(",");
                        joined.append((String) iterator.next());
                    }
                }
                where.append(joined.toString());
                where.append(")");
                // Product and balance filters reference rp, so the FROM clause built below must
                // include the positions join.
                joinPositions = true;
            }
            if (!userIds.isEmpty()) {
                StringBuilder joined = aavax.xml.stream.a_2.p(where, " AND r.ChangedUserID IN (");
                Iterator iterator = userIds.iterator();
                if (iterator.hasNext()) {
                    joined.append((String) iterator.next());
                    while (iterator.hasNext()) {
                        joined.append(",");
                        joined.append((String) iterator.next());
                    }
                }
                where.append(joined.toString());
                where.append(")");
            }
            if (!balanceIds.isEmpty()) {
                StringBuilder joined = aavax.xml.stream.a_2.p(where, " AND rp.BalanceID IN (");
                Iterator iterator = balanceIds.iterator();
                if (iterator.hasNext()) {
                    joined.append((String) iterator.next());
                    while (iterator.hasNext()) {
                        joined.append(",");
                        joined.append((String) iterator.next());
                    }
                }
                where.append(joined.toString());
                where.append(")");
                joinPositions = true;
            }
            if (!origins.isEmpty()) {
                // An origin matches either ReceiptOrigin or CashboxName; the outer parentheses
                // keep this OR inside the AND chain.
                StringBuilder joined = aavax.xml.stream.a_2.p(where, " AND (r.ReceiptOrigin IN (");
                Iterator iterator = origins.iterator();
                if (iterator.hasNext()) {
                    joined.append((String) iterator.next());
                    while (iterator.hasNext()) {
                        joined.append(",");
                        joined.append((String) iterator.next());
                    }
                }
                where.append(joined.toString());
                where.append(")");
                where.append(" OR r.CashboxName IN (");
                StringBuilder cashboxNames = new StringBuilder();
                Iterator cashboxIterator = origins.iterator();
                if (cashboxIterator.hasNext()) {
                    cashboxNames.append((String) cashboxIterator.next());
                    while (cashboxIterator.hasNext()) {
                        cashboxNames.append(",");
                        cashboxNames.append((String) cashboxIterator.next());
                    }
                }
                where.append(cashboxNames.toString());
                where.append(")");
                where.append(")");
            }
        }

        Cursor cursor = null;
        // Built after all filters so joinPositions is final; LEFT JOINs keep receipts with no
        // confirmation, customer or user, whose columns then read as null.
        String tables = eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder("Receipts AS r LEFT JOIN ReceiptConfirmations AS rc ON r.ReceiptID=rc.ReceiptID"), joinPositions ? " LEFT JOIN ReceiptPositions AS rp ON r.ReceiptID=rp.ReceiptID" : "", " LEFT JOIN Customers c ON r.CustomerID=c.CustomerID LEFT JOIN Users u ON r.ChangedUserID=u.UserID");
        int rowLimit = this.rowLimit;
        String empty = "";
        String limit = Integer.toString(rowLimit);
        if (rowLimit <= 0) {
            limit = "";
        }

        DBManager.cleanupCaches();
        ArrayList results = this.results;
        results.clear();
        this.totalAmount = 0.0d;

        try {
            // r.ReceiptID is the group-by argument, folding joined position rows back into one row
            // per receipt and giving GROUP_CONCAT its groups.
            cursor = CashboxDbHelper.getCheckedDatabase(false).query(tables, projection, where.toString(), null, "r.ReceiptID", null, orderBy.toString(), limit);
            while (cursor.moveToNext()) {
                double grossAmount;
                int status;
                // Nulls become -1 for ids, 0 for numbers and an empty string for text; r.MemoText
                // passes through Utility.replaceNewlinesWithSpace.
                ReceiptListItem receiptListItem = new ReceiptListItem(cursor.isNull(0) ? -1L : cursor.getLong(0), Utility.parseDateTime(cursor.isNull(1) ? null : cursor.getString(1), CashboxDbHelper.timestampMillisFormat, false), cursor.isNull(2) ? 0 : cursor.getInt(2), grossAmount = cursor.isNull(3) ? 0.0d : cursor.getDouble(3), cursor.isNull(4) ? -1L : cursor.getLong(4), cursor.isNull(5) ? empty : cursor.getString(5), cursor.isNull(6) ? empty : cursor.getString(6), cursor.isNull(7) ? empty : cursor.getString(7), status = cursor.isNull(8) ? 0 : cursor.getInt(8), cursor.isNull(9) ? 0 : cursor.getInt(9), cursor.isNull(10) ? empty : cursor.getString(10), cursor.isNull(11) ? empty : cursor.getString(11), cursor.isNull(12) ? -1L : cursor.getLong(12), cursor.isNull(13) ? empty : cursor.getString(13), cursor.isNull(14) ? empty : cursor.getString(14), cursor.isNull(15) ? empty : cursor.getString(15), cursor.isNull(16) ? 0 : cursor.getInt(16), cursor.isNull(17) ? empty : cursor.getString(17), Utility.replaceNewlinesWithSpace(cursor.isNull(18) ? empty : cursor.getString(18)), cursor.isNull(19) ? empty : cursor.getString(19), cursor.isNull(20) ? 0 : cursor.getInt(20), cursor.isNull(21) ? empty : cursor.getString(21));
                results.add(receiptListItem);
                // Rows with ReceiptStatusID 4 are still listed but left out of totalAmount.
                if (status != 4) {
                    this.totalAmount += grossAmount;
                }
            }
        } catch (Throwable t) {
            // If query itself throws, cursor is still null; otherwise a failing close is attached
            // as suppressed and the first error rethrown.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
            }
            throw t;
        }
        cursor.close();
    }
}
